/*
 * Sends a transaction id to the mapping endpoint through the shared ApiClient service. start makes
 * one attempt that is never retried. restart drives a retry chain on a Handler, where each failed
 * attempt schedules the next after the following delay in retryDelays, until one succeeds or the
 * delays run out. The static lastResult, shared by every instance, ends as 1 on success, or as 0
 * after exhaustion, when a failure event is logged. cancel stops new attempts from being
 * scheduled.
 */
package com.alnovel.android;

import android.content.Context;
import android.os.Handler;

import com.alnovel.android.Util.Utils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import models.success_message;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransactionRetrier {
    // Delay in ms before each retry attempt
    private int[] retryDelays =         {0, 500, 500, 3000, 5000, 7000};
    /**
     * Counts the attempts the chain has started and indexes the next delay. Trace: restart posts
     * at 0 ms, so attempt 1 runs with index 1; failures then post at 500, 500, 3000, 5000 and 7000
     * ms. After attempt 6 the index is 6, which equals the length, so the run fails.
     */
    private int retryIndex = 0;
    /**
     * Checked only when scheduling; an attempt already in flight still completes and can still set
     * lastResult.
     */
    boolean cancelled = false;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this object must
     * be created on a looper thread, and its retries run there.
     */
    private Handler handler = new Handler();
    // -1 = pending, 0 = failed after all retries, 1 = succeeded
    public static int lastResult = -1;

    /**
     * The delay is read at the current index before the runnable increments it.
     */
    private void scheduleRetry(Context context, String tranid) {
        if(retryDelays.length > retryIndex) {
            if(!cancelled) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryIndex++;
                        try {
                            postTransaction(context, tranid, 1);
                        } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, retryDelays[retryIndex]);
            }
        } else {
            // Reached once the delays are exhausted, even after cancel, so the failure is logged
            // either way.
            lastResult = 0;
            String event_name = "SLPMapTransFailed";
            reportFailure(context,event_name,tranid);
            cancelPendingRetries();
        }
    }

    /**
     * retry 0 marks a one-shot attempt whose failure schedules nothing; retry 1 belongs to the
     * chain and keeps it going.
     */
    private void postTransaction(Context context, String tranid, int retry) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        Call<success_message> map_trans_call = ApiClient.createApi(context.getApplicationContext(),
                "").post_Map_Trans(tranid);
        map_trans_call.enqueue(new Callback<success_message>() {
            @Override
            public void onFailure(Call<success_message> call, Throwable t) {
                if (retry == 1) {
                    scheduleRetry(context, tranid);
                }
            }

            @Override
            public void onResponse(Call<success_message> call, Response<success_message> response) {
                if (response.isSuccessful()){
                    // Only a success value of 1 counts; any other value, a non-2xx reply or a
                    // transport failure counts as a failed attempt.
                    int success = response.body().getSuccess();
                    if (success == 1) {
                        lastResult = 1;
                        if (retry == 1) {
                            cancelPendingRetries();
                        }
                    } else {
                        if (retry == 1) {
                            scheduleRetry(context, tranid);
                        }
                    }
                } else {
                    if (retry == 1) {
                        scheduleRetry(context, tranid);
                    }
                }
            }
        });
    }

    private void cancelPendingRetries() {
        if(handler!=null) {
            // A null token removes every pending runnable and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * A failure here is not retried; callers use restart to begin the retry chain.
     */
    public void start(Context context, String tranid) {
        try {
            postTransaction(context, tranid,0);
        } catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException | KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the index and the shared lastResult, then posts the first chain attempt with no
     * delay.
     */
    public void restart(Context context, String tranid) {
        retryIndex = 0;
        lastResult = -1;
        scheduleRetry(context, tranid);
    }

    /**
     * Logs an event map holding the name, the current time in milliseconds and the transaction id.
     */
    public void reportFailure(Context context, String event_name,String tranid) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("event_name", event_name);
        attributes.put("time_at", System.currentTimeMillis());
        attributes.put("tranid",tranid);
        if(event_name.equals("SLPMapOfferTransFailed")) {

        }
        new Utils().logEvent(context,attributes);
    }

    /**
     * Blocks any further scheduling and clears retries that are already queued.
     */
    public void cancel() {
        cancelled = true;
        cancelPendingRetries();
    }
}
