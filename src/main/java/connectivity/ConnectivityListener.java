package connectivity;

import com.zplesac.connectionbuddy.models.ConnectivityEvent;

/**
 * Hears connectivity changes registered through ConnectionMonitor. Every event goes to
 * onConnectivityChanged and then to onConnectionChange, so a screen may override either.
 */
public interface ConnectivityListener {

    void onConnectivityChanged(ConnectivityEvent event);

    default void onConnectionChange(ConnectivityEvent event) {
    }
}
