/*
 * Tests app start-up. A first launch goes through the splash to the three-page onboarding, and a
 * relaunch goes to login until a log-in is done, then to the main screen. Offline, the splash
 * stays put and the onboarding's sign-up shows a bottom sheet instead of moving on.
 */
package com.alnovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;

import org.junit.Test;

public class StartTest extends AppHarness {

    @Test
    public void firstLaunchOnboardsThenLaterLaunchesOpenLoginAndTheMainScreen() {
        launchApp();
        StartingActivity onboarding = waitForScreen(StartingActivity.class);
        // App.onCreate and the splash reached the server: the time zone's currency, the device registered.
        waitFor("the device registered", () -> !app().prefs.getString("deviceDetlsHash", "").isEmpty());
        // The currency comes from the location the server worked out during start-up.
        assertEquals("INR", app().prefs.getString("locationCurrency", ""));
        assertTrue(visibleTexts().contains(app().getString(R.string.starting_title1)));
        onboarding.findViewById(R.id.next).performClick();
        waitFor("page 2", () -> visibleTexts().contains(app().getString(R.string.starting_title2)));
        onboarding.findViewById(R.id.next).performClick();
        waitFor("page 3", () -> visibleTexts().contains(app().getString(R.string.starting_title3))
                && visibleTexts().contains("SIGN UP"));
        onboarding.findViewById(R.id.login).performClick();
        waitForScreen(LoginActivity.class);

        // The onboarding is not shown again: a relaunch after it opens the login screen.
        closeScreens();
        launchApp();
        waitForScreen(LoginActivity.class);

        logIn("+91-9876500001", "secret1");
        closeScreens();
        launchApp();
        waitForScreen(ExpenseMainActivity.class);
        // No Play Store here: the billing round ends failed, as the code has it (unpaid).
        waitFor("the billing answer", () -> app().getPurchaseState() == 0);
    }

    @Test
    public void offlineTheSplashWaitsAndTheOnboardingShowsItsSheet() {
        setOnline(false);
        launchApp();
        waitFor("the splash's error", () -> visibleTexts().contains("Unable to connect. Check your connection"));
        // After everything settles, the app is still on the splash, showing its connection error
        // rather than moving on.
        settle();
        assertTrue(current() instanceof SplashScreen);

        setOnline(true);
        StartingActivity onboarding = waitForScreen(StartingActivity.class);
        onboarding.viewPager.setCurrentItem(2);
        // Going offline just before the tap makes sign-up show a bottom sheet while the onboarding
        // stays in front.
        setOnline(false);
        onboarding.findViewById(R.id.signup).performClick();
        waitFor("the sheet", () -> onboarding.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BaseBottomSheetDialogFragment));
        assertTrue(current() instanceof StartingActivity);
    }
}
