// Stand-in for com.zplesac:connectionbuddy (not served): the connection state, CONNECTED or DISCONNECTED.
package com.zplesac.connectionbuddy.models;

public class ConnectivityState {

    public static final int DISCONNECTED = 0;

    public static final int CONNECTED = 1;

    private final int value;

    public ConnectivityState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
