package com.alnovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnovel.android.Expense.AddExpenseActivity;
import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Util.Utils;
import com.android.billingclient.api.BillingClient;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * Membership: the purchase state from billing, the plans screen and a purchase, the texts from
 * memVal, cancelling a subscription. Under Robolectric billing 5.1.0 finds no Play Store and answers
 * BILLING_UNAVAILABLE at once; where a job needs the store, the test hands the app a {@link PlayStore}.
 * Only test code makes an account paid (backend.setMembership).
 */
public class MembershipTest extends AppHarness {

    static final String TRIAL_ENDED = "Free Trial Ended";

    @Test
    public void unpaidAtStartTheBannerWaitsForPlayAndTheGateOffersMembership() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int[] updates = {0};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("update_memvalidity_ui"));
        String friend = "+91-9876515002";
        signUp(friend, "secret1");
        logIn("+91-9876515001", "secret1");
        // No Play Store: the billing round ends failed (0), the update goes out, the banner stays a placeholder.
        waitFor("the billing answer", () -> app().getPurchaseState() == 0 && updates[0] > 0);
        settle();
        assertFalse(visibleTexts().contains(TRIAL_ENDED));

        playStore(null);
        waitFor("the banner", () -> visibleTexts().containsAll(List.of(TRIAL_ENDED, "Purchase")));

        // memVal has passed: a new shared entry waits for a membership.
        AddExpenseActivity add = (AddExpenseActivity) launch(new Intent(app(), AddExpenseActivity.class)
                .putExtra("other_mob_no", friend).putExtra("lastAct", "ExpenseUserChat"));
        ((EditText) add.findViewById(R.id.et1)).setText("250");
        ((EditText) add.findViewById(R.id.et2)).setText("Dinner");
        add.findViewById(R.id.proceed_button).performClick();
        waitFor("the membership sheet", () -> visibleTexts().containsAll(List.of(TRIAL_ENDED, "Buy Membership")));
        tap("Buy Membership");
        waitForScreen(ApplyPromoCodeActivity.class);
    }

    @Test
    public void plansFromTheServerToAPurchaseThatStaysUnverified() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String me = "+91-9876515021";
        logIn(me, "secret1");
        PlayStore play = playStore(null);
        waitFor("the banner", () -> visibleTexts().contains("Purchase"));
        tap("Purchase");
        ApplyPromoCodeActivity plans = waitForScreen(ApplyPromoCodeActivity.class);
        // The server's plans at Play's prices, its preselected yearly plan picked.
        waitFor("the plans", () -> visibleTexts().containsAll(List.of("1 Month Membership", "₹89", "1 Year Membership", "₹699",
                "₹ 699\nAmount to Pay")));
        tap("1 Month Membership");
        waitFor("the monthly plan picked", () -> visibleTexts().contains("₹ 89\nAmount to Pay"));

        // Play's connection has gone: the app connects again, Play is unavailable, the sheet offers a retry.
        app().billingClient = BillingClient.newBuilder(app()).setListener(app().purchaseListener).enablePendingPurchases().build();
        tap("₹ 89\nAmount to Pay");
        waitFor("the payment issue", () -> visibleTexts().containsAll(List.of("ISSUE WITH PAYMENT",
                "Sorry Payment Not Initiated, Try After Some Time.")));
        app().billingClient = play;
        tap("RETRY");

        // Play takes the payment; the server maps the transaction but never confirms the payment.
        waitFor("the confirming sheet", () -> visibleTexts().contains("We are confirming your subscription"));
        waitFor("the transaction mapped", () -> me.equals(backend.transactionOwner(plans.transactionId)));
        waitFor("the retries to run out", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return visibleTexts().containsAll(List.of("Payment Pending", "Waiting for final Payment Status. Try after sometime."));
        });
        assertEquals(-1, new Utils().getMembershipState(app()));
        tap("Go Back");
        waitFor("the plans screen to close", plans::isFinishing);
    }

    @Test
    public void aPaidAccountShowsThePaidCardAndPassesTheGate() {
        String friend = "+91-9876515012";
        signUp(friend, "secret1");
        long validUntil = System.currentTimeMillis() + 30 * 86_400_000L;
        ExpenseMainActivity main = paidAccount("+91-9876515011", "paid-515011", validUntil);
        assertFalse(visibleTexts().contains("Purchase"));
        main.findViewById(R.id.profile).performClick();
        waitFor("the paid card", () -> visibleTexts().containsAll(List.of("Membership Active",
                "Your membership is valid till " + day(validUntil))));

        // The plans screen has nothing to sell.
        ApplyPromoCodeActivity plans = (ApplyPromoCodeActivity) launch(new Intent(app(), ApplyPromoCodeActivity.class));
        waitFor("the plans hidden", () -> plans.findViewById(R.id.root_proceed_layout).getVisibility() == View.INVISIBLE);
        assertFalse(visibleTexts().contains("1 Month Membership"));

        AddExpenseActivity add = (AddExpenseActivity) launch(new Intent(app(), AddExpenseActivity.class)
                .putExtra("other_mob_no", friend).putExtra("lastAct", "ExpenseUserChat"));
        ((EditText) add.findViewById(R.id.et1)).setText("250");
        ((EditText) add.findViewById(R.id.et2)).setText("Dinner");
        add.findViewById(R.id.proceed_button).performClick();
        waitFor("the entry", () -> visibleTexts().contains("Payment Entry Created"));
    }

    @Test
    public void aSubscriptionIsCancelledFromTheProfileCard() {
        String me = "+91-9876515031";
        long validUntil = System.currentTimeMillis() + 30 * 86_400_000L;
        ExpenseMainActivity main = paidAccount(me, "paid-515031", validUntil);
        main.findViewById(R.id.profile).performClick();
        waitFor("the paid card", () -> visibleTexts().contains("Membership Active"));
        tap("Membership Active");
        waitFor("the overlay", () -> visibleTexts().contains("Cancel"));
        tap("Cancel");
        waitFor("the sheet", () -> visibleTexts().contains("Cancel your subscription?"));
        tap("   YES   ");
        waitFor("the cancellation", () -> visibleTexts().containsAll(List.of("Subscription Cancelled",
                "Membership is active till " + day(validUntil) + ". No payment will be deducted further.",
                "Till " + day(validUntil) + ". Your subscription is cancelled and will not renew.")));
        assertFalse(visibleTexts().contains("Cancel your subscription?"));
        assertTrue(backend.cancelled(me, "paid-515031"));
    }

    @Test
    public void aTransactionTheServerRefusesIsRetriedThenReportedFailed() {
        String me = "+91-9876515041";
        logIn(me, "secret1");
        new TransactionRetrier().restart(app(), "not-a-transaction-id");
        waitFor("the retries to run out", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return TransactionRetrier.lastResult == 0 && backend.eventSeen("SLPMapTransFailed", me);
        });
    }

    /**
     * The Play Store reachable, selling the server's plans at its own prices, its account owning the
     * monthly subscription ownedToken (or nothing); the app asks it on reconnecting.
     */
    PlayStore playStore(String ownedToken) {
        PlayStore play = new PlayStore(app().purchaseListener).sells("membership_monthly", BillingClient.ProductType.SUBS, "89")
                .sells("membership_yearly", BillingClient.ProductType.SUBS, "699")
                .sells("membership_lifetime", BillingClient.ProductType.INAPP, "1799");
        if (ownedToken != null) {
            // The app ties a purchase to its account by the obfuscated id it set: a transaction id, then mappedUserId.
            play.owned.put(PlayStore.purchase("membership_monthly", ownedToken, true,
                    "0123456789abcdef0123456789abcdef" + app().prefs.getString("mappedUserId", "")), BillingClient.ProductType.SUBS);
        }
        app().billingClient = play;
        setOnline(false);
        setOnline(true);
        waitFor("Play's answer", () -> app().getPurchaseState() == 1);
        return play;
    }

    /** Logs in an account test code made a member, paid by a monthly subscription its Play account owns. */
    ExpenseMainActivity paidAccount(String mobile, String purchaseToken, long validUntil) {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signUp(mobile, "secret1");
        backend.setMembership(mobile, validUntil, "membership_monthly", purchaseToken);
        ExpenseMainActivity main = logIn(mobile, "secret1");
        playStore(purchaseToken);
        assertEquals(purchaseToken, app().getCurrentPurchase().getPurchase().getPurchaseToken());
        return main;
    }

    static String day(long time) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(time));
    }


}
