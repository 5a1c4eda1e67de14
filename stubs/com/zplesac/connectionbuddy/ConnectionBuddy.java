// Stand-in for com.zplesac:connectionbuddy (not served): reads Android's ConnectivityManager and hands
// connectivity changes, heard from CONNECTIVITY_ACTION broadcasts, to registered listeners.
package com.zplesac.connectionbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityState;

import java.util.HashMap;
import java.util.Map;

public class ConnectionBuddy {

    private static ConnectionBuddy instance;

    private ConnectionBuddyConfiguration configuration;

    private final Map<Object, Registration> registrations = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ConnectionBuddy getInstance() {
        if (instance == null) {
            instance = new ConnectionBuddy();
        }
        return instance;
    }

    public void init(ConnectionBuddyConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * The listener hears the current state soon after (posted to the main looper), then each change.
     * An object already registered stays with its first listener.
     */
    public void registerForConnectivityEvents(Object object, ConnectivityChangeListener listener) {
        if (configuration == null) {
            throw new IllegalStateException("ConnectionBuddy.init was not called");
        }
        if (registrations.containsKey(object)) {
            return;
        }
        final Registration registration = new Registration(listener);
        registrations.put(object, registration);
        configuration.getContext().registerReceiver(registration,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                registration.notifyIfChanged();
            }
        });
    }

    public void unregisterFromConnectivityEvents(Object object) {
        Registration registration = registrations.remove(object);
        if (registration != null) {
            registration.active = false;
            configuration.getContext().unregisterReceiver(registration);
        }
    }

    private boolean hasNetworkConnection() {
        ConnectivityManager manager = (ConnectivityManager) configuration.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private class Registration extends BroadcastReceiver {

        final ConnectivityChangeListener listener;
        boolean active = true;
        Integer lastState;

        Registration(ConnectivityChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            notifyIfChanged();
        }

        void notifyIfChanged() {
            int state = hasNetworkConnection() ? ConnectivityState.CONNECTED : ConnectivityState.DISCONNECTED;
            if (active && (lastState == null || lastState != state)) {
                lastState = state;
                // Each event here carries only connected or disconnected, without the network type
                // or signal strength that the library's events give.
                listener.onConnectionChange(new ConnectivityEvent(new ConnectivityState(state)));
            }
        }
    }
}
