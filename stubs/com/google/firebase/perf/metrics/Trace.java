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

    public String getName() {
        return name;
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

    /** The measured time from start to stop, or -1 until the trace has stopped. */
    public long getDurationMillis() {
        return stopNanos < 0 ? -1 : (stopNanos - startNanos) / 1_000_000;
    }
}
