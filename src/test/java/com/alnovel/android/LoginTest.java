/*
 * Tests for log-in and account flows: the log-in screen and its errors, the country picker,
 * password reset and change, the e-mail OTP sheet, log out, session expiry and push ids. Most
 * start from loginScreen or AppHarness's logIn, type into views, tap them and wait for texts or
 * screens. Results are then checked in prefs, customPrefs, Realm and the backend's records, which
 * the tests read through lastOtp, signedIn and regId. tryLogIn waits for a message matched as a
 * regular expression. resetPasswordElsewhere uses the raw API to end the app's session, which sets
 * up the expiry tests.
 */
package com.alnovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.ExpenseDataModel.UserObj;
import com.alnovel.android.Fragment.VerificationBottomSheetFragment;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

import java.time.Duration;
import java.util.List;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Log in, the country picker, password reset and change, the e-mail OTP sheet, log out, session expiry, push ids. */
public class LoginTest extends AppHarness {

    /**
     * The six OTP fields in order; field i gets the code's character i.
     */
    private static final int[] OTP_BOXES = {R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.et6};

    /** The log-in screen once App has the location's dial code, as after the onboarding. */
    private LoginActivity loginScreen() {
        // The log-in screen shows this dial code, so launching before it is known would leave the
        // country code unset.
        waitFor("the location's dial code", () -> !app().prefs.getString("locationDialCode", "").isEmpty());
        return (LoginActivity) launch(new Intent(app(), LoginActivity.class));
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static void type(Activity screen, int id, String text) {
        type(screen.getWindow().getDecorView(), id, text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The window of the sheet the activity shows under the tag. */
    private static View sheet(FragmentActivity screen, String tag) {
        // Looks the sheet up by tag in the activity's own fragment manager and returns its
        // dialog's window.
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    private void logInOn(LoginActivity login, String number, String password) {
        type(login, R.id.mobilenumber, number);
        type(login, R.id.password, password);
        login.findViewById(R.id.proceed_button).performClick();
    }

    /** Taps LOGIN and waits for the server's answer on the screen. */
    private void tryLogIn(LoginActivity login, String number, String password, String shown) {
        logInOn(login, number, password);
        // The wait needs the button visible again, which means the request has ended, and a
        // visible text matching shown as a regular expression. Callers therefore escape regex
        // metacharacters, as in "\\d\\d:\\d\\d [AP]M".
        waitFor("\"" + shown + "\"", () -> login.findViewById(R.id.proceed_button).isShown()
                && visibleTexts().stream().anyMatch(t -> t.matches(shown)));
    }

    /** Taps the row that shows the text, as a finger on it would. */
    private static boolean clickText(View view, String text) {
        // For a shown TextView with exactly this text, climbs the parents to the first view with
        // click listeners and returns that click's result.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        }
        // Otherwise searches the children depth first; the first match wins, and false means
        // nothing was clicked.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The password is reset on another device: the server ends every session of the account. */
    private void resetPasswordElsewhere(String mobile, String password) throws Exception {
        // The token is taken out of prefs around these calls and put back afterwards, so the app
        // keeps its old token, which the reset has ended.
        String token = app().prefs.getString("token", "");
        app().prefs.edit().remove("token").commit();
        RetrofitInterface api = ApiClient.createApi(app(), "");
        assertEquals(1, (int) api.post_Forgot_Password(mobile).execute().body().getSuccess());
        // The reset uses the OTP the backend last issued for the number.
        assertEquals(1, (int) api.post_Forgot_Change_Password(password, mobile, backend.lastOtp(mobile)).execute().body().getSuccess());
        app().prefs.edit().putString("token", token).commit();
    }

    /** The session-expired dialog BaseActivity shows. */
    private Dialog sessionExpiredDialog() {
        // The dialog counts as the expiry dialog only once it shows its exit button.
        waitFor("the session-expired dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.exit) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You've been logged out!", ((TextView) dialog.findViewById(R.id.title2)).getText().toString());
        return dialog;
    }

    @Test
    public void logsInWithNumberAndPasswordAndKeepsTheSession() {
        signUp("+91-9876521001", "secret1");
        LoginActivity login = loginScreen();
        // The field starts with the location's dial code.
        assertEquals("+91", text(login, R.id.countryCode));
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.show).performClick();
        // Show reveals the password and relabels itself HIDE; a second tap masks it again.
        assertEquals("HIDE", text(login, R.id.show));
        assertFalse(login.passwordEdit.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.show).performClick();
        assertTrue(login.passwordEdit.getTransformationMethod() instanceof PasswordTransformationMethod);

        // Only the local part is typed; the dial code field gives +91.
        logInOn(login, "9876521001", "secret1");
        waitForScreen(ExpenseMainActivity.class);
        assertTrue(app().prefs.getBoolean("login", false));
        assertTrue(backend.signedIn(app().prefs.getString("token", "")));
        assertEquals(app().prefs.getString("mappedUserId", null), app().prefs.getString("user_id", null));
        assertEquals("Test User", app().prefs.getString("user_name", null));
        assertEquals(2, app().prefs.getInt("social_login", 0));
        assertEquals("[]", app().prefs.getString("googleBillingTokens", null));
        assertEquals("+91-9876521001", app().customPrefs.getString("mobile_no", ""));
    }

    @Test
    public void theLoginScreenShowsWhyALoginFailsAndLeadsToSignUp() {
        signUp("+91-9876521002", "secret1");
        LoginActivity login = loginScreen();
        logInOn(login, "987652100", "secret1");
        waitFor("the short number", () -> visibleTexts().contains("Enter a valid mobile number"));
        logInOn(login, "9876521002", "abc");
        waitFor("the too-short password", () -> visibleTexts().contains("Minimum 4 characters required"));
        tryLogIn(login, "9876521092", "secret1", "Number not registered. Please Signup.");
        // Four wrong passwords each give "Wrong Password"; the fifth is checked separately.
        for (int i = 1; i < 5; i++) {
            tryLogIn(login, "9876521002", "wrong" + i, "Wrong Password");
        }
        // The fifth wrong password locks the account; the app shows when to retry (a time of day).
        tryLogIn(login, "9876521002", "wrong5", "No. of attempts exceeded. Please retry after \\d\\d:\\d\\d [AP]M");
        // While the account is locked even the right password is refused.
        tryLogIn(login, "9876521002", "secret1", "No. of attempts exceeded. .*");

        login.findViewById(R.id.register).performClick();
        waitForScreen(MobileVerificationActivity.class);
    }

    @Test
    public void aNotificationTappedWhileLoggedOutOpensItsScreenAfterTheLogIn() {
        signUp("+91-9876521003", "secret1");
        launchApp();
        StartingActivity onboarding = waitForScreen(StartingActivity.class);
        // Page 2 of the onboarding holds the log-in button.
        onboarding.viewPager.setCurrentItem(2);
        onboarding.findViewById(R.id.login).performClick();
        waitForScreen(LoginActivity.class);
        closeScreens();

        // The extras MyFcmListenerService puts on a general notification's tap.
        launch(new Intent(app(), NotificationSwitch.class).putExtra("noti_from", "general_notif").putExtra("action", "single")
                .putExtra("clickact", "AboutUsActivity").putExtra("notification_id", 7));
        // The user isn't logged in, so the notification's tap leads to log-in first.
        LoginActivity login = waitForScreen(LoginActivity.class);
        type(login, R.id.mobilenumber, "9876521003");
        type(login, R.id.password, "secret1");
        // The keyboard's done action submits, like tapping LOGIN.
        login.passwordEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // After the log-in the notification's clickact screen opens.
        waitForScreen(AboutUsActivity.class);
        assertTrue(app().prefs.getBoolean("login", false));
    }

    @Test
    public void theCountryPickerListsSearchesAndSetsTheDialCode() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.countryCodeCont).performClick();
        waitFor("the countries", () -> visibleTexts().containsAll(List.of("Afghanistan", "AF", "Albania", "AL")));
        // The fetched list is saved with version 1, 245 countries in Realm.
        waitFor("the list saved", () -> app().prefs.getInt("countryCodesListDataVers", 0) == 1);
        assertEquals(245, Realm.getDefaultInstance().where(Country.class).count());

        login.findViewById(R.id.searchIcon).performClick();
        // The search matches by name, then by dial code "+44" (four countries), then by code "GB",
        // which leaves only United Kingdom.
        type(login, R.id.enter_country_code, "united");
        waitFor("the matches", () -> visibleTexts().containsAll(List.of("United Arab Emirates", "United Kingdom", "United States")));
        assertFalse(visibleTexts().contains("Afghanistan"));
        type(login, R.id.enter_country_code, "+44");
        waitFor("the +44 countries", () -> visibleTexts().containsAll(List.of("Guernsey", "Isle of Man", "Jersey", "United Kingdom")));
        type(login, R.id.enter_country_code, "GB");
        waitFor("the code's country", () -> !visibleTexts().contains("Jersey"));
        assertTrue(clickText(login.findViewById(R.id.searchrecyclerview), "United Kingdom"));
        settle();
        assertEquals("+44", text(login, R.id.countryCode));
        assertFalse(visibleTexts().contains("Select country"));
        // The log-in now goes out with +44; that number has no account.
        tryLogIn(login, "7700900123", "secret1", "Number not registered. Please Signup.");

        // Later pickers read the saved list, by name, from Realm.
        closeScreens();
        login = loginScreen();
        login.findViewById(R.id.countryCodeCont).performClick();
        waitFor("the countries by name", () -> visibleTexts().containsAll(List.of("Afghanistan", "Albania", "Algeria")));
        List<String> shown = visibleTexts();
        // The second picker is read from Realm in name order, as the index checks show.
        assertTrue(shown.indexOf("Afghanistan") < shown.indexOf("Albania") && shown.indexOf("Albania") < shown.indexOf("Algeria"));
        assertEquals(245, Realm.getDefaultInstance().where(Country.class).count());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSmsOtp() {
        signUp("+91-9876521005", "secret1");
        LoginActivity login = loginScreen();
        type(login, R.id.mobilenumber, "9876521005");
        login.findViewById(R.id.forgotpassword).performClick();
        waitFor("the sheet", () -> visibleTexts().containsAll(List.of("Forgot Password?", "+91", "9876521005")));
        View sheet = sheet(login, "forgotpasswordbottomsheetfragment");
        type(sheet, R.id.mobilenumber, "9876521095");
        sheet.findViewById(R.id.verify).performClick();
        // An unregistered number is refused on the sheet with the app's number_not_registered
        // string.
        waitFor("the unknown number", () -> visibleTexts().contains(app().getString(R.string.number_not_registered)));
        type(sheet, R.id.mobilenumber, "9876521005");
        sheet.findViewById(R.id.verify).performClick();
        waitFor("the OTP screen", () -> visibleTexts().contains("Enter OTP sent to +91-9876521005"));
        String first = backend.lastOtp("+91-9876521005");

        // Each digit typed differs from the real one ("1" where the OTP has '0', else "0"), so the
        // code is surely wrong: OTP 305921 is typed as 010000.
        for (int i = 0; i < 6; i++) {
            type(sheet, OTP_BOXES[i], first.charAt(i) == '0' ? "1" : "0");
        }
        // Three characters fail the length check before the OTP is checked.
        type(sheet, R.id.newpassword, "new");
        sheet.findViewById(R.id.verify).performClick();
        waitFor("the too-short password", () -> visibleTexts().contains("Minimum 4 characters required"));
        type(sheet, R.id.newpassword, "newpass1");
        sheet.findViewById(R.id.verify).performClick();
        waitFor("the wrong OTP", () -> visibleTexts().contains("Incorrect OTP"));

        // Resend is offered when the 30 s countdown ends; SMS Retriever then hands the new SMS to the sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("resend", () -> visibleTexts().contains("Resend OTP"));
        sheet.findViewById(R.id.resend_otp).performClick();
        waitFor("a new OTP", () -> !first.equals(backend.lastOtp("+91-9876521005")));
        String otp = backend.lastOtp("+91-9876521005");
        // As Play services sends it: only to receivers it may reach with its permission.
        shadowOf(app()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // The sheet takes the code out of the SMS text and fills the six fields.
        app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your OTP is " + otp + "\nFA+9qCX9VSu"));
        // et6 holds the last digit, so endsWith shows the fields are filled.
        waitFor("the OTP filled in", () -> otp.endsWith(((TextView) sheet.findViewById(R.id.et6)).getText().toString()));
        sheet.findViewById(R.id.verify).performClick();
        waitFor("the success sheet", () -> visibleTexts().containsAll(List.of("Password Reset Successfully", "LOGIN")));

        sheet.findViewById(R.id.proceed_button).performClick();
        waitFor("the sheet closed", () -> !visibleTexts().contains("Password Reset Successfully"));
        assertEquals("+91", text(login, R.id.countryCode));
        // After the reset the log-in screen keeps the dial code and number, so only the new
        // password is typed.
        assertEquals("9876521005", text(login, R.id.mobilenumber));
        type(login, R.id.password, "newpass1");
        login.findViewById(R.id.proceed_button).performClick();
        waitForScreen(ExpenseMainActivity.class);
    }

    @Test
    public void theProfileChangesThePassword() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ExpenseMainActivity main = logIn("+91-9876521006", "secret1");
        main.findViewById(R.id.profile).performClick();
        settle();
        main.findViewById(R.id.passwordlayout).performClick();
        settle();
        // The change-password sheet is registered under the tag "loading".
        View sheet = sheet(main, "loading");
        type(sheet, R.id.oldpassword, "wrong1");
        type(sheet, R.id.newpassword, "newpass2");
        sheet.findViewById(R.id.verify).performClick();
        waitFor("the wrong password", () -> visibleTexts().contains("Incorrect Current Password"));
        settle();
        type(sheet, R.id.oldpassword, "secret1");
        type(sheet, R.id.newpassword, "abc");
        sheet.findViewById(R.id.verify).performClick();
        waitFor("the too-short password", () -> visibleTexts().contains("Minimum 4 characters required"));
        settle();
        type(sheet, R.id.newpassword, "newpass2");
        sheet.findViewById(R.id.verify).performClick();
        waitFor("the change", () -> visibleTexts().containsAll(List.of("Password Changed Successfully", "OKAY")));

        // The server takes the new password from now on, and this app stays logged in.
        RetrofitInterface api = ApiClient.createApi(app(), "");
        // The server reports -1 for the old password and 1 for the new one.
        assertEquals(-1, (int) api.post_Login("+91-9876521006", "secret1", "", "", "", "", "").execute().body().getSuccess());
        assertEquals(1, (int) api.post_Login("+91-9876521006", "newpass2", "", "", "", "", "").execute().body().getSuccess());
        // The change keeps this app's own session valid.
        assertTrue(backend.signedIn(app().prefs.getString("token", "")));
        settle();
        sheet.findViewById(R.id.proceed_button).performClick();
        waitFor("the sheet closed", () -> !visibleTexts().contains("Password Changed Successfully"));
    }

    @Test
    public void theEmailOtpSheetSendsAndResendsTheCode() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RetrofitInterface api = ApiClient.createApi(app(), "");
        api.post_Mob_Ver("+91-9876521007").execute();
        String verified = api.post_Mob_Ver_Otp("+91-9876521007", backend.lastOtp("+91-9876521007")).execute().body().getMobVerToken();
        // The account is created through the API so that it has an e-mail on file.
        api.post_User_Signup("", "+91-9876521007", "mail7@example.com", "Mail User", "secret1", 0, 0, 0, verified, "", "", "", "", "", "").execute();
        ExpenseMainActivity main = logIn("+91-9876521007", "secret1");

        // Nothing in the app opens this sheet; it is opened here as a caller would, with the e-mail on file.
        VerificationBottomSheetFragment verification = new VerificationBottomSheetFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("email", app().prefs.getString("email_id", ""));
        verification.setArguments(args);
        verification.show(main.getSupportFragmentManager(), "verification");
        waitFor("the sheet", () -> visibleTexts().contains("In order to verify your email address we will send an OTP to mail7@example.com"));
        View sheet = verification.getDialog().getWindow().getDecorView();
        sheet.findViewById(R.id.proceed).performClick();
        waitFor("the OTP screen", () -> visibleTexts().containsAll(List.of("OTP is sent to your Email Address:", "mail7@example.com")));
        // The backend keys e-mail OTPs by address; the wait ends when the first one is sent.
        waitFor("the e-mail sent", () -> backend.lastOtp("mail7@example.com") != null);
        String first = backend.lastOtp("mail7@example.com");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("resend", () -> visibleTexts().contains("Resend OTP"));
        sheet.findViewById(R.id.resend_otp).performClick();
        waitFor("a new OTP", () -> !first.equals(backend.lastOtp("mail7@example.com")));
    }

    @Test
    public void logOutFromTheProfileEndsTheSessionAndClearsTheApp() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ExpenseMainActivity main = logIn("+91-9876521008", "secret1");
        String token = app().prefs.getString("token", "");
        // A friend is put into Realm so the test can check that log out empties it.
        Realm.getDefaultInstance().executeTransaction(r -> {
            UserObj friend = new UserObj();
            friend.setUser_id("+91-9000021008");
            r.insert(friend);
        });
        main.findViewById(R.id.profile).performClick();
        settle();
        main.findViewById(R.id.logoutlayout).performClick();
        settle();
        // The confirm sheet belongs to the profile fragment's child fragment manager.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("profileFragment")
                .getChildFragmentManager().findFragmentByTag("baseBottomsheetDialogFragment");
        sheet.getDialog().findViewById(R.id.proceed_button).performClick();
        // The phone turns while the request runs: the reply comes to the sheet of the old screen.
        main.recreate();
        waitForScreen(LoginActivity.class);

        // The token is ended on the server and cleared from prefs, the mobile number is gone and
        // Realm has no friends.
        assertFalse(backend.signedIn(token));
        assertFalse(app().prefs.getBoolean("login", true));
        assertFalse(app().prefs.contains("token"));
        assertEquals("", app().customPrefs.getString("mobile_no", ""));
        assertEquals(0, Realm.getDefaultInstance().where(UserObj.class).count());
    }

    @Test
    public void anExpiredSessionLogsOutWithADialogToLogInAgainOrExit() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ExpenseMainActivity main = logIn("+91-9876521009", "secret1");
        resetPasswordElsewhere("+91-9876521009", "secret2");
        // The next request of a screen is refused: HTTP 401.
        main.findViewById(R.id.pers_expense_layout).performClick();
        Dialog dialog = sessionExpiredDialog();
        // By the time the dialog shows, the login flag and the token are already cleared.
        assertFalse(app().prefs.getBoolean("login", true));
        assertFalse(app().prefs.contains("token"));
        dialog.findViewById(R.id.login).performClick();
        logInOn(waitForScreen(LoginActivity.class), "9876521009", "secret2");

        main = waitForScreen(ExpenseMainActivity.class);
        // The second expiry takes the exit path, which closes every screen.
        resetPasswordElsewhere("+91-9876521009", "secret3");
        main.findViewById(R.id.pers_expense_layout).performClick();
        sessionExpiredDialog().findViewById(R.id.exit).performClick();
        waitFor("the app closed", () -> current() == null);
    }

    @Test
    public void thePushTokenIsRegisteredAndReplacedOnTheServer() {
        // The backend stores push ids by this device id.
        String device = Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
        MyFcmListenerService messaging = Robolectric.buildService(MyFcmListenerService.class).create().get();
        messaging.onNewToken("token-a");
        // A value of 3 means the token reached the server.
        waitFor("the token registered", () -> app().prefs.getInt("sentTokenToServer", 0) == 3);
        assertEquals("token-a", backend.regId(device));
        messaging.onNewToken("token-b");
        waitFor("the token replaced", () -> "token-b".equals(backend.regId(device)));
        settle();
        // A replacement that is accepted leaves the value at 3.
        assertEquals(3, app().prefs.getInt("sentTokenToServer", 0));

        // A replacement for an id the server no longer holds is refused; the old id is kept for a retry.
        app().prefs.edit().putString("reg_id", "token-x").commit();
        messaging.onNewToken("token-c");
        // On the refusal the value drops to 2 and old_reg_id keeps token-x for a retry.
        waitFor("the refusal", () -> app().prefs.getInt("sentTokenToServer", 0) == 2);
        assertEquals("token-x", app().prefs.getString("old_reg_id", ""));
        assertNotEquals("token-c", backend.regId(device));
    }
}
