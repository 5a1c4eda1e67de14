/*
 * Drives the profile screen and the screens it opens in the running app under Robolectric. Each
 * test builds its state through the harness (a sign-up through the API, a log-in or a launched
 * activity), taps views as a user would, then checks what became visible, the prefs the app wrote
 * and the intents it sent to other apps. The tap helper waits a second before each click because
 * the screens ignore quicker taps, and the other helpers register apps with the package manager so
 * that share and mail intents resolve.
 */
package com.alnovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Fragment.ChangePasswordFragment;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** The profile screen and what it opens: invite, about us, get help, and their sheets. */
public class ProfileTest extends AppHarness {

    @Test
    public void profileShowsTheAccountAndEachRowOpensItsScreen() throws Exception {
        String mobile = "+91-9876516011";
        RetrofitInterface api = ApiClient.createApi(app(), "");
        // Requests an OTP; the backend keeps it, and the next line reads it back to verify the
        // number and get the token the sign-up needs.
        api.post_Mob_Ver(mobile).execute();
        String token = api.post_Mob_Ver_Otp(mobile, backend.lastOtp(mobile)).execute().body().getMobVerToken();
        // Signs the account up with the name, email and password that the profile must later show
        // and the log-in uses.
        api.post_User_Signup("", mobile, "asha@mail.example", "asha", "secret1", 0, 0, 0, token, "", "", "", "", "", "").execute();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ExpenseMainActivity main = logIn(mobile, "secret1");
        main.findViewById(R.id.profile).performClick();
        // The name was signed up in lower case and must show capitalised, beside the number and
        // email.
        waitFor("the profile", () -> visibleTexts().containsAll(List.of("Asha", mobile, "asha@mail.example")));
        View profile = main.getSupportFragmentManager().findFragmentByTag("profileFragment").requireView();
        // For this newly signed-up account the row to buy a membership is shown.
        assertTrue(profile.findViewById(R.id.buy_memship_layout).isShown());

        tap(profile.findViewById(R.id.aboutlayout));
        // Going back returns to the profile, which the next tap needs since tap asserts its view
        // is shown.
        waitForScreen(AboutUsActivity.class).onBackPressed();
        tap(profile.findViewById(R.id.contactuslayout));
        // Get help learns through its "from" extra that the profile opened it.
        assertEquals("profile", waitForScreen(GetHelpActivity.class).getIntent().getStringExtra("from"));
        current().onBackPressed();
        tap(profile.findViewById(R.id.ratelayout));
        // The rate row sends a market link for the app's own package out to another app, so the
        // latest recorded intent is checked.
        assertEquals("market://details?id=com.alnovel.android", otherIntents.get(otherIntents.size() - 1).getDataString());

        tap(profile.findViewById(R.id.passwordlayout));
        // The change-password dialog is registered under the tag "loading", so it is looked up by
        // that tag.
        DialogFragment password = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("loading");
        assertTrue(password instanceof ChangePasswordFragment && password.getDialog().isShowing());
        // Back on the dialog dismisses it so the profile rows can be tapped again.
        password.getDialog().onBackPressed();
        tap(profile.findViewById(R.id.logoutlayout));
        // The log-out sheet lives in the profile fragment's child fragment manager, so the
        // activity's manager would not find it.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("profileFragment")
                .getChildFragmentManager().findFragmentByTag("baseBottomsheetDialogFragment");
        waitFor("the log-out sheet", () -> sheet.getDialog().<TextView>findViewById(R.id.title).isShown());
        assertEquals("Log out of the app?", sheet.getDialog().<TextView>findViewById(R.id.title).getText().toString());
        // Confirming ends the session: the log-in screen opens and the login pref turns false.
        sheet.getDialog().findViewById(R.id.proceed_button).performClick();
        waitForScreen(LoginActivity.class);
        assertFalse(app().prefs.getBoolean("login", false));
    }

    @Test
    public void inviteSharesAReferralLinkThatBringsItsCodeToTheAppItOpens() {
        // The log-in leaves the account's referral code in prefs, and both the share text and the
        // link must carry it.
        logIn("+91-9876516012", "secret1");
        String code = app().prefs.getString("refCode", "");
        // With one share app installed the grid holds two tiles, that app and "See More...".
        installShareApp("com.whatsapp", "WhatsApp");
        InviteActivity invite = (InviteActivity) launch(new Intent(app(), InviteActivity.class));
        waitFor("the program and the apps", () -> visibleTexts().contains("Invite your friends") && invite.topAppsGrid.getChildCount() == 2);
        // The banner, an SVG through Glide, is kept as the image that goes with the share.
        assertTrue(invite.shareImageFile.length() > 0);

        tap(invite.findViewById(R.id.know_more));
        waitFor("the terms sheet", () -> visibleTexts().contains("The code counts when it is entered at sign-up."));
        invite.tncSheet.getDialog().findViewById(R.id.close).performClick();
        waitFor("the sheet closed", () -> !visibleTexts().contains("The code counts when it is entered at sign-up."));

        // Offline the link can't be made: RETRY makes it once the network is back, and the share goes on.
        setOnline(false);
        // Offline the tile's tap can't make the link, so a snackbar offers RETRY; its action is
        // clicked only once the network is back.
        tap(tile(invite, "WhatsApp"));
        waitFor("RETRY", () -> visibleTexts().contains("RETRY"));
        setOnline(true);
        invite.snackbar2.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // This share goes straight to the chosen app's package, without a chooser.
        waitFor("the share to WhatsApp", () -> otherIntents.stream().anyMatch(i -> "com.whatsapp".equals(i.getPackage())));
        String text = otherIntents.get(otherIntents.size() - 1).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Use Code " + code + "\n"));
        // The link is the last line of the share text; expanded to its long form, its link
        // parameter holds the referral URL with the code.
        Uri link = Uri.parse(text.substring(text.lastIndexOf('\n') + 1));
        assertEquals("https://pinebird.example/?referrercode=" + code, HostServices.longLink(link).getQueryParameter("link"));

        tap(tile(invite, "See More..."));
        // "See More..." sends the same share wrapped in a chooser instead.
        waitFor("the chooser", () -> Intent.ACTION_CHOOSER.equals(otherIntents.get(otherIntents.size() - 1).getAction()));
        Intent chooser = otherIntents.get(otherIntents.size() - 1);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        // The saved banner goes with the share as a file-provider content URI.
        assertEquals("content://com.alnovel.android.fileprovider/invite/invite.jpeg", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The friend opens the link: the splash keeps the code for the sign-up.
        closeScreens();
        // Opening the link starts the app as the friend would, and the code must land under
        // referrerCode for a later sign-up.
        launch(HostServices.openLink(app(), link));
        waitFor("the code kept", () -> code.equals(app().prefs.getString("referrerCode", "")));
    }

    @Test
    public void aboutUsShowsTheVersionAndOpensItsLinksAndLicences() {
        AboutUsActivity about = (AboutUsActivity) launch(new Intent(app(), AboutUsActivity.class));
        assertTrue(visibleTexts().contains("v1.0"));
        // The five rows are tapped in this order, and the recorded intents must hold exactly their
        // five links in the same order.
        for (int id : new int[] {R.id.fbiconlayout, R.id.twittericonlayout, R.id.googleiconlayout, R.id.weblink, R.id.legal}) {
            tap(about.findViewById(id));
        }
        assertEquals(List.of("https://www.facebook.com/sampleapp", "twitter://user?screen_name=SampleApp",
                        "https://www.instagram.com/sampleapp/", "https://www.sampleapp.example", "https://www.sampleapp.example/legal"),
                otherIntents.stream().map(Intent::getDataString).collect(Collectors.toList()));
        tap(about.findViewById(R.id.opensource));
        // The licences row shows the open-source list string from the app's own resources.
        waitFor("the licences", () -> visibleTexts().contains(app().getString(R.string.misc_open_source_list)));
    }

    @Test
    public void getHelpWritesToSupportByMail() {
        ComponentName mail = new ComponentName("com.mail.example", "com.mail.example.Compose");
        // A mail app with a SENDTO filter for mailto is registered so the support email intent has
        // somewhere to go.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(mail, mailto);
        GetHelpActivity help = (GetHelpActivity) launch(new Intent(app(), GetHelpActivity.class).putExtra("from", "profile"));
        // Opened from the profile, the screen keeps its raise-query row hidden.
        assertFalse(help.findViewById(R.id.raisequery).isShown());
        tap(help.findViewById(R.id.email_support));
        // The first intent sent wraps the mail intent in EXTRA_INTENT, so the app sends the email
        // through a chooser.
        Intent email = otherIntents.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@helpdesk.example", email.getDataString());
    }

    /** A tap a second after the last one (the screens drop quicker taps), then the app runs on. */
    private void tap(View view) {
        assertTrue(view.isShown());
        // Brings the whole view on screen first, in case it lies out of sight in a scrolling
        // layout.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        waitFor("the tap", () -> true);
    }

    /**
     * Looks the tile up by its app_name label; a missing tile fails the test with the name asked
     * for.
     */
    private static View tile(InviteActivity invite, String name) {
        for (int i = 0; i < invite.topAppsGrid.getChildCount(); i++) {
            if (invite.topAppsGrid.getChildAt(i).<TextView>findViewById(R.id.app_name).getText().toString().equals(name)) {
                return invite.topAppsGrid.getChildAt(i);
            }
        }
        throw new AssertionError("No tile " + name);
    }

    /** An app on the device that takes shared text and images. */
    private void installShareApp(String packageName, String label) {
        // The package gets a label because the invite grid names its tiles by it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName compose = new ComponentName(packageName, packageName + ".Share");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(compose);
        // ACTION_SEND with the DEFAULT category and any MIME type, so it matches both the text and
        // the image shares.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType declares a checked exception; rethrowing it as an error keeps the
            // helper's signature free of it.
            throw new AssertionError(e);
        }
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(compose, send);
    }
}
