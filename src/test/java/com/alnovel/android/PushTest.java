/*
 * Feeds data messages straight to the app's messaging service and checks what they leave: prefs,
 * Realm records, the name cache, broadcasts and the notifications posted through Robolectric's
 * NotificationManager shadow. receive builds a message as the service gets one, entryMessage
 * builds the entry message the server sends, and the posted, tapExtras and tap helpers find a
 * notification by title, read the intent its tap carries and fire that tap. The tap tests follow
 * that intent into the app to see which screen opens with a session, after a log-out and without
 * one. Each message first waits for the clock to move on, so no two messages share a notification
 * id.
 */
package com.alnovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alnovel.android.Expense.CacheEntry;
import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.ExpenseDataModel.UserObj;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push messages (MyFcmListenerService) and the screen a tapped notification opens (NotificationSwitch). */
public class PushTest extends AppHarness {

    /**
     * The other party in entry and user messages; no test signs this number up, so the app knows
     * it only through the message's userobj.
     */
    static final String FRIEND = "+91-9000000002";

    /** A data message as FirebaseMessagingService hands it on: its intent's extras, data keys beside from and the message id. */
    private void receive(String... data) {
        // Messages come apart in time: the app keys notifications and their taps by the clock's millisecond.
        int sent = MyFcmListenerService.newNotificationId();
        // Waits until the id changes, so this message's notification gets a fresh id and does not
        // replace the one before.
        waitFor("the next millisecond", () -> MyFcmListenerService.newNotificationId() != sent);
        Bundle extras = new Bundle();
        extras.putString("from", "123456789012");
        // The message id comes from nanoTime so every message has its own.
        extras.putString("google.message_id", "0:" + System.nanoTime());
        // Arguments come as key, value pairs; a null value leaves its key out, so callers can pass
        // null for an optional field, and an odd count throws when the last key has no value.
        for (int i = 0; i < data.length; i += 2) {
            if (data[i + 1] != null) {
                extras.putString(data[i], data[i + 1]);
            }
        }
        // Each message gets a newly created service, and onMessageReceived runs directly on the
        // test's thread.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(extras));
    }

    /** An upd_expense_settle message as the server sends it when `by` changes entry uid (updtype 1 made, 2 updated). */
    private void entryMessage(String uid, int type, String by, String me, String updType, String userObj) {
        // The changer is both by and createdBy and the logged-in user is to; amount, currency,
        // text and times are fixed, while the id, type and parties vary.
        String entry = "{\"uid\":\"" + uid + "\",\"type\":" + type + ",\"closed\":0,\"by\":\"" + by + "\",\"to\":\"" + me
                + "\",\"amount\":\"120.50\",\"currencyCode\":\"INR\",\"desc\":\"Lunch\",\"createdBy\":\"" + by + "\",\"updBy\":\"" + by
                + "\",\"timeAt\":\"2024-03-05T10:00:00\",\"updatedAt\":\"2024-03-05T10:00:00\"}";
        // A null userObj leaves the userobj key out of the message, so the app must learn the
        // sender's name elsewhere.
        receive("to", "upd_expense_settle", "updtype", updType, "expensesettleobj", entry, "userobj", userObj);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification shown under this title, or null. */
    private Notification posted(String title) {
        // The title goes through String.valueOf, so a notification without one compares as "null"
        // instead of throwing.
        return posted().stream().filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .findFirst().orElse(null);
    }

    /** The extras the notification's tap hands to NotificationSwitch. */
    private static Bundle tapExtras(Notification n) {
        // The shadow keeps the intent the PendingIntent was built from; its extras are what a tap
        // passes on.
        return shadowOf(n.contentIntent).getSavedIntent().getExtras();
    }

    private void tap(Notification n) throws Exception {
        // Sends the content intent as the system would when the notification is tapped.
        n.contentIntent.send();
    }

    @Test
    public void pushNotificationsAndChangeDobMessagesSetTheirPrefs() {
        // A push message counts itself in total_notifs and rebroadcasts its text under its own
        // action.
        receive("to", "push", "text", "A friend joined", "image_url", "");
        assertEquals(1, app().prefs.getInt("total_notifs", 0));
        Intent broadcast = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "notifications_notifications".equals(i.getAction())).findFirst().get();
        assertEquals("A friend joined", broadcast.getStringExtra("text"));

        receive("to", "notifications", "total", "4");
        assertEquals(4, app().prefs.getInt("notifications_notifications", 0));
        receive("to", "change_dob", "new_dob", "1990-02-01");
        assertEquals("1990-02-01", app().prefs.getString("dob", ""));
        // None of the push, notifications or change_dob messages posts a notification.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void userObjMessageStoresTheFriendAndCachesTheNames() {
        receive("to", "upd_expense_userobj", "userobj", "{\"user_id\":\"" + FRIEND + "\",\"userN\":\"Ravi\",\"nickN\":\"Rav\",\"invited\":0}");
        UserObj stored = Realm.getDefaultInstance().where(UserObj.class).equalTo("user_id", FRIEND).findFirst();
        assertEquals("Ravi", stored.getUserN());
        assertEquals("Rav", stored.getNickN());
        // The name cache is keyed by the user id.
        CacheEntry cached = (CacheEntry) app().cache.get(FRIEND);
        assertEquals("Ravi", cached.getUserName());
        assertEquals("Rav", cached.getNickName());
    }

    @Test
    public void entryMessageStoresTheEntryAndNotifiesWithTheFriendsNickname() {
        logIn("+91-9876517001", "secret1");
        // Entries are stored once the main screen has fetched the friends (before, they come with them).
        waitFor("the friends fetched", () -> app().prefs.getBoolean("expensesFriends_fetched", false));
        // Type 0 with updtype 1 is a new entry; the userobj carries a nickname, and the title must
        // use it rather than the full name.
        entryMessage("e1", 0, FRIEND, "+91-9876517001", "1", "{\"user_id\":\"" + FRIEND + "\",\"userN\":\"Ravi\",\"nickN\":\"Rav\",\"invited\":0}");

        ExpenseSettlementObj entry = Realm.getDefaultInstance().where(ExpenseSettlementObj.class).equalTo("uid", "e1").findFirst();
        assertEquals("Lunch", entry.getDesc());
        assertNotNull(Realm.getDefaultInstance().where(UserObj.class).equalTo("user_id", FRIEND).findFirst());
        Notification n = posted("Rav made an Entry");
        assertEquals("Transactions", n.getChannelId());
        // The tap carries the entry id and the other user, which the main screen reads to find the
        // entry.
        Bundle tap = tapExtras(n);
        assertEquals("expense_notif", tap.getString("noti_from"));
        assertEquals("e1", tap.getString("uid"));
        assertEquals(FRIEND, tap.getString("other_user_id"));
    }

    @Test
    public void paymentFromAnUnknownUserIsNamedThroughTheServer() {
        String friend = "+91-9876517012";
        // The friend exists on the server with the harness's sign-up name, but this device has no
        // record of them.
        signUp(friend, "secret1");
        logIn("+91-9876517011", "secret1");
        // Type 1 with updtype 2 and no userobj: an updated payment from someone the device does
        // not know.
        entryMessage("p1", 1, friend, "+91-9876517011", "2", null);

        // The name is fetched from the server first, so the notification comes later and the test
        // waits for it.
        waitFor("the payment's notification", () -> posted("Test User updated an entry") != null);
        assertEquals("settlement_notif", tapExtras(posted("Test User updated an entry")).getString("noti_from"));
        // The fetched name is then stored in Realm and the cache just like a name from a message.
        assertEquals("Test User", Realm.getDefaultInstance().where(UserObj.class).equalTo("user_id", friend).findFirst().getUserN());
        assertEquals("Test User", ((CacheEntry) app().cache.get(friend)).getUserName());
    }

    @Test
    public void updateMessageNotifiesOnlyWhenTheInstalledVersionIsOlder() {
        // The installed version is 1.0, as About shows: this equal version and the older 0.9.9
        // post nothing, and only 1.1 posts a notice whose tap opens the app's store listing.
        receive("to", "update_app", "update_vers", "1.0", "update_title", "Update", "update_desc", "Faster lists");
        assertTrue(posted().isEmpty());
        receive("to", "update_app", "update_vers", "0.9.9", "update_title", "Update", "update_desc", "Faster lists");
        assertTrue(posted().isEmpty());
        receive("to", "update_app", "update_vers", "1.1", "update_title", "Update", "update_desc", "Faster lists");
        assertEquals("market://details?id=com.alnovel.android", shadowOf(posted("Update").contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void membershipMessageSavesTheValidityThenNotifiesPurchaseOrExpiry() {
        // A membership with a future validity saves memVal and the billing token, then notifies a
        // purchase whose tap says membership_1.
        receive("to", "membership_update", "memval", "2099-01-01T00:00:00", "txnid", "t1", "status", "1", "validity", "2099-01-01",
                "googlebillingtokenobj", "{\"token\":\"gp-token-1\",\"isLifetimePlan\":0,\"valPeriod\":\"P1M\"}");
        assertEquals("2099-01-01T00:00:00", app().prefs.getString("memVal", ""));
        assertTrue(app().prefs.getString("googleBillingTokens", "").contains("gp-token-1"));
        assertEquals("membership_1", tapExtras(posted("Purchase Successful")).getString("noti_from"));

        // An expired memval alone follows: afterwards only one notification is posted, the expiry
        // one, and its tap says membership_-1.
        receive("to", "membership_update", "memval", "2020-01-01T00:00:00");
        assertEquals(1, posted().size());
        assertEquals("membership_-1", tapExtras(posted("Membership Expired")).getString("noti_from"));
    }

    @Test
    public void generalMessageNotifiesOnTheOffersChannelAndAnImageTitleAsABanner() throws Exception {
        // An offers message counts itself in total_general_notif_num, and its clickact passes to
        // the tap unchanged.
        receive("to", "offers", "title", "Diwali", "text", "Invite friends", "clickact", "InviteActivity");
        assertEquals(1, app().prefs.getInt("total_general_notif_num", 0));
        Notification offer = posted("Diwali");
        // App made the channel at its start.
        assertEquals("Offers & Promotions", ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(offer.getChannelId()).getName());
        assertEquals("Invite friends", String.valueOf(offer.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("InviteActivity", tapExtras(offer).getString("clickact"));

        File svg = new File(app().getCacheDir(), "banner.svg");
        // A small SVG in the cache directory, given as a file URI, so the image loads without a
        // network.
        Files.writeString(svg.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\"><rect width=\"40\" height=\"20\" fill=\"red\"/></svg>");
        receive("to", "offers", "title", "Image", "text", "New plans", "imgurl", svg.toURI().toString());
        // The image is loaded before the notification goes up, so the test waits for the second
        // notification.
        waitFor("the banner", () -> posted().size() == 2);
        // The loaded image becomes the notification's big picture.
        assertNotNull(posted("Image").extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void newTokenIsRegisteredThenReplaced() {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        service.onNewToken("token-1");
        // The first token registers this device with the server; app_registered turns true once
        // that is done.
        waitFor("app_register_ids", () -> app().prefs.getBoolean("app_registered", false));
        service.onNewToken("token-2");
        // The new token is saved locally at once, before the server has taken it.
        assertEquals("token-2", app().prefs.getString("reg_id", ""));
        // The server takes the new id only in place of the one it holds for this device.
        waitFor("app_update_reg_ids", () -> app().prefs.getBoolean("app_registered", false));
        assertEquals(3, app().prefs.getInt("sentTokenToServer", 0));
    }

    @Test
    public void tappedNotificationsOpenTheirScreens() throws Exception {
        logIn("+91-9876517021", "secret1");
        // This userobj has no nickname, so the title falls back to the user name.
        entryMessage("e2", 0, FRIEND, "+91-9876517021", "1", "{\"user_id\":\"" + FRIEND + "\",\"userN\":\"Ravi\",\"invited\":0}");
        Notification entry = posted("Ravi made an Entry");
        receive("to", "offers", "title", "Diwali", "text", "Invite friends");
        Notification general = posted("Diwali");
        // Every screen is closed so each tap starts the app from its notification alone.
        closeScreens();

        tap(entry);
        ExpenseMainActivity main = waitForScreen(ExpenseMainActivity.class);
        // The entry id and the other user reach the main screen through its intent.
        assertEquals("e2", main.getIntent().getStringExtra("uid"));
        assertEquals(FRIEND, main.getIntent().getStringExtra("other_user_id"));
        closeScreens();

        // Without a clickact the target is the main screen.
        tap(general);
        waitForScreen(ExpenseMainActivity.class);
        assertEquals("general_notif", current().getIntent().getStringExtra("noti_from"));
        closeScreens();

        // A clickact naming no screen of the app opens the main screen too.
        receive("to", "offers", "title", "Sale", "text", "New plans", "clickact", "NoSuchActivity");
        tap(posted("Sale"));
        waitForScreen(ExpenseMainActivity.class);
    }

    @Test
    public void logOutMessageEndsTheSessionAndATapThenGoesThroughLogin() throws Exception {
        launchApp();
        waitForScreen(StartingActivity.class);
        logIn("+91-9876517031", "secret1");
        // The log_out message ends the session by itself: the log-in screen opens with log_out_gcm
        // set and the login pref turns false.
        receive("to", "log_out");
        LoginActivity login = waitForScreen(LoginActivity.class);
        assertTrue(login.getIntent().getBooleanExtra("log_out_gcm", false));
        assertFalse(app().prefs.getBoolean("login", true));

        entryMessage("e3", 0, FRIEND, "+91-9876517031", "1", "{\"user_id\":\"" + FRIEND + "\",\"userN\":\"Ravi\",\"invited\":0}");
        closeScreens();
        // The entry arrives after the log-out, so its tap goes through log-in, which keeps
        // "expense_notif" as next_act.
        tap(posted("Ravi made an Entry"));
        login = waitForScreen(LoginActivity.class);
        assertEquals("expense_notif", login.getIntent().getStringExtra("next_act"));
        ((TextView) login.findViewById(R.id.mobilenumber)).setText("9876517031");
        ((TextView) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.proceed_button).performClick();
        // After the log-in the app goes on to the entry the notification named.
        ExpenseMainActivity main = waitForScreen(ExpenseMainActivity.class);
        assertEquals("e3", main.getIntent().getStringExtra("uid"));
    }

    @Test
    public void withoutASessionATapOpensTheOnboardingAndFromRecentsTheSplash() throws Exception {
        // Nobody is logged in during this test.
        receive("to", "offers", "title", "Diwali", "text", "Invite friends");
        Intent tapIntent = shadowOf(posted("Diwali").contentIntent).getSavedIntent();
        tap(posted("Diwali"));
        // With no session the tap leads to StartingActivity.
        waitForScreen(StartingActivity.class);
        closeScreens();

        // The same intent, flagged as launched from history (recents), opens the splash instead.
        launch(new Intent(tapIntent).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        waitForScreen(SplashScreen.class);
    }
}
