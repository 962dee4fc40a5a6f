/*
 * Callback run by CustomTimerConnectionDownMessage when its scheduled timer task fires.
 */
package com.nordabex.velvetor.chat.utils;

public interface TimerConnectionDownCallback {

     void onTimeEnds();
}
