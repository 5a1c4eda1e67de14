/*
 * Links ConnectionBuddy to the app's ConnectivityListener. A lazily created singleton registers a
 * caller's object with ConnectionBuddy and wraps that caller's listener so every event reaches
 * both listener methods. unregister takes the same object that register was given.
 */
package connection;

import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;

import connectivity.ConnectivityListener;

/**
 * Registers objects for ConnectionBuddy's connectivity events (ConnectionBuddy must have been
 * initialised, as App.onCreate does) and hands each event to both listener methods.
 */
public class ConnectionMonitor {

    private static ConnectionMonitor instance;

    /**
     * Synchronized, so two threads can't both see null and each create an instance.
     */
    public static synchronized ConnectionMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectionMonitor();
        }
        return instance;
    }

    public void register(Object object, final ConnectivityListener listener) {
        ConnectionBuddy.getInstance().registerForConnectivityEvents(object, new ConnectivityChangeListener() {
            @Override
            public void onConnectionChange(ConnectivityEvent event) {
                listener.onConnectivityChanged(event);
                listener.onConnectionChange(event);
            }
        });
    }

    public void unregister(Object object) {
        ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(object);
    }
}
