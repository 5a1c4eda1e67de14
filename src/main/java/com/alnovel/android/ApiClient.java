/*
 * Builds, once per process, the Retrofit service that all API calls use, over an OkHttp client
 * whose TLS trusts only a certificate bundled as a raw resource. Every outgoing request gets a
 * version header. Once a token is stored, it also gets an auth header and, unless the endpoint is
 * exempt, an X-Check signature: the body is read to a string and flattened into its values in key
 * order, as JSON or as query pairs depending on the endpoint, then signed with the stored check
 * key. A 401 reply logs the user out and broadcasts a local session-expired intent. The static
 * fields are filled by createApi before any interceptor can run.
 */
package com.alnovel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alnovel.android.Util.Utils;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class ApiClient {
    /**
     * Replaced by the string resource in createApi and used twice: as the Retrofit base and to cut
     * the method name off each request URL.
     */
    public static String BASE_URL = "";
    /**
     * Cached service; once non-null, later createApi calls return it without rebuilding anything.
     */
    static RetrofitInterface api;
    static Utils util;
    static SharedPreferences prefs;
    static App app;
    /**
     * Set as a side effect of createSslContext and read right after it, when the OkHttp client is
     * built.
     */
    static X509TrustManager trustManager;
    static String prefs_name = "MyPrefsFile";
    /**
     * Endpoints that get the token header but no X-Check; matched exactly against the URL part
     * after BASE_URL.
     */
    public static final String[] MethodsNotToChecksum = {
            "email_sendotp",
            "get_def_vpa",
            "get_user_trans",
            "email_resotp",
            "user/loyaltyreg_ids",
            "user/check_loy_status",
            "razorpay_id",
            "get_refcode",
            "ref_prog_status",
            "get_membership_plans",
            "get_expenses_settl",
            "get_expenses_friends",
            "get_pers_expense",
            "get_persexp_icons"
    };

    public static final Set MethodsNotToChecksum_Set =
            new HashSet<>(Arrays.asList(MethodsNotToChecksum));

    /**
     * Endpoints whose body is parsed as JSON for the checksum; the bodies of all others are parsed
     * as URL-encoded key=value pairs.
     */
    public static final String[] MethodChecksumBodyparams = {
            "block",
            "hands_failed",
            "nearby_list",
            "list_par_outls",
            "user/accs/add",
            "user/accs/updall",
            "user/accs/upd",
            "user_upd_device",
            "get_data",
            "add_expense",
            "add_settlement",
            "update_expense",
            "add_pers_expense"
    };

    public static final Set MethodChecksumBodyparams_Set =
            new HashSet<>(Arrays.asList(MethodChecksumBodyparams));

    /**
     * Returns the cached service if present; otherwise needs an App, or an Activity whose
     * application context is an App, and returns null for any other context.
     */
    public static RetrofitInterface createApi(Context appcontext, String check_param) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (api == null) {
            if (appcontext instanceof App) {
                app = (App) appcontext;
            } else if (appcontext instanceof Activity) {
                appcontext = appcontext.getApplicationContext();
                app = (App) appcontext;
            } else {
                return null;
            }
            // Mode 0 is private mode; the token and check key are read from this file on every
            // request.
            prefs = appcontext.getSharedPreferences(prefs_name, 0);
            BASE_URL = appcontext.getResources().getString(R.string.BASE_URL);
            util = new Utils();
            // The anonymous interceptor can only capture an effectively final variable, and
            // appcontext is reassigned above.
            Context finalAppcontext = appcontext;

            // OkHttp runs application interceptors before network interceptors, so the headers
            // added below are already on the request when n2.a_2 sees it.
            OkHttpClient okHttpClient =
                    new OkHttpClient.Builder()
                            .addNetworkInterceptor(new n2.a_2())
                            .addInterceptor(new Interceptor() {
                                @Override
                                public Response intercept(final Interceptor.Chain chain) throws IOException {
                                    Trace apiTrace = null;
                                    // Requests are timed while firstRun is set. The flag is
                                    // cleared after the first response, so later requests start
                                    // no trace.
                                    if (app.firstRun) {
                                        apiTrace = FirebasePerformance.getInstance().newTrace("first_api_trace");
                                        apiTrace.start();
                                    }
                                    Request request = chain.request();
                                    Request.Builder builder = request.newBuilder();
                                    builder.addHeader("X-Ver", util.getAppVersion(finalAppcontext));
                                    // Without a stored token a request carries only X-Ver, with no
                                    // auth or checksum header.
                                    if (!prefs.getString("token", "").isEmpty()) {
                                        builder.addHeader("X-Auth-Token", prefs.getString("token", ""));
                                        try {
                                            String methodName = request.url().toString().substring(BASE_URL.length()+1);
                                            // Sign the sorted request parameters unless the endpoint is exempt
                                            if (!MethodsNotToChecksum_Set.contains(methodName)) {
                                                builder.addHeader("X-Check", util.generateChecksum(getChecksum(request.body(), methodName), prefs.getString("check", "")));
                                            }
                                        } catch (Exception e) {
                                            // Any failure while reading or signing the parameters
                                            // only drops X-Check; the request still goes out.
                                            e.printStackTrace();
                                        }
                                    }
                                    Response response = chain.proceed(builder.build());
                                    // The 401 response is still returned to the caller; logout and
                                    // the broadcast happen only while some activity is current.
                                    if (response.code() == 401) {
                                        if (app.currentActivity != null) {
                                            app.logOut();
                                            broadcastSessionExpired(finalAppcontext);
                                        }
                                    }

                                    if (apiTrace != null) {
                                        app.firstRun = false;
                                        apiTrace.stop();
                                    }
                                    return response;
                                }
                            })
                            .sslSocketFactory(createSslContext(appcontext).getSocketFactory(), trustManager)
                            .build();
            // The Gson converter maps JSON replies onto the model classes declared in
            // RetrofitInterface.
            api = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(RetrofitInterface.class);
        }
        return api;
    }

    /**
     * Sends an in-process broadcast with action "session_expired"; only receivers registered with
     * LocalBroadcastManager get it.
     */
    public static void broadcastSessionExpired(Context context) {
        Intent intent = new Intent("session_expired");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Parses the raw cert resource as one X.509 certificate; a parse failure propagates as
     * CertificateException after both streams are closed.
     */
    public static Certificate loadCertificate(Context context) throws CertificateException {
        CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
        InputStream inputstream = context.getResources().openRawResource(R.raw.cert);
        BufferedInputStream bis = new BufferedInputStream(inputstream);
        Certificate ca;

        try {
            ca = certificatefactory.generateCertificate(bis);
        } finally {
            // Close failures are ignored so they cannot hide the certificate or the parse error.
            try {
                bis.close();
                inputstream.close();
            } catch (IOException ignored) {
            }
        }
        return ca;
    }

    /**
     * Picks the flattening by endpoint: JSON for names in MethodChecksumBodyparams_Set,
     * URL-encoded pairs otherwise. The result is only the input that Utils signs.
     */
    public static String getChecksum(RequestBody request, String methodName) throws UnsupportedEncodingException, JSONException {
        String stringifyRequestBody = readRequestBody(request);
        String checksum_input = "";
        if (MethodChecksumBodyparams_Set.contains(methodName)) {
            checksum_input = checksumBodyParams(stringifyRequestBody);
        } else {
            checksum_input = checksumQueryParams(stringifyRequestBody);
        }

        return checksum_input;
    }

    /**
     * Trust comes from a key store holding only the bundled certificate, so the server's chain
     * must lead to it.
     */
    public static SSLContext createSslContext(Context context) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");

        Certificate ca = loadCertificate(context);
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keystore = KeyStore.getInstance(keyStoreType);
        // Loading with nulls creates an empty in-memory store; a KeyStore must be loaded before
        // setCertificateEntry.
        keystore.load(null, null);
        keystore.setCertificateEntry("ca", ca);

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keystore);
        // The OkHttp builder needs the trust manager beside the socket factory.
        trustManager = (X509TrustManager) tmf.getTrustManagers()[0];

        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null SecureRandom uses the
        // default source.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * Joins values only, with keys dropped and no separator, in key order; nested objects and
     * arrays are flattened first. Example: {"b":1,"a":{"d":"x","c":2}} gives a→"2x", b→"1", so
     * "2x1".
     */
    public static String sortJSONObjectParams(JSONObject jsonobject) throws JSONException {
        Iterator iter = jsonobject.keys();
        // TreeMap orders keys by String natural order, so uppercase keys sort before lowercase
        // ones.
        Map map = new TreeMap();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (jsonobject.get(key) instanceof JSONObject) {
                String sortedobjinput = sortJSONObjectParams((JSONObject) jsonobject.get(key));
                map.put(key, sortedobjinput);
            } else if (jsonobject.get(key) instanceof JSONArray) {
                String sortedarrinput = sortJSONArrayParams((JSONArray) jsonobject.get(key));
                map.put(key, sortedarrinput);
            } else {
                map.put(key, String.valueOf(jsonobject.get(key)));
            }
        }
        String obj_input = "";
        Iterator iter2 = map.keySet().iterator();
        while (iter2.hasNext()) {
            String entry = (String) iter2.next();
            obj_input += map.get(entry);
        }

        return obj_input;
    }

    /**
     * Wraps each element's flattened object in brackets, separated by commas. Example:
     * [{"b":2,"a":1},{"a":3}] gives "[12,3]"; an empty array gives "[]".
     */
    public static String sortJSONArrayParams(JSONArray jsonarray) {

        if (jsonarray.length() > 0) {
            String obj_input = "";
            try {
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    String objSortedinput = "";
                    if (i == 0) {
                        objSortedinput = sortJSONObjectParams(jsonobject);
                        obj_input = objSortedinput;
                    } else {
                        objSortedinput = sortJSONObjectParams(jsonobject);
                        obj_input += ("," + objSortedinput);
                    }
                }
                obj_input = "[" + obj_input + "]";
            } catch (JSONException e) {
                // An element that is not an object makes getJSONObject throw, and the array's own
                // JSON text is used instead, e.g. "[1,2]".
                return jsonarray.toString();
            }
            return obj_input;
        } else return "[]";
    }

    /**
     * Returns "" for an empty body and for a top-level value that is neither an object nor an
     * array.
     */
    public static String checksumBodyParams(String bodyparams) throws JSONException {

        String checksum_input = "";
        if (!bodyparams.isEmpty()) {
            // The tokener only peeks at the first value to pick the type; the string is then
            // parsed again in full.
            Object json = new JSONTokener(bodyparams).nextValue();
            if (json instanceof JSONObject)
                checksum_input = sortJSONObjectParams(new JSONObject(bodyparams));
            else if (json instanceof JSONArray)
                checksum_input = sortJSONArrayParams(new JSONArray(bodyparams));
        }
        return checksum_input;
    }

    /**
     * Concatenates decoded values in key order; repeated "key[]" values are joined by commas and
     * bracketed. Example: "b=2&a=1&c[]=x&c[]=y" gives keys a, b, c[] and the result "12[x,y]".
     */
    public static String checksumQueryParams(String queryparams) throws UnsupportedEncodingException {
        String queryparams_s;
        if (queryparams.isEmpty()) {
            queryparams_s = "";
        } else {
            String[] pairs = queryparams.split("&");
            Map<String, String> count_map = new TreeMap<>();
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                // Keys and values are URL-decoded as UTF-8, so "a+b" and "a%20b" both become "a
                // b".
                String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                // Array parameters ("key[]") collect all their values
                if (key.endsWith("[]")) {
                    if (count_map.containsKey(key))
                        count_map.put(key, count_map.get(key) + "," + URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                    else
                        count_map.put(key, URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                } else
                    count_map.put(key, URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }

            Iterator iterator = count_map.keySet().iterator();
            queryparams_s = "";
            while (iterator.hasNext()) {
                String entry = (String) iterator.next();
                // The brackets are added once per key, while the output is being built.
                if (entry.endsWith("[]") && count_map.containsKey(entry)){
                    count_map.put(entry, "[" + count_map.get(entry) + "]");
                }
                queryparams_s += count_map.get(entry);
            }
        }

        return queryparams_s;
    }

    /**
     * Copies the body into an okio Buffer and decodes it as UTF-8; an IOException gives "".
     */
    private static String readRequestBody(RequestBody requestBody) {
        String content = "";
        try {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            content = buffer.readUtf8();
        } catch (IOException e) {
        }
        return content;
    }
}
