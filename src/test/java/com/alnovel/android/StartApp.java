package com.alnovel.android;

import org.junit.Test;

/**
 * README's start command: the app as a device starts it (the backend stand-in, App, the launcher
 * activity), run until it settles; prints the screen it reached. Not a test (no *Test name), so
 * the normal run leaves it out:
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppHarness {

    @Test
    public void start() {
        launchApp();
        settle();
        System.out.println("Screen: " + current().getClass().getName());
        for (String text : visibleTexts()) {
            System.out.println("  " + text);
        }
    }
}
