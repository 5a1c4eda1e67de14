// Stand-in for com.zplesac:connectionbuddy (not served): one connectivity change, with its state.
package com.zplesac.connectionbuddy.models;

public class ConnectivityEvent {

    private final ConnectivityState state;

    public ConnectivityEvent(ConnectivityState state) {
        this.state = state;
    }

    public ConnectivityState getState() {
        return state;
    }
}
