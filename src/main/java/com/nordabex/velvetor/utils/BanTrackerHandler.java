/*
 * Relays ban changes between listeners through one shared instance: each party registers with
 * addListener, and whoever changes a ban calls notifyBan with itself so only the other listeners
 * receive onBanChanged.
 */
package com.nordabex.velvetor.utils;

import com.nordabex.velvetor.model.BannedUser;

import java.util.HashSet;
import java.util.Set;

public class BanTrackerHandler{

    private Set<OnBanChangedListener> listeners = new HashSet<>();

    public interface OnBanChangedListener {
        void onBanChanged(BannedUser bannedUser);
    }

    private static BanTrackerHandler mInstance = null;
    public static BanTrackerHandler getInstance(){
        if (mInstance == null){
            synchronized (FollowTrackerHandler.class){
                mInstance = new BanTrackerHandler();
            }
        }
        return mInstance;
    }

    public void addListener(OnBanChangedListener listener){
        listeners.add(listener);
    }

    public void removeViewModel(OnBanChangedListener listener){
        listeners.remove(listener);
    }

    /**
     * Listeners are compared by identity and run in HashSet order; adding or removing listeners
     * from inside onBanChanged changes the set during this loop and throws
     * ConcurrentModificationException.
     */
    public void notifyBan(OnBanChangedListener originalListener, BannedUser banned){
        for (OnBanChangedListener listener: listeners){
            if (listener != originalListener) listener.onBanChanged(banned);
        }
    }
}
