/*
 * Receives Firebase data messages and turns them into stored state and system notifications.
 * onMessageReceived first fills shared fields (utils, prefs, app, realm, channel ids, the large
 * icon and saved contact names) and then dispatches on the "to" key. The handlers and notification
 * builders read those fields, so they rely on that setup having run. For expense and settlement
 * updates, the name of the user who acted is looked up in Realm, the app-wide cache, pending
 * contact params, saved contacts and the phone's contacts; when all of these fail, the name comes
 * from an asynchronous friend-names request handled by FriendNamesCallback. Image messages load a
 * picture through Glide and post from the load callbacks, and onNewToken registers or replaces the
 * push token on the server.
 */
package com.alnovel.android;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnovel.android.Expense.CacheEntry;
import com.alnovel.android.ExpenseDataModel.UserObj;
import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.GlideApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import models.Login;

public class MyFcmListenerService extends FirebaseMessagingService {
    /**
     * Each handler rebuilds intent, extras and pendingIntent, and the show and build methods read
     * them afterwards. A handler must therefore assign pendingIntent before any notification is
     * built from it.
     */
    Intent intent;
    Bundle extras;
    Utils utils;
    Drawable notificationDrawable;
    Bitmap notificationBitmap;
    PendingIntent pendingIntent;
	/**
	 * generalNotifId is only passed in extras, because the general notification itself is posted
	 * under a time-based id. updateNotifId and membershipNotifId are fixed, so a new update or
	 * membership notification replaces the previous one of its kind.
	 */
	int generalNotifId = 108;
    int updateNotifId = 109, membershipNotifId = 121;
    /**
     * Maps user ids to saved contact names. It is reloaded from the "contacts" pref on each
     * message and consulted by lookupContactName.
     */
    LinkedHashMap contactNames = new LinkedHashMap();
    int num_total_general_notifs;
    int num_membership_notifications =0;
    /**
     * Kept open across messages and reused by resolveContactInfo, saveUser and saveExpenseSettle.
     */
    Realm realm;
    App app;
    SharedPreferences prefs;
    String prefs_name = "MyPrefsFile";
    /**
     * Channel ids copied from App on each message. notif_group_key serves transaction, update and
     * membership notifications, and notif_group_key_alt serves general ones.
     */
    String notif_group_key = "", notif_group_key_alt = "";

    /**
     * Current millisecond times exceed Integer.MAX_VALUE, so the clock is folded into int range
     * with a modulo. The result is never negative and changes every millisecond, so entry
     * notifications don't replace each other. Values repeat after 2^31 ms, about 24.8 days.
     */
    public static int newNotificationId() {
        long time = System.currentTimeMillis();
        if (time > Integer.MAX_VALUE) {
            time = time % Integer.MAX_VALUE;
        }
        return (int)time;
    }

    /**
     * Draws the drawable's Picture onto an ARGB_8888 bitmap of its intrinsic size.
     * Bitmap.createBitmap requires a positive width and height.
     */
    private static Bitmap toBitmap(PictureDrawable pictureDrawable) {

        Bitmap bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        canvas.drawPicture(pictureDrawable.getPicture());

        return bitmap;

    }

    /**
     * Posts one high-priority, auto-cancelling notification under notifId on the notif_group_key
     * channel. It has an inbox-style expanded view and uses notificationBitmap, set in
     * onMessageReceived, as the large icon.
     */
    public void showNotification(PendingIntent pendingIntent, String longerTitle, String longerMessage, String notifTitle, String notifMessage, int notifId){
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(longerTitle);
        inboxStyle.addLine(longerMessage);
        Notification notif = new NotificationCompat.Builder(MyFcmListenerService.this)
                .setContentTitle(notifTitle)
                .setContentText(notifMessage)
                .setSmallIcon(R.drawable.alnovel_notification_grey)
                .setLargeIcon(notificationBitmap)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setChannelId(notif_group_key)
                .setAutoCancel(true)
                .setCategory("msg")
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setColor(getResources().getColor(R.color.yellow_medium))
                .setStyle(inboxStyle)
                .build();
        NotificationManagerCompat.from(this).notify(notifId, notif);
    }

    /**
     * Builds the tap intent for an expense change and posts an entry notification naming the user
     * who acted. updtype 1, 2 and 3 take that user from created-by, updated-by and deleted-by; any
     * other value adds no user extras and leaves the name empty. When no local name is found,
     * fetchFriendNamesAndNotify posts the notification instead.
     */
    public void handleExpenseNotification(GetExpensesSettl.Expenses_settl expense, Map data){
        int updType;


        // A missing or empty updtype becomes -1. A non-numeric one makes Integer.parseInt throw
        // NumberFormatException.
        if((data != null) && (data.get("updtype") != null) && (!((String) data.get("updtype")).isEmpty()) ){
            updType = Integer.parseInt((String) data.get("updtype"));
        }else{
            updType = -1;
        }

        intent = new Intent(this, NotificationSwitch.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The unique action makes each Intent distinct under Intent.filterEquals.
        // PendingIntent.getActivity with request code 0 therefore yields a new PendingIntent
        // rather than updating the extras of one already shown.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        extras = new Bundle();
        extras.putString("noti_from", "expense_notif");
        extras.putString("action", "single");
        if(updType == 1){
            extras.putString("other_user_id", expense.getCreatedBy());
            extras.putString("uid", expense.getUid());
        }else if(updType == 2){
            extras.putString("other_user_id", expense.getUpdBy());
            extras.putString("uid", expense.getUid());
        }else if(updType == 3){
            extras.putString("other_user_id", expense.getDelBy());
            extras.putString("uid", expense.getUid());
        }
        intent.putExtras(extras);
        int pendingIntentFlags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is available only in API 23 and higher versions
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }else{
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Kept in the field because showEntryNotification reads it later, possibly from
        // FriendNamesCallback after the network call returns.
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, pendingIntentFlags);

        // total_amount sums every split amount, and paid amounts only feed split_due. For splits
        // of 40.50 and 59.50 the total is 100.00, whatever was paid.
        BigDecimal total_amount = new BigDecimal(0);
        BigDecimal split_due;

        List<GetExpensesSettl.UserPaidSplitObjRes> paidSplits = expense.getPaidSplits();
        //below code is to update privamry total amount
        if(paidSplits != null) {
            for (int i = 0; i < paidSplits.size(); i++) {
                BigDecimal split = new BigDecimal(paidSplits.get(i).getSplitAm());
                split_due = split.subtract(new BigDecimal(paidSplits.get(i).getPaidAm()));
                total_amount = total_amount.add(split);
                split_due = split_due.setScale(2, RoundingMode.UP);
                if(split_due.compareTo( BigDecimal.ZERO) > 0){

                }else if(split_due.compareTo( BigDecimal.ZERO) <= 0){

                }
            }
        }
        String desc = expense.getDesc();

        String name = "";
        String id ="";
        // The default status is 1, so an updType outside 1 to 3 skips the network lookup and posts
        // with an empty name.
        ContactInfo contactInfo = new ContactInfo();

        if(updType == 1){
            id = expense.getCreatedBy();
            contactInfo = resolveContactInfo(id);
            name = contactInfo.name;
        }else if(updType == 2){
            id = expense.getUpdBy();
            contactInfo = resolveContactInfo(id);
            name = contactInfo.name;
        }else if(updType == 3){
            id = expense.getDelBy();
            contactInfo =  resolveContactInfo(id);
            name = contactInfo.name;
        }

        // Status -1 means no local source had a name, so the network lookup posts the notification
        // from its callback. Exceptions from building the API client are only printed, and in that
        // case no notification is posted.
        if(contactInfo.status == -1){
            try {
                fetchFriendNamesAndNotify(id, true, updType,expense, total_amount, desc);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
                e.printStackTrace();
            }
        }else{
            showEntryNotification(updType, name, total_amount, desc);
        }
    }

    /**
     * Posts a general notification whose tap opens NotificationSwitch with extras from the
     * message. clickact defaults to Expense.ExpenseMainActivity when absent, and clickdestact is
     * copied when present. clickactbundle is a JSON object whose entries are unpacked into the
     * same extras. A non-null roundBitmap gives a big-picture layout and null gives an inbox
     * layout, both on the notif_group_key_alt channel.
     */
    public void showGeneralNotification(Map data, String title, String message, Bitmap roundBitmap){
        Notification notification;

        SharedPreferences prefs = getSharedPreferences(prefs_name, 0);
        num_total_general_notifs = prefs.getInt("total_general_notif_num", 0);
        //--------set up notif to be sent----------
        extras = new Bundle();
          //read datas from data object
        if(data.containsKey("clickact")){
            extras.putString("clickact", (String) data.get("clickact"));
        }else{
            extras.putString("clickact", "Expense.ExpenseMainActivity");
        }
        if(data.containsKey("clickdestact"))
            extras.putString("clickdestact", (String) data.get("clickdestact"));

        if(data.containsKey("clickactbundle")) {
            String clickact_bundle = (String) data.get("clickactbundle");
            // The TypeToken keeps the map type at runtime so that Gson builds a HashMap. With
            // Object values, default Gson yields LinkedTreeMap for objects, ArrayList for arrays
            // and Double for every number.
            java.lang.reflect.Type typeMapp = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> map = (HashMap<String, Object>) new Gson().fromJson(clickact_bundle, typeMapp);
            Set mapKey = map.keySet();

            // Each value is copied according to its type. Nested objects (LinkedTreeMap) and
            // ArrayLists are stored as JSON strings from Gson.toJson. Strings, integers and
            // booleans keep their type.
            // Values of any other type are skipped.
            for (Iterator key = mapKey.iterator(); key.hasNext(); ) {
                String key_name = (String) key.next();
                if(map.get(key_name) instanceof LinkedTreeMap){
                    extras.putString(key_name, new Gson().toJson(map.get(key_name)));
                }else if (map.get(key_name) instanceof ArrayList){
                    extras.putString(key_name, new Gson().toJson(map.get(key_name)));
                }else if(map.get(key_name) instanceof String){
                    extras.putString(key_name, (String) map.get(key_name));
                }else if (map.get(key_name) instanceof Double) {
                    // The text form is split at the dot. 5.0 gives "5" and ".0", which matches, so
                    // it is stored as int 5, while 2.5 stays a double. Values of 10^7 or more
                    // print in exponent form such as "1.0E10"; that tail does not match, so the
                    // int parse only sees numbers that fit.
                    String s1 = String.valueOf((Double) map.get(key_name));
                    int index = s1.indexOf('.');
                    String num = s1.substring(0, index);
                    String dec = s1.substring(index, s1.length());
                    // whole numbers are passed on as int
                    if(dec.matches("^.[0]*")){
                        extras.putInt(key_name, Integer.parseInt(num));

                    }else{
                        extras.putDouble(key_name, (Double) map.get(key_name));
                    }
                }else if (map.get(key_name) instanceof Integer) {
                    extras.putInt(key_name, (Integer) map.get(key_name));
                }else{
                    if(map.get(key_name) instanceof Boolean){
                        extras.putBoolean(key_name,(Boolean) map.get(key_name));
                    }
                }
            }
        }

        // These keys are written after the bundle entries, so they override any same-named keys
        // from clickactbundle.
        intent = new Intent(this, NotificationSwitch.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        extras.putString("noti_from", "general_notif");
        extras.putString("action", "single");
        extras.putBoolean("noti_clicked", true);
        extras.putInt("notification_id", generalNotifId);
        intent.putExtras(extras);
        int pendingIntentFlags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is available only in API 23 and higher versions
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }else{
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, pendingIntentFlags);

        if (roundBitmap != null){
            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
            pictureStyle.setBigContentTitle(title);
            pictureStyle.setSummaryText(message);
            pictureStyle.bigPicture(roundBitmap);
            //-----------call to apply everything to NotificationBuilder and then Notify---------
            notification = buildBigPictureNotification(title, message, pictureStyle, notif_group_key_alt);

        }else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            inboxStyle.addLine(message);
            notification = buildTextNotification(title, message, inboxStyle, notif_group_key_alt);
        }

        // The id is the millisecond clock cast to int. It may be negative but differs on each
        // call, so general notifications stack instead of replacing each other.
        NotificationManagerCompat.from(this).notify((int) System.currentTimeMillis(), notification);


    }

    /**
     * Returns the display name for a user id and refreshes the app-wide cache along the way. A
     * stored user with a non-empty user name gets a cache entry: a blank user name in it is
     * filled, and its contact name comes from app.pendingParams under the id with dashes removed
     * ("ab-12" is looked up as "ab12"). A non-empty stored nickname is returned directly;
     * otherwise lookupContactName decides. Reads the realm field, so it must run after
     * onMessageReceived has opened it.
     */
    ContactInfo resolveContactInfo(String id){
        ContactInfo contactInfo = new ContactInfo();
        UserObj userObj = (UserObj) realm.where(UserObj.class).equalTo("user_id", id).findFirst();
        // The cache is created lazily so that the put below always has a map.
        if(app.cache == null){
            app.cache = new HashMap<String, CacheEntry>();
        }
        if((userObj != null)&&(userObj.getUserN() != null)&&(!userObj.getUserN().isEmpty())){
            CacheEntry cInfo;
            if(app.cache.containsKey(id)){
                cInfo = (CacheEntry) app.cache.get(id);
                if(cInfo != null){
                    if((cInfo.getUserName() == null) || (cInfo.getUserName().isEmpty())) {
                        cInfo.setUserName(userObj.getUserN());
                    }
                }else{
                    // A key that is present but holds a null value gets a fresh entry.
                    cInfo = new CacheEntry();
                    cInfo.setUserName(userObj.getUserN());
                }
            }else{
                cInfo = new CacheEntry();
                cInfo.setUserName(userObj.getUserN());
            }

            if(app.pendingParams != null){
                if(app.pendingParams.containsKey(id.replace("-",""))){
                    cInfo.setContactName((String) app.pendingParams.get(id.replace("-","")));
                }
            }
            app.cache.put(id, cInfo);
        }
        if((userObj != null)&&(userObj.getNickN() != null)&&(!userObj.getNickN().isEmpty())){
            contactInfo.name = userObj.getNickN();
        }else{
            contactInfo = lookupContactName(id);
        }

        return contactInfo;
    }

     /**
      * Tries sources in a fixed order and returns the first non-empty name: cached nickname,
      * cached contact name, pendingParams under the dash-free id, the saved contacts map, a device
      * contacts lookup, then the cached user name. If all of them fail it returns status -1, and
      * the caller then fetches the name from the server.
      */
     ContactInfo lookupContactName(String id){
          ContactInfo contactInfo = new ContactInfo();
        CacheEntry cachedUserInfo = null;
        if((app.cache != null)&&(app.cache.containsKey(id))){
            cachedUserInfo = (CacheEntry) app.cache.get(id);
            if((cachedUserInfo != null)&&(cachedUserInfo.getNickName() != null)&&(!cachedUserInfo.getNickName().isEmpty())){
                contactInfo.name = cachedUserInfo.getNickName();
                return contactInfo;
            }
        }
        if((cachedUserInfo != null)&&(cachedUserInfo.getContactName() != null)&&(!cachedUserInfo.getContactName().isEmpty())){
            contactInfo.name = cachedUserInfo.getContactName();
            return contactInfo;
        }

        if((app.pendingParams != null)&&(app.pendingParams.get(id.replace("-","")) != null)&&(!((String) app.pendingParams.get(id.replace("-",""))).isEmpty())){
            contactInfo.name = (String) app.pendingParams.get(id.replace("-",""));
            return contactInfo;
        }else if((contactNames != null)&&(contactNames.containsKey(id))&&(!((String) contactNames.get(id)).isEmpty())){
            contactInfo.name = (String) contactNames.get(id);
            return contactInfo;
        }else{
            ContentResolver contentResolver = getContentResolver();
            // PhoneLookup matches the id against phone numbers, so a contact is found only if the
            // id equals a number the contacts provider can match.
            Uri phoneuri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(id));
            Cursor cursor = null;
            String contactName;
            try {
                // Without contacts permission the query throws SecurityException. It is swallowed,
                // cursor stays null, and the method falls through to the cached user name.
                cursor = contentResolver.query(phoneuri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            } catch (SecurityException securityException) {
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // The name is assigned even when empty. An empty name falls through so a later
                    // fallback can overwrite it, and the cursor is closed on both paths.
                    contactInfo.name = contactName;
                    if((contactName != null)&&(!contactName.isEmpty())){
                        cursor.close();
                        return contactInfo;
                    }
                }
                if(!cursor.isClosed()){
                    cursor.close();
                }
            }
            if((cachedUserInfo != null)&&(cachedUserInfo.getUserName() != null)&&(!cachedUserInfo.getUserName().isEmpty())) {
                contactInfo.name = cachedUserInfo.getUserName();
                return contactInfo;
            }else{
                // name may still be null or an empty display name here. Callers treat status -1 as
                // meaning no usable name.
                contactInfo.setStatus(-1);
                return contactInfo;
            }
        }
    }


    /**
     * Returns true when currentVersion is at or above remoteVersion. Null or empty input returns
     * false, which for an update_app message means the update prompt is shown.
     */
    boolean isVersionAtLeast(String remoteVersion, String currentVersion) {
        if(remoteVersion == null || remoteVersion.isEmpty()
                || currentVersion == null || currentVersion.isEmpty())
            return false;
        // Example: remote "1.3.1" is newer than current "1.2.13" part by part, so the current
        // version is older and the result is false.
        if(compareVersions(currentVersion, remoteVersion) >= 0)
            return true;
        else
            return false;
    }

    /**
     * Compares dot-separated numeric versions part by part, treating missing parts as 0. "1.2"
     * equals "1.2.0", and "1.10" is above "1.9" because 10 > 9. A non-numeric part such as
     * "2-beta" makes Integer.parseInt throw NumberFormatException.
     */
    private static int compareVersions(String version, String otherVersion) {
        String[] parts = version.split("\\."), otherParts = otherVersion.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (part != otherPart) return Integer.compare(part, otherPart);
        }
        return 0;
    }

    /**
     * Loads an image through Glide as a PictureDrawable and posts the notification for type from
     * the load callbacks: 1 general, 4 app update, 5 and 7 purchase, 6 expiry. The payload's
     * imgurl is used when present, otherwise a fixed default image. Both callbacks post, so a
     * notification appears whether or not the image loads.
     */
    void showBannerNotification(final int type, final Map payload){
        String url ;
        if(payload.containsKey("imgurl")) {
            url = (String) payload.get("imgurl");
        }else{
            url = "https://alnovel-bucket.s3.ap-south-1.amazonaws.com/home_banners/Play_Games_corona.svg";
        }
        ((RequestBuilder) GlideApp.with(this)
                .as(PictureDrawable.class)
                .diskCacheStrategy(DiskCacheStrategy.DATA))
                .load(url)
                .into(new CustomTarget<PictureDrawable>() {
                    @Override
                    public void onLoadFailed(Drawable drawable) {
                        // image could not be loaded, notify without it
                        if(utils != null)
                            utils.getMembershipStatus(app);
                        // Same dispatch as onResourceReady, but every notification is posted
                        // without a picture, and type 7 skips the highlighted extension message.
                        switch(type){
                            case 1: showGeneralNotification(payload, (String) payload.get("title"), (String) payload.get("text"), null);
                                break;
                            case 4:
                                String title = (String) payload.get("update_title");
                                String message = (String) payload.get("update_desc");
                                if(title != null && !title.isEmpty() && message != null &&!message.isEmpty()){
                                    showUpdateNotification(title, message, null);
                                }else {
                                    showUpdateNotification("App Update", "A new update is available. Please update your app to the latest version.", null);
                                }
                                break;
                            case 5:
                                showMembershipNotification("Purchase Successful", "You can Start Tracking Expenses", 1, "", null);
                                break;
                            case 6:
                                showMembershipNotification("Membership Expired", "Renew Membership to continue Tracking Expenses.", -1, "", null);
                                break;
                            case 7:
                                showMembershipNotification("Purchase Successful", "You can Start Tracking Expenses", 1, "", null);
                                break;
                        }
                        super.onLoadFailed(drawable);
                    }

                    @Override
                    public void onResourceReady(PictureDrawable resource, Transition<? super PictureDrawable> transition) {
                        if(utils != null)
                            utils.getMembershipStatus(app);

                        switch(type){
                            // Only types 1, 4 and 6 attach the loaded image; types 5 and 7 post
                            // without it even on success.
                            case 1: showGeneralNotification(payload, (String) payload.get("title"), (String) payload.get("text"), toBitmap(resource));
                                break;
                            case 4:
                                String title = (String) payload.get("update_title");
                                String message = (String) payload.get("update_desc");
                                if(title != null && !title.isEmpty() && message != null &&!message.isEmpty()){
                                    showUpdateNotification(title, message, toBitmap(resource));
                                }else {
                                    showUpdateNotification("App Update", "A new update is available. Please update your app to the latest version.", toBitmap(resource));
                                }
                                break;
                            case 5:
                                showMembershipNotification("Purchase Successful", "You can Start Tracking Expenses", 1, "", null);
                                break;
                            case 6:
                                showMembershipNotification("Membership Expired", "Renew Membership to continue Tracking Expenses.", -1, "", toBitmap(resource));
                                break;
                            case 7:
                                if(app != null && app.prefs != null && utils != null){
                                    String memVal = app.prefs.getString("memVal", "");
                                    String val = utils.getMembershipEndDate(app.prefs);
                                    // The highlight starts at 39, the length of "Your Membership
                                    // has been extended till ", so it covers exactly the end date.
                                    // Changing the prefix text requires changing this offset.
                                    utils.showHighlightedMessage("Your Membership has been extended till "+ val, 39, 39 + val.length()
                                            , getResources().getColor(R.color.colorPrimaryText)
                                            , Typeface.defaultFromStyle(Typeface.NORMAL)
                                            ,  1);
                                    showMembershipNotification("Purchase Successful", "You can Start Tracking Expenses", 1, "", null);

                                }else{
                                    showMembershipNotification("Purchase Successful", "You can Start Tracking Expenses", 1, "", null);
                                }
                                break;
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    /**
     * Logs out and opens LoginActivity with log_out_gcm set, but only while App reports a current
     * activity; with none, this does nothing. NEW_TASK is required to start an activity from a
     * service context, and CLEAR_TASK drops the existing back stack.
     */
    public void forceLogout(){
        if(((App)getApplication()).currentActivity != null) {
            ((App) getApplication()).logOut();
            Intent intentLogOut = new Intent(getBaseContext(), LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("log_out_gcm", true);
            intentLogOut.putExtras(bundle);
            intentLogOut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentLogOut);
        }
    }

    /**
     * Mirrors a received user into app.cache. An existing entry has invited, user name and
     * nickname overwritten, even with null or empty values, unlike saveUser, which keeps non-blank
     * names. A new entry also takes its contact name from pendingParams. If the cache has not been
     * created yet, nothing is stored.
     */
    public void updateUserCache(UserObj userObj){
        if(app.cache != null) {
            if (app.cache.containsKey(userObj.getUser_id())) {
                ((CacheEntry) app.cache.get(userObj.getUser_id())).setInvited(userObj.getInvited());
                ((CacheEntry) app.cache.get(userObj.getUser_id())).setUserName(userObj.getUserN());
                ((CacheEntry) app.cache.get(userObj.getUser_id())).setNickName(userObj.getNickN());
            } else {
                CacheEntry cInfo = new CacheEntry();
                cInfo.setInvited(userObj.getInvited());
                cInfo.setNickName(userObj.getNickN());
                cInfo.setUserName(userObj.getUserN());
                if (app.pendingParams != null) {
                    cInfo.setContactName((String) app.pendingParams.get(userObj.getUser_id().replace("-", "")));
                }
                app.cache.put(userObj.getUser_id(), cInfo);
            }
        }
    }

    /**
     * Sent with sendBroadcast rather than LocalBroadcastManager, so any receiver registered for
     * this action gets the push text and image URL.
     */
    public void broadcastNotification(String text, String imageUrl){
        //---------- sendBroadcast to add dynamically received events---------
        Intent intent = new Intent("notifications_notifications");
        intent.putExtra("text", text);
        intent.putExtra("image_url", imageUrl);
        sendBroadcast(intent);
    }

    /**
     * Posts an app-update notification whose tap opens the store listing for this package.
     * FLAG_ONE_SHOT lets the PendingIntent fire only once. The fixed updateNotifId means a later
     * update notice replaces this one.
     */
    public void showUpdateNotification(String title, String message, Bitmap roundBitmap){
        getSharedPreferences(prefs_name, 0);

//to open playstore
        try {

                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));

        } catch (ActivityNotFoundException anfe) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName()));
        }
        int pendingIntentFlags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is available only in API 23 and higher versions
            pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        }else{
            pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT;
        }
        PendingIntent playStoreIntent = PendingIntent.getActivity(MyFcmListenerService.this, 0, intent, pendingIntentFlags);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        inboxStyle.addLine(message);

        Notification notif = new NotificationCompat.Builder(MyFcmListenerService.this)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.alnovel_notification_grey)
                .setLargeIcon(notificationBitmap)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(playStoreIntent)
                .setChannelId(notif_group_key)
                .setCategory("msg")
                .setColor(getResources().getColor(R.color.yellow_medium))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setStyle(inboxStyle)
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat.from(this).notify(updateNotifId, notif);
    }

    /**
     * Merges a received user into the store. An existing record fills its user name and nickname
     * only when they are blank, and always takes the new invited flag. An unknown user is passed
     * to realm.insertOrUpdate.
     */
    public void saveUser(Realm realm, UserObj user){
        // executeTransaction runs synchronously and commits before returning. updateUserCache and
        // later name lookups for the same message therefore see the saved user.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                UserObj objExisting = (UserObj) realm.where(UserObj.class).equalTo("user_id", user.getUser_id()).findFirst();
                if(objExisting != null){
                    if((objExisting.getUserN()==null)||(objExisting.getUserN().isEmpty()))
                        objExisting.setUserN(user.getUserN());
                    objExisting.setInvited(user.getInvited());
                    if((objExisting.getNickN() == null) ||(objExisting.getNickN().isEmpty()))
                        objExisting.setNickN(user.getNickN());
                }else{
                    realm.insertOrUpdate(user);
                }
            }
        });
    }

    /**
     * Delegates the write to utils.saveExpenseSettl inside a synchronous transaction. utils is set
     * in onMessageReceived, so this only works once a message has arrived.
     */
    public void saveExpenseSettle(Realm realm, GetExpensesSettl.Expenses_settl expense){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                utils.saveExpenseSettl(getApplicationContext(), realm, expense);
            }
        });
    }

    /**
     * Follows the same flow as handleExpenseNotification, but marks the intent as
     * settlement_notif, carries no amount and ends in showSettlNotification.
     */
    public void handleSettlementNotification(GetExpensesSettl.Expenses_settl expense, Map data){
        int updType;


        if((data != null) && (data.get("updtype") != null) && (!((String) data.get("updtype")).isEmpty()) ){
            updType = Integer.parseInt((String) data.get("updtype"));
        }else{
            updType = -1;
        }

        intent = new Intent(this, NotificationSwitch.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        extras = new Bundle();
        extras.putString("noti_from", "settlement_notif");
        extras.putString("action", "single");
        if(updType == 1){
            extras.putString("other_user_id", expense.getCreatedBy());
            extras.putString("uid", expense.getUid());
        }else if(updType == 2){
            extras.putString("other_user_id", expense.getUpdBy());
            extras.putString("uid", expense.getUid());
        }else if(updType == 3){
            extras.putString("other_user_id", expense.getDelBy());
            extras.putString("uid", expense.getUid());
        }
        intent.putExtras(extras);
        int pendingIntentFlags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is available only in API 23 and higher versions
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }else{
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, pendingIntentFlags);

        String desc = expense.getDesc();
        String name = "";
        String id ="";
        ContactInfo contactInfo = new ContactInfo();
        if(updType == 1){

                id = expense.getCreatedBy();
                contactInfo = resolveContactInfo(id);
                name = contactInfo.name;

        }else if(updType == 2){
            id = expense.getUpdBy();
             contactInfo = resolveContactInfo(id);
            name = contactInfo.name;
        }else if(updType == 3){
            id = expense.getDelBy();
            contactInfo = resolveContactInfo(id);
            name = contactInfo.name;
        }

        if(contactInfo.status == -1){
            try {
                // A null amount is passed because the settlement notification does not show one.
                fetchFriendNamesAndNotify(id, false, updType,expense, null, desc);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
                e.printStackTrace();
            }
        }else{
            showSettlNotification(updType, expense, name, desc);
        }
    }

    /**
     * For updType 1 to 3, the title reads the name followed by "made", "updated" or "deleted an
     * Entry", and the expanded line quotes desc. Any other updType posts a notification with every
     * text empty. A fresh time-based id keeps earlier notifications visible, and the pendingIntent
     * field set by the calling handler becomes the tap action.
     */
    public void showEntryNotification(int updType, String name, BigDecimal total_amount, String desc){
        int notifId;
        String notifTitle = "";
        String notifMessage = "";
        String longerMessage = "";
        String longerTitle = "";
        notifId = newNotificationId();

        if(updType == 1){
             notifTitle = name + " made an Entry";
             notifMessage = name + " made an Entry";
             longerMessage = "For \"" + desc + "\"";
             longerTitle = "For \"" + desc + "\"";
        }else if(updType == 2){
             notifTitle = name + " updated an Entry";
             notifMessage = name + " updated an Entry";
             longerMessage = "For \"" + desc + "\"";
             longerTitle = "For \"" + desc + "\"";
        }else if(updType == 3){
             notifTitle = name + " deleted an Entry";
             notifMessage = name + " deleted an Entry";
             longerMessage = "For \"" + desc + "\"";
             longerTitle = "For \"" + desc + "\"";
        }

        showNotification(pendingIntent, notifTitle, longerMessage, notifMessage, longerTitle, notifId);
    }

    /**
     * A closed settlement (getClosed not 0) always reads as the user clearing up all previous
     * entries, whatever updType is. An open one uses the same three texts as
     * showEntryNotification, with "entry" in lower case.
     */
    public void showSettlNotification(int updType, GetExpensesSettl.Expenses_settl expense, String name, String desc){
        int notifId;
        String notifTitle = "";
        String notifMessage = "";
        String longerMessage = "";
        String longerTitle = "";

        notifId = newNotificationId();
        ContactInfo contactInfo = new ContactInfo();

        if(expense.getClosed() == 0){
                if(updType == 1){
                    notifTitle = name + " made an entry";
                     notifMessage = name + " made an entry";
                     longerMessage = "For \"" + desc + "\"";
                     longerTitle = "For \"" + desc + "\"";
                }else if(updType == 2){
                    notifTitle = name + " updated an entry";
                    notifMessage = name + " updated an entry";
                    longerMessage = "For \"" + desc + "\"";
                    longerTitle = "For \"" + desc + "\"";
                }else if(updType == 3){
                    notifTitle = name + " deleted an entry";
                    notifMessage = name + " deleted an entry";
                    longerMessage = "For \"" + desc + "\"";
                    longerTitle = "For \"" + desc + "\"";
                }

        }else{
                notifTitle = name + " Cleared Up";
                notifMessage = name + " Cleared Up";
                longerMessage = name + " cleared up all the previous entries";
                longerTitle = name + " cleared up all the previous entries";
        }
        showNotification(pendingIntent, notifTitle, longerMessage, notifMessage, longerTitle, notifId);
    }

    /**
     * Posts a membership notification under the fixed membershipNotifId, replacing any earlier
     * one, on the notif_group_key channel. noti_from becomes "membership_1" or "membership_-1"
     * from membershipUpdType. A non-empty val is appended to the message with no separator.
     */
    public void showMembershipNotification(String notifTitle, String notifMessage, int membershipUpdType, String val, Bitmap roundBitmap){
        Notification notification;

        SharedPreferences prefs = getSharedPreferences(prefs_name, 0);
        num_membership_notifications = prefs.getInt("membership_notifs_num", 0);
        //--------set up notif to be sent----------

        intent = new Intent(this, NotificationSwitch.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        extras = new Bundle();
        extras.putString("noti_from", "membership_"+membershipUpdType);
        extras.putString("action", "single");
        extras.putInt("notification_id", membershipNotifId);
        intent.putExtras(extras);
        int pendingIntentFlags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is available only in API 23 and higher versions
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }else{
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, pendingIntentFlags);

        if(val != null && !val.isEmpty()){
            notifMessage = notifMessage+val;
        }
        if (roundBitmap != null){
            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
            pictureStyle.setBigContentTitle(notifTitle);
            pictureStyle.setSummaryText(notifMessage);
            pictureStyle.bigPicture(roundBitmap);
            //-----------call to apply everything to NotificationBuilder and then Notify---------
            notification = buildBigPictureNotification(notifTitle, notifMessage, pictureStyle, notif_group_key);
        }else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(notifTitle);
            inboxStyle.addLine(notifMessage);
            notification = buildTextNotification(notifTitle, notifMessage, inboxStyle, notif_group_key);

        }
        NotificationManagerCompat.from(this).notify(membershipNotifId, notification);
    }

    /**
     * Called when message is received.
     *
     * @param message Remote message that has been received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The fields set from here to the dispatch are shared state that every handler and builder
        // reads, so they are assigned before "to" is examined.
        utils = new Utils();
        String from = message.getFrom();
        Map data = message.getData();

        String to = (String)data.get("to");

        // The cast requires this mipmap to decode as a BitmapDrawable. The resulting bitmap is the
        // large icon of every notification.
        notificationDrawable = this.getResources().getDrawable(R.mipmap.alnovel_notification);
        notificationBitmap = ((BitmapDrawable)notificationDrawable).getBitmap();
        prefs = getSharedPreferences(prefs_name, 0);

        app = (App) getApplication();
        if(app != null) {
            notif_group_key = app.transactionsChannelId;
            notif_group_key_alt = app.offersChannelId;
        }
        // One instance serves every message this service receives, as later callbacks use it.
        if (realm == null || realm.isClosed())
            realm = Realm.getDefaultInstance();


        Gson gson = new Gson();
        java.lang.reflect.Type type = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
        // Saved contacts are stored as JSON of a string-to-string map. An empty pref leaves
        // contactNames as it was, which is the empty map on first use.
        String json =  prefs.getString("contacts", "");
        if(json == null || (!json.equals(""))) {
            contactNames = (LinkedHashMap) gson.fromJson(json, type);
        }

            Activity currentActivity =  ((App)getApplication()).currentActivity;
            // Only messages with a "to" key are handled. A title and text without "to" post
            // nothing.
            if (to != null){
                if(to.equals("log_out")) {
                    forceLogout();
                }else if(to.equals("push")){
                    String text = (String) data.get("text");
                    String imageUrl = (String) data.get("image_url");
                    // The stored push count is incremented before broadcasting, so it grows even
                    // when no receiver is registered.
                    int total_notifs = prefs.getInt("total_notifs", 0);
                    prefs.edit().putInt("total_notifs", total_notifs + 1).apply();
                    broadcastNotification(text, imageUrl);
                }else if(to.equals("notifications")){
                    String total = (String) data.get("total");
                    String text = (String) data.get("message");
                    // The server's total replaces the stored count. A missing or non-numeric total
                    // makes Integer.parseInt throw.
                    prefs.edit().putInt("notifications_notifications", Integer.parseInt(total)).apply();
                }else if(to.equals("change_dob")){
                    String new_dob = (String) data.get("new_dob");

                    saveDob(new_dob);

                }
                else if(to.equals("update_app")){
                    String title = (String) data.get("update_title");
                    String updateMessage = (String) data.get("update_desc");
                    String newMinSupportedVersion = (String) data.get("update_vers");

                    app = ((App) getApplication());

                    String version = new Utils().getAppVersion(getApplicationContext());
                    // The prompt appears only when the running version is below update_vers. A
                    // missing or empty update_vers also shows it, because isVersionAtLeast returns
                    // false on empty input.
                    if(!isVersionAtLeast(newMinSupportedVersion,version)) {

                        if (data.containsKey("imgurl")) {
                            //show news letter type image message
                            showBannerNotification(4, data);
                        } else {
                            if (title != null && !title.isEmpty() && updateMessage != null && !updateMessage.isEmpty()) {
                                showUpdateNotification(title, updateMessage, null);
                            } else {
                                showUpdateNotification("App Update", "A new update is available. Please update your app to the latest version.", null);
                            }
                        }
                    }


                }
                else if(to.equals("membership_update")){
                    String memVal = (String) data.get("memval");
                    // Membership updates are acted on only when memval is non-empty.
                    if(memVal != null && !memVal.isEmpty()) {
                        boolean isLifetimePlan = false;

                        if(data.get("googlebillingtokenobj") != null){
                            String googleBillingTokenObjStr = (String) data.get("googlebillingtokenobj");
                            java.lang.reflect.Type googleBillingTokenDetlsType = new TypeToken<Login.googleBillingTokenDetls>() {}.getType();
                            Login.googleBillingTokenDetls obj = (Login.googleBillingTokenDetls) new Gson().fromJson( googleBillingTokenObjStr, googleBillingTokenDetlsType);

                            utils.saveBillingTokenDetls(prefs, obj);
                            if(obj != null){
                                int isLifetime = obj.getIsLifetimePlan();
                                // A lifetime flag of 1 sets isLifetimePlan. With no token object,
                                // or a null parse result, it stays false.
                                if( isLifetime ==  1){
                                    isLifetimePlan = true;
                                }else{
                                    isLifetimePlan =  false;
                                }
                            }
                        }

                        // The previous memVal is read before it is overwritten. A non-empty old
                        // value marks a renewal (banner type 7 or the highlighted end date), and
                        // an empty one marks a first purchase (type 5).
                        String oldMemVal = prefs.getString("memVal", "");
                        prefs.edit().putString("memVal", memVal).apply();

                        // Status is computed after the new memVal is stored. 1 leads to the
                        // purchase notices, -1 to the expiry notice, and any other value posts
                        // nothing.
                        int memStatus = utils.getMembershipStatus(app);
                        if(memStatus == 1){

                            if(data.containsKey("imgurl")) {
                                //show news letter type image message
                                if(oldMemVal != null && !oldMemVal.isEmpty()){
                                    showBannerNotification(7, data);
                                }else{
                                    showBannerNotification(5, data);
                                }
                            }else{
                                if((oldMemVal != null) && (!oldMemVal.isEmpty()) && (app != null) &&(app.prefs != null)&&(utils != null)){
                                    String memVal2 = app.prefs.getString("memVal", "");
                                    String val = utils.getMembershipEndDate(app.prefs);
                                    // Offset 31 is the length of "Your Membership is Active till
                                    // ", so only the end date is highlighted.
                                    utils.showHighlightedMessage("Your Membership is Active till "+ val, 31, 31 + val.length()
                                            , getResources().getColor(R.color.colorPrimaryText)
                                            , Typeface.defaultFromStyle(Typeface.NORMAL)
                                            ,  1);
                                }

                                if(isLifetimePlan){
                                    showMembershipNotification("Purchase Successful", "You can Start Tracking Expenses", 1, "", null);
                                }else{
                                    showMembershipNotification("Purchase Successful", "You can Start Tracking Expenses", 1, "", null);
                                }

                            }
                        }else if(memStatus == -1){
                            if(data.containsKey("imgurl")) {
                                //show news letter type image message
                                showBannerNotification(6, data);
                            }else {
                                showMembershipNotification("Membership Expired", "Renew Membership to continue Tracking Expenses.", -1, "", null);
                            }
                        }

                        // Purchases are queried again and the raw message is broadcast locally
                        // only while an activity is in the foreground.
                        if(((App)getApplication()).currentActivity != null) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                }
                            });
                            ((App)getApplication()).queryPurchases();
                            broadcastTransaction(data);
                        }
                    }

                }else if(to.equals("upd_expense_userobj")) {
                        if(data.get("userobj")!= null){
                        String userobj = (String) data.get("userobj");

                        // The user arrives as a JSON string inside the data map. It is stored
                        // first and then mirrored into the cache.
                        UserObj userobj2 = (UserObj) new Gson().fromJson( userobj,  new TypeToken<UserObj>(){}.getType());
                        saveUser(realm, userobj2);
                        updateUserCache(userobj2);
                    }

                }else if(to.equals("upd_expense_settle")){

                    // This parse has no fallback, unlike the one in the handlers, so a missing or
                    // non-numeric updtype throws here.
                    int updType = Integer.parseInt((String) data.get("updtype"));

                    String str = (String)data.get("expensesettleobj");
                    GetExpensesSettl.Expenses_settl expense = (GetExpensesSettl.Expenses_settl) new Gson().fromJson(str, new TypeToken<GetExpensesSettl.Expenses_settl>(){}.getType());
                    // The acting user is saved before the notification is built, so
                    // resolveContactInfo can find the name in Realm and skip the network lookup.
                    if(data.get("userobj") != null){
                        String userobj = (String) data.get("userobj");

                        UserObj userobj2 = (UserObj) new Gson().fromJson( userobj,  new TypeToken<UserObj>(){}.getType());
                        saveUser(realm, userobj2);
                        updateUserCache(userobj2);
                    }

                    boolean isExpensesFetched = prefs.getBoolean("expensesFriends_fetched", false);
                    // The expense is written to Realm only when the expensesFriends_fetched pref
                    // is true. The notification is posted either way.
                    if(isExpensesFetched == true){
                        saveExpenseSettle(realm, expense);
                    }
                    // Type 0 is an expense entry, and every other type is handled as a settlement.
                    if(expense.getType() == 0){
                        handleExpenseNotification(expense, data);
                    }else{
                        handleSettlementNotification(expense, data);
                    }


                }else if (data.containsKey("title") && data.containsKey("text")){
                    int total_general_notif_num = prefs.getInt("total_general_notif_num", 0);
                    // The general-notification counter is incremented before posting. A title of
                    // exactly "Image" switches to the banner path, using imgurl or the default
                    // image.
                    prefs.edit().putInt("total_general_notif_num", total_general_notif_num + 1).apply();
                    String str = (String) data.get("title");
                    if(str.equals("Image")){
                        showBannerNotification(1, data);
                    }else {
                        showGeneralNotification(data, (String) data.get("title"), (String) data.get("text"), null);
                    }
                }
            }
    }

    @Override
    public void onNewToken(String registrationId) {
        super.onNewToken(registrationId);


        String str = registrationId;

        prefs = getSharedPreferences(prefs_name, 0);
        String reg_id_str = prefs.getString("reg_id", "");
        if(reg_id_str.isEmpty()){
            prefs.edit().putString("reg_id", str).apply();
            prefs.edit().putBoolean("app_registered", false).apply();
            try {
                RetrofitApisClass retrofitApisClass = new RetrofitApisClass();
                retrofitApisClass.registerRegIds(getApplicationContext(), str);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException e) {
                e.printStackTrace();
            }
        }else{
            // Read before the put below, so this is the previous token.
            String old_reg_id = prefs.getString("reg_id","");
            prefs.edit().putString("reg_id", str).apply();
            prefs.edit().putBoolean("app_registered", false).apply();
            try {
                RetrofitApisClass retrofitApisClass = new RetrofitApisClass();
                retrofitApisClass.updateRegIds(getApplicationContext(), old_reg_id, str);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Writes through the prefs field, which onMessageReceived assigns before dispatching
     * change_dob.
     */
    public void saveDob(String new_dob){
        prefs.edit().putString("dob", new_dob).apply();

    }

    /**
     * Requests the name for a single user id and returns at once. FriendNamesCallback later posts
     * the entry or settlement notification with the fetched name or, failing that, the id. That
     * notification uses the pendingIntent field as it stands when the reply arrives.
     */
    public void fetchFriendNamesAndNotify(String id, boolean entryMode, int updType,GetExpensesSettl.Expenses_settl expense, BigDecimal total_amount, String desc) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        ArrayList<String> list = new ArrayList<>();
        list.add(id);

        ApiClient.createApi(getApplicationContext(), "").post_Get_Friends_Names(list)
                .enqueue(new FriendNamesCallback(this, entryMode, updType, total_amount, desc, expense, id));

    }

    /**
     * Sends the whole message map as JSON under "trans" through LocalBroadcastManager, so only
     * receivers inside this app get it.
     */
    public void broadcastTransaction(Map data){
        Intent localintent = new Intent("inform_trans_happen");
        localintent.putExtra("trans",new Gson().toJson(data));
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(localintent);
    }

    /**
     * Result of a name lookup. status is 1 by default and -1 when no local source gave a name, and
     * name can be null.
     */
    public class ContactInfo{

        String name;
        int status;

        public ContactInfo() {
            this.status = 1;

        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    /**
     * Builds a big-picture notification on channel_id. The tap action and large icon come from the
     * pendingIntent and notificationBitmap fields, so the caller sets pendingIntent first.
     */
    Notification buildBigPictureNotification(String title, String message, NotificationCompat.BigPictureStyle pictureStyle, String channel_id){
        return new NotificationCompat.Builder(MyFcmListenerService.this,channel_id)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.alnovel_notification_grey)
                .setLargeIcon(notificationBitmap)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setChannelId(channel_id)
                .setCategory("msg")
                .setColor(getResources().getColor(R.color.yellow_medium))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setStyle(pictureStyle)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Inbox-style counterpart of buildBigPictureNotification, with the same dependence on the
     * pendingIntent and notificationBitmap fields.
     */
    Notification buildTextNotification(String title, String message, NotificationCompat.InboxStyle inboxStyle, String channel_id){
        return new NotificationCompat.Builder(MyFcmListenerService.this,channel_id)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.alnovel_notification_grey)
                .setLargeIcon(notificationBitmap)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setChannelId(channel_id)
                .setCategory("msg")
                .setColor(getResources().getColor(R.color.yellow_medium))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setStyle(inboxStyle)
                .setAutoCancel(true)
                .build();
    }
}
