/*
 * TimerTask that calls the callback's onTimeEnds on the timer's own thread when the timer fires
 * it.
 */
package com.nordabex.velvetor.chat.utils;

import java.util.TimerTask;

public class CustomTimerConnectionDownMessage extends TimerTask {

	private final TimerConnectionDownCallback callback;

	public CustomTimerConnectionDownMessage(TimerConnectionDownCallback callback) {
		this.callback=callback;
	}

	@Override
	public void run() {
		callback.onTimeEnds();
	}
}
