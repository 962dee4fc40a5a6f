package com.nordabex.velvetor.CCPA;

/**
 * Interface containing methods for
 * disabling user data collection
 * enabling user data collection
 * starting the opt-in flow on enter foreground
 * register active position tracking
 * unregister active position tracking
 * get optin result
 * check if user is in California state
 */
public interface ICCPAHandler {

    /**
     * Disables Facebook and Firebase data collection
     */
    void disableUserDataCollection();

    /**
     * Enables user data collection
     */
    void enableUserDataCollection();

    /**
     * Starts the opt-in flow, reporting the result to the given callback
     */
    void enterForeground(CCPAHandler.OnMobileTracking callback);

    /**
     * Register a position tracking listener
     * @param callback An interface that should be implemented by classes wishing to receive location
     *                 change events when {@link #registerActivePositionTracking}
     *                 has been called
     */
    void registerActivePositionTracking(PositionTrakingListener callback);

    /**
     * Unregister a position tracking listener
     * @param callback An interface that implementing classes wishing to receive location
     *                 change events should pass into {@link #unregisterActivePositionTracking}
     */
    void unregisterActivePositionTracking(PositionTrakingListener callback);

    /**
     * returns the opt-in result
     */
    CCPAHandler.OptinChoices getOptinResult();

    /**
     * returns true is user is in California, null if it cannot be determined
     */
    Boolean isUserInCalifornia();
}
