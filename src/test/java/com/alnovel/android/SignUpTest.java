/*
 * Drives the phone sign-up flow on Robolectric against the in-memory backend that the harness
 * exposes as `backend`. Each test opens the number screen from the onboarding, sends a number, and
 * reads the code the server issued through `backend.lastOtp`. It then types that code, delivers it
 * as an SMS broadcast, or gets it wrong, and checks the screens, messages and stored preferences
 * that follow. The helpers must run in order: `openSignUp`, then `sendNumber`, then `typeOtp`.
 * Each one waits for the state the next one needs, so a test never races the app's background
 * calls.
 */
package com.alnovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.time.Duration;

import org.junit.Test;

public class SignUpTest extends AppHarness {

    /**
     * The six one-digit fields of the OTP screen, in order: `typeOtp` puts the i-th character of
     * the code into the i-th box.
     */
    private static final int[] OTP_BOXES = {R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.et6};

    /** Opens the number screen as the onboarding's Sign up does, once the location's dial code is known. */
    private MobileVerificationActivity openSignUp() {
        launchApp();
        StartingActivity onboarding = waitForScreen(StartingActivity.class);
        // The number screen shows this dial code, asserted as "+91" in the first test, so the tap
        // waits until the preference is no longer empty.
        waitFor("the location's dial code", () -> !app().prefs.getString("locationDialCode", "").isEmpty());
        // The sign-up button is on the third onboarding page (index 2), so the pager is moved
        // there before the click.
        onboarding.viewPager.setCurrentItem(2);
        onboarding.findViewById(R.id.signup).performClick();
        return waitForScreen(MobileVerificationActivity.class);
    }

    /** Types the number and taps Next; returns once the server has sent the OTP. */
    private void sendNumber(MobileVerificationActivity screen, String number, String mobile) {
        ((TextView) screen.findViewById(R.id.mobilenumber)).setText(number);
        screen.findViewById(R.id.next).performClick();
        // The field takes the bare number, but the server keys its OTP by the full "+cc-number"
        // form. This is why callers pass both forms of the same number.
        waitFor("the OTP sent to " + mobile, () -> backend.lastOtp(mobile) != null);
    }

    /**
     * `otp` needs at least six characters, or `substring` throws. Tapping Next after the boxes are
     * filled is what submits the code.
     */
    private void typeOtp(MobileVerificationActivity screen, String otp) {
        for (int i = 0; i < 6; i++) {
            ((TextView) screen.findViewById(OTP_BOXES[i])).setText(otp.substring(i, i + 1));
        }
        screen.findViewById(R.id.next).performClick();
    }

    @Test
    public void aNewNumberSignsUpWithTheOtpAndLandsOnTheMainScreen() throws Exception {
        MobileVerificationActivity verification = openSignUp();
        assertEquals("+91", ((TextView) verification.findViewById(R.id.countryCode)).getText().toString());
        sendNumber(verification, "9876510001", "+91-9876510001");
        waitFor("the OTP screen", () -> visibleTexts().contains("Enter OTP sent to +91-9876510001"));
        typeOtp(verification, backend.lastOtp("+91-9876510001"));

        NewSignUpActivity signUp = waitForScreen(NewSignUpActivity.class);
        assertTrue(visibleTexts().contains("+91-9876510001"));
        // The form's checks, first field at fault first; the last entry passes them.
        String[][] forms = {{" ", "", "secret1", "Enter your name"}, {"Asha Rao", "asha@", "secret1", "Enter a valid email address"},
                {"Asha Rao", "asha@example.com", "abc", "Minimum 4 characters required"}, {"Asha Rao", "asha@example.com", "secret1", null}};
        // Each row sets all three fields and taps proceed. A row with a message waits for it
        // before the next row is typed. The final null row submits the valid form and leaves the
        // waiting to `waitForScreen` below.
        for (String[] form : forms) {
            ((TextView) signUp.findViewById(R.id.name)).setText(form[0]);
            ((TextView) signUp.findViewById(R.id.email)).setText(form[1]);
            ((TextView) signUp.findViewById(R.id.password)).setText(form[2]);
            signUp.findViewById(R.id.proceed_button).performClick();
            if (form[3] != null) {
                waitFor(form[3], () -> visibleTexts().contains(form[3]));
            }
        }

        waitForScreen(ExpenseMainActivity.class);
        assertTrue(app().prefs.getBoolean("login", false));
        // All of these must be stored non-empty once sign-up ends, for example the session token
        // and check key that later signed requests need.
        for (String key : new String[] {"token", "check", "mappedUserId", "memVal", "refCode", "user_id"}) {
            assertFalse(key, app().prefs.getString(key, "").isEmpty());
        }
        // The stored user id is the same value as the server's mapped user id.
        assertEquals(app().prefs.getString("mappedUserId", ""), app().prefs.getString("user_id", ""));
        assertEquals("INR", app().prefs.getString("locationCurrency", ""));
        assertEquals("Asha Rao", app().prefs.getString("user_name", ""));
        // The OTP was typed, not read from an SMS.
        waitFor("the OTPNotAutoRead event", () -> backend.eventSeen("OTPNotAutoRead", "+91-9876510001"));
        // The server holds the account with its password.
        assertEquals(1, (int) ApiClient.createApi(app(), "").post_Login("+91-9876510001", "secret1", "", "", "INR", "", "Asia/Kolkata")
                .execute().body().getSuccess());
    }

    @Test
    public void aResentOtpReadFromTheSmsIsVerifiedWithoutTypingAndBackLeavesSignUpForLogin() {
        MobileVerificationActivity verification = openSignUp();
        sendNumber(verification, "9876510002", "+91-9876510002");
        // The first code is kept so the wait below can tell when the resend has produced a
        // different one.
        String first = backend.lastOtp("+91-9876510002");
        // Advancing the main looper's clock by 30 seconds runs the resend countdown out without
        // real waiting. Only after that does "Resend OTP" appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("the countdown's end", () -> visibleTexts().contains("Resend OTP"));
        verification.findViewById(R.id.resendOTP).performClick();
        waitFor("a new OTP", () -> !first.equals(backend.lastOtp("+91-9876510002")));
        // As Play services sends it: only to receivers it may reach with its permission.
        shadowOf(app()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // The broadcast carries a success status and a message with the current code. The app
        // takes the code from it and moves on to the sign-up form without any box being typed.
        app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> " + backend.lastOtp("+91-9876510002")
                        + " is your AlnoVel OTP. FA+9qCX9VSu"));
        NewSignUpActivity signUp = waitForScreen(NewSignUpActivity.class);

        // Back on the sign-up form asks first. Confirming in the sheet abandons sign-up for the
        // login screen.
        signUp.onBackPressed();
        waitFor("the question", () -> visibleTexts().contains("Do you wish to continue?"));
        clickInSheet(signUp, R.id.proceed_button);
        waitForScreen(LoginActivity.class);
        // The code came from the SMS, so no OTPNotAutoRead event was reported for this number.
        assertFalse(backend.eventSeen("OTPNotAutoRead", "+91-9876510002"));
    }

    @Test
    public void aWrongOtpIsRefusedAndFiveLockTheNumberUntilAGivenTime() {
        MobileVerificationActivity verification = openSignUp();
        sendNumber(verification, "9876510003", "+91-9876510003");
        // Adding one modulo a million always gives a different six-digit code. For example,
        // "012345" gives "012346", and "999999" wraps to "000000".
        String wrong = String.format("%06d", (Integer.parseInt(backend.lastOtp("+91-9876510003")) + 1) % 1_000_000);
        TextView error = verification.findViewById(R.id.error);
        // The server counts wrong tries per code. The first four each get "Enter a valid OTP" and
        // leave the user on this screen.
        for (int i = 0; i < 4; i++) {
            typeOtp(verification, wrong);
            waitFor("the wrong OTP's answer", () -> error.isShown());
            assertEquals("Enter a valid OTP", error.getText().toString());
            assertTrue(current() instanceof MobileVerificationActivity);
        }
        // The fifth wrong try reaches the server's limit of five and locks the number. The app
        // shows the lock's end as a 12-hour time with a lower-case am or pm.
        typeOtp(verification, wrong);
        waitFor("the lock-out", () -> error.isShown() && error.getText().toString()
                .matches("No\\. of attempts exceeded\\. Please retry after \\d\\d:\\d\\d [ap]m\\."));
    }

    @Test
    public void anEmptyOrInvalidNumberOrNoNetworkSendsNothingAndBackAsksBeforeLeaving() {
        MobileVerificationActivity verification = openSignUp();
        // Neither an empty number nor a three-digit one opens the OTP screen, which would have
        // added the OTPFragment.
        for (String number : new String[] {"", "123"}) {
            ((TextView) verification.findViewById(R.id.mobilenumber)).setText(number);
            verification.findViewById(R.id.next).performClick();
            waitFor("the number's error", () -> visibleTexts().contains("Enter a valid mobile number"));
            assertNull(verification.getSupportFragmentManager().findFragmentByTag("OTPFragment"));
        }
        // Offline, tapping Next shows the network error string E005. The server never issues a
        // code for the number, as the assertion after going back online shows.
        setOnline(false);
        ((TextView) verification.findViewById(R.id.mobilenumber)).setText("9876510004");
        verification.findViewById(R.id.next).performClick();
        waitFor("the network's error", () -> visibleTexts().contains(app().getString(R.string.E005)));
        setOnline(true);
        assertNull(backend.lastOtp("+91-9876510004"));

        // Back on the OTP screen returns to the number, which keeps what was typed.
        sendNumber(verification, "9876510004", "+91-9876510004");
        // The first back asks and, once confirmed, returns to the number screen with the typed
        // number still shown. The second back asks again and, once confirmed, leaves for login.
        verification.onBackPressed();
        waitFor("the question", () -> visibleTexts().contains("Are you sure you want to exit Sign Up ?"));
        clickInSheet(verification, R.id.proceed_button);
        waitFor("the number screen", () -> verification.getSupportFragmentManager().findFragmentByTag("MobileNumberFragment") != null
                && visibleTexts().contains("9876510004"));
        verification.onBackPressed();
        waitFor("the question", () -> visibleTexts().contains("Are you sure you want to exit Sign Up ?"));
        clickInSheet(verification, R.id.proceed_button);
        waitForScreen(LoginActivity.class);
    }

    /** Taps a button of the sheet the screen shows (the back confirmation's tag). */
    private void clickInSheet(FragmentActivity screen, int id) {
        // This finds the sheet by its tag. It fails if no sheet is shown, so each caller first
        // waits for the sheet's question text.
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("baseBottomsheetDialogFragment");
        sheet.getDialog().findViewById(id).performClick();
    }
}
