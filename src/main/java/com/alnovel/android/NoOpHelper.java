/*
 * Static helper with a single method whose body does nothing.
 */
package com.alnovel.android;

public abstract class NoOpHelper {
    public static void noOp() {
        // No-op
    }
}
