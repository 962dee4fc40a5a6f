package com.nordabex.velvetor;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide hub that pushes user detail changes (the ban state) to every subscriber, skipping
 * the subscriber that made the change.
 */
public class UserDetailUpdater {

    public interface onFragmentUpdate {
        void updateBanSection(boolean isBanned);
    }

    private static volatile UserDetailUpdater mUpdaterInstance;

    private final Set<onFragmentUpdate> subscribers = new HashSet<>();

    private UserDetailUpdater() {
    }

    public static UserDetailUpdater getInstance() {
        if (mUpdaterInstance == null) {
            synchronized (UserDetailUpdater.class) {
                if (mUpdaterInstance == null) {
                    mUpdaterInstance = new UserDetailUpdater();
                }
            }
        }
        return mUpdaterInstance;
    }

    public void addSubscriber(onFragmentUpdate key) {
        subscribers.add(key);
    }

    public void removeSubscriber(onFragmentUpdate key) {
        subscribers.remove(key);
    }

    /**
     * A null sender (a change made outside a user detail screen) reaches every subscriber.
     */
    public void updateSubscriberWithIsBanned(onFragmentUpdate sender, boolean isBanned) {
        for (onFragmentUpdate subscriber : new HashSet<>(subscribers)) {
            if (subscriber != sender) subscriber.updateBanSection(isBanned);
        }
    }
}
