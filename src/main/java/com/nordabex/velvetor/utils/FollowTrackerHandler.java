/*
 * Relays follow changes between listeners through one shared instance: each party registers with
 * addListener, and whoever changes a follow calls notifyFollow with itself so only the other
 * listeners receive OnChanged.
 */
package com.nordabex.velvetor.utils;

import com.nordabex.velvetor.model.User;

import java.util.HashSet;
import java.util.Set;

public class FollowTrackerHandler {

    private Set<OnFollowChangedListener> listeners = new HashSet<>();

    public interface OnFollowChangedListener {
        void OnChanged(User user);
    }

    private static FollowTrackerHandler mInstance = null;
    public static FollowTrackerHandler getInstance(){
        if (mInstance == null){
            synchronized (FollowTrackerHandler.class){
                mInstance = new FollowTrackerHandler();
            }
        }
        return mInstance;
    }

    public void addListener(OnFollowChangedListener listener){
        listeners.add(listener);
    }

    public void removeViewModel(OnFollowChangedListener listener){
        listeners.remove(listener);
    }

    /**
     * Identity comparison skips only the caller, so null as originalListener notifies all of them;
     * changing the set from inside OnChanged throws ConcurrentModificationException.
     */
    public void notifyFollow(OnFollowChangedListener originalListener, User user){
        for (OnFollowChangedListener listener: listeners){
            if (listener != originalListener) listener.OnChanged(user);
        }
    }

}
