/*
 * Lazy singleton that starts ConnectionBuddy on the first getInstance call and passes its
 * connectivity events on to registered listeners. State 0 calls connectionDown on each listener
 * and marks the connection as lost; state 1 calls connectionUp; other states are ignored.
 * hasConnection asks ConnectionBuddy for the current state, while haveLostConnection reports
 * whether a drop was ever seen.
 */
package com.nordabex.velvetor.connection;

import com.nordabex.velvetor.application.VelveTorApplication;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.ConnectionBuddyConfiguration;

import java.util.HashSet;
import java.util.Set;

public final class ConnectionUtils {

	private static ConnectionUtils instance;

	/**
	 * A HashSet, so registering the same listener twice keeps one entry, and the call order is
	 * unspecified.
	 */
	private final Set<OnConnectionStatusListener> connectionStatusListener = new HashSet<>();
	private boolean lostConnection =false;

	private ConnectionUtils() {

		ConnectionBuddyConfiguration networkInspectorConfiguration = new ConnectionBuddyConfiguration.Builder(VelveTorApplication.getAppContext()).build();
		ConnectionBuddy.getInstance().init(networkInspectorConfiguration);

		Object obj = new Object();
		ConnectionBuddy.getInstance().registerForConnectivityEvents(obj, event -> {
			int networkState = event.getState().getValue();


			switch (networkState){
				case 0:
					for (OnConnectionStatusListener listener : connectionStatusListener) {
						listener.connectionDown();
					}
					// Set after the listeners run; nothing here clears it, so it stays true for
					// the life of the instance.
					lostConnection=true;
					break;
				case 1:
					for (OnConnectionStatusListener listener : connectionStatusListener) {
						listener.connectionUp();
					}
					break;
			}

		});
	}


	public interface OnConnectionStatusListener {
		void connectionDown();
		void connectionUp();
	}

	public void addConnectionStatusListener(OnConnectionStatusListener onConnectionStatusListener) {
		connectionStatusListener.add(onConnectionStatusListener);
	}

	public void removeConnectionStatusListener(OnConnectionStatusListener onConnectionStatusListener) {
		connectionStatusListener.remove(onConnectionStatusListener);
	}

	public static ConnectionUtils getInstance() {
		if (instance == null)
			instance = new ConnectionUtils();
		return instance;
	}


	public boolean hasConnection() {
		return ConnectionBuddy.getInstance().hasNetworkConnection();
	}


    public boolean haveLostConnection() {
        return lostConnection;
    }
}
