/*
 * Turns text-length updates from an input field into composing and paused chat states for one
 * receiver, sent only when the receiver is in the roster. Each non-empty update restarts a 3000 ms
 * timer, composing is sent once per typing burst, and paused is sent when the timer fires.
 */
package com.nordabex.velvetor.chat.handlers;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jxmpp.jid.EntityBareJid;

public class XTChatStateHandler {
    private Timer timer;
    private final int TYPING_TIME = 3000;
    private boolean inTyping = false;
    private EntityBareJid receiver;

    public XTChatStateHandler(EntityBareJid receiver){
        this.receiver = receiver;
    }

    /**
     * Example: calls with size 3 at 0 ms, 1000 ms and 2500 ms send composing once at 0 ms and
     * paused at 5500 ms. A size of 0 changes nothing, so a countdown that is already running still
     * fires.
     */
    public synchronized void sendChatState(int size) {
        if (!inTyping && size > 0) {
            sendChatState(ChatState.composing);
        }

        if (size > 0) {
            startCountdown();
        }
    }

    private void startCountdown() {
        if (timer != null) {
            // Each restart creates a new Timer thread. Cancelling the old one keeps an earlier
            // countdown from sending paused in the middle of a burst.
            timer.cancel();
        }

        timer = new Timer();
        CustomTimerTask customTimerTask = new CustomTimerTask();
        timer.schedule(customTimerTask, TYPING_TIME);
        inTyping = true;
    }

    private void sendChatState(ChatState state) {
        try {
            if(XTRosterManager.getInstance().getRoster().getEntry(receiver) != null) {
                XTChatManager.getInstance().sendChatState(receiver, state);
            }
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class CustomTimerTask extends TimerTask {

        @Override
        public void run() {
            // Locking on the outer instance keeps the flag reset and the paused send from
            // interleaving with sendChatState.
            synchronized (XTChatStateHandler.this) {
                inTyping = false;
                sendChatState(ChatState.paused);
            }
        }
    }
}
