// Stand-in for ConnectionBuddy, which cannot be had here; written from the app's callers only.
package com.zplesac.connectionbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the connection state from ConnectivityManager and, per registered key, listens to the
 * connectivity broadcast, calling the listener (on the main thread) each time the state changes.
 */
public final class ConnectionBuddy {
    public interface ConnectivityChangeListener { void onConnectionChange(ConnectivityEvent event); }

    public enum ConnectivityState {
        DISCONNECTED, CONNECTED;

        /** 0 = disconnected, 1 = connected. */
        public int getValue() { return ordinal(); }
    }

    public static final class ConnectivityEvent {
        private final ConnectivityState state;

        ConnectivityEvent(ConnectivityState state) { this.state = state; }
        public ConnectivityState getState() { return state; }
    }

    private static final ConnectionBuddy INSTANCE = new ConnectionBuddy();
    private final Map<Object, BroadcastReceiver> receivers = new HashMap<>();
    private Context context;

    public static ConnectionBuddy getInstance() { return INSTANCE; }

    public void init(ConnectionBuddyConfiguration configuration) { context = configuration.context; }

    @SuppressWarnings("deprecation")
    public boolean hasNetworkConnection() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Registering again under the same key replaces the earlier listener. */
    @SuppressWarnings("deprecation")
    public synchronized void registerForConnectivityEvents(Object key, ConnectivityChangeListener listener) {
        BroadcastReceiver old = receivers.remove(key);
        if (old != null) context.unregisterReceiver(old);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            private boolean connected = hasNetworkConnection();

            @Override
            public void onReceive(Context c, Intent intent) {
                if (connected == hasNetworkConnection()) return;
                connected = !connected;
                listener.onConnectionChange(new ConnectivityEvent(connected ? ConnectivityState.CONNECTED : ConnectivityState.DISCONNECTED));
            }
        };
        receivers.put(key, receiver);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
