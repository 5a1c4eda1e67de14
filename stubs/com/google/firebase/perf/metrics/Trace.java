// Stand-in for com.google.firebase:firebase-perf (no usable version served): a named trace that times
// its start and stop; nothing is sent anywhere.
package com.google.firebase.perf.metrics;

public class Trace {

    private final String name;
    private long startNanos = -1;
    private long stopNanos = -1;

    public Trace(String name) {
        this.name = name;
    }

    /** A trace starts once; a second start is ignored. */
    public void start() {
        if (startNanos < 0) {
            startNanos = System.nanoTime();
        }
    }

    /** Stops a started trace once; a stop before start, or a second stop, is ignored. */
    public void stop() {
        if (startNanos >= 0 && stopNanos < 0) {
            stopNanos = System.nanoTime();
        }
    }
}
