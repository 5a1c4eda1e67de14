package com.alnovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;

public class SignUpTest extends AppHarness {

    private static final int[] OTP_BOXES = {R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.et6};

    /** Opens the number screen as the onboarding's Sign up does, once the location's dial code is known. */
    private MobileVerificationActivity openSignUp() {
        launchApp();
        StartingActivity onboarding = waitForScreen(StartingActivity.class);
        waitFor("the location's dial code", () -> !app().prefs.getString("locationDialCode", "").isEmpty());
        onboarding.viewPager.setCurrentItem(2);
        onboarding.findViewById(R.id.signup).performClick();
        return waitForScreen(MobileVerificationActivity.class);
    }

    /** Types the number and taps Next; returns once the server has sent the OTP. */
    private void sendNumber(MobileVerificationActivity screen, String number, String mobile) {
        ((TextView) screen.findViewById(R.id.mobilenumber)).setText(number);
        screen.findViewById(R.id.next).performClick();
        waitFor("the OTP sent to " + mobile, () -> backend.lastOtp(mobile) != null);
    }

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
        sendNumber(verification, "9876500101", "+91-9876500101");
        waitFor("the OTP screen", () -> visibleTexts().contains("Enter OTP sent to +91-9876500101"));
        typeOtp(verification, backend.lastOtp("+91-9876500101"));

        NewSignUpActivity signUp = waitForScreen(NewSignUpActivity.class);
        assertTrue(visibleTexts().contains("+91-9876500101"));
        ((TextView) signUp.findViewById(R.id.name)).setText("Asha Rao");
        ((TextView) signUp.findViewById(R.id.email)).setText("asha@example.com");
        ((TextView) signUp.findViewById(R.id.password)).setText("secret1");
        signUp.findViewById(R.id.proceed_button).performClick();

        waitForScreen(ExpenseMainActivity.class);
        assertTrue(app().prefs.getBoolean("login", false));
        for (String key : new String[] {"token", "check", "mappedUserId", "memVal", "refCode", "user_id"}) {
            assertFalse(key, app().prefs.getString(key, "").isEmpty());
        }
        assertEquals(app().prefs.getString("mappedUserId", ""), app().prefs.getString("user_id", ""));
        assertEquals("INR", app().prefs.getString("locationCurrency", ""));
        assertEquals("Asha Rao", app().prefs.getString("user_name", ""));
        // The OTP was typed, not read from an SMS.
        waitFor("the OTPNotAutoRead event", () -> backend.eventSeen("OTPNotAutoRead", "+91-9876500101"));
        // The server holds the account with its password.
        assertEquals(1, (int) ApiClient.createApi(app(), "").post_Login("+91-9876500101", "secret1", "", "", "INR", "", "Asia/Kolkata")
                .execute().body().getSuccess());
    }

    @Test
    public void theOtpOfTheRetrievedSmsIsVerifiedWithoutTypingAndBackLeavesSignUpForLogin() {
        MobileVerificationActivity verification = openSignUp();
        sendNumber(verification, "9876500102", "+91-9876500102");
        // As Play services sends it: only to receivers it may reach with its permission.
        org.robolectric.Shadows.shadowOf(app()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> " + backend.lastOtp("+91-9876500102")
                        + " is your AlnoVel OTP. FA+9qCX9VSu"));
        NewSignUpActivity signUp = waitForScreen(NewSignUpActivity.class);

        signUp.onBackPressed();
        waitFor("the question", () -> visibleTexts().contains("Do you wish to continue?"));
        clickInSheet(signUp, R.id.proceed_button);
        waitForScreen(LoginActivity.class);
        assertFalse(backend.eventSeen("OTPNotAutoRead", "+91-9876500102"));
    }

    @Test
    public void aWrongOtpIsRefusedAndFiveLockTheNumberUntilAGivenTime() {
        MobileVerificationActivity verification = openSignUp();
        sendNumber(verification, "9876500103", "+91-9876500103");
        String wrong = String.format("%06d", (Integer.parseInt(backend.lastOtp("+91-9876500103")) + 1) % 1_000_000);
        TextView error = verification.findViewById(R.id.error);
        for (int i = 0; i < 4; i++) {
            typeOtp(verification, wrong);
            waitFor("the wrong OTP's answer", () -> error.isShown());
            assertEquals("Enter a valid OTP", error.getText().toString());
            assertTrue(current() instanceof MobileVerificationActivity);
        }
        typeOtp(verification, wrong);
        waitFor("the lock-out", () -> error.isShown() && error.getText().toString()
                .matches("No\\. of attempts exceeded\\. Please retry after \\d\\d:\\d\\d [ap]m\\."));
    }

    @Test
    public void anEmptyOrInvalidNumberOrNoNetworkSendsNothingAndBackAsksBeforeLeaving() {
        MobileVerificationActivity verification = openSignUp();
        TextView error = verification.findViewById(R.id.text);
        for (String number : new String[] {"", "123"}) {
            ((TextView) verification.findViewById(R.id.mobilenumber)).setText(number);
            verification.findViewById(R.id.next).performClick();
            settle();
            assertEquals("Enter a valid mobile number", error.getText().toString());
            assertNull(verification.getSupportFragmentManager().findFragmentByTag("OTPFragment"));
        }
        setOnline(false);
        ((TextView) verification.findViewById(R.id.mobilenumber)).setText("9876500104");
        verification.findViewById(R.id.next).performClick();
        assertEquals(app().getString(R.string.E005), error.getText().toString());
        setOnline(true);
        assertNull(backend.lastOtp("+91-9876500104"));

        // Back on the OTP screen returns to the number, which keeps what was typed.
        sendNumber(verification, "9876500104", "+91-9876500104");
        verification.onBackPressed();
        waitFor("the question", () -> visibleTexts().contains("Are you sure you want to exit Sign Up ?"));
        clickInSheet(verification, R.id.proceed_button);
        waitFor("the number screen", () -> verification.getSupportFragmentManager().findFragmentByTag("MobileNumberFragment") != null
                && visibleTexts().contains("9876500104"));
        verification.onBackPressed();
        waitFor("the question", () -> visibleTexts().contains("Are you sure you want to exit Sign Up ?"));
        clickInSheet(verification, R.id.proceed_button);
        waitForScreen(LoginActivity.class);
    }

    private void clickInSheet(androidx.fragment.app.FragmentActivity screen, int id) {
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("baseBottomsheetDialogFragment");
        View button = sheet.getDialog().findViewById(id);
        button.performClick();
    }
}
