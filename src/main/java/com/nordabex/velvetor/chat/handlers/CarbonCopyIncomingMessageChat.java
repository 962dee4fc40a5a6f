/*
 * A lazily created singleton that registers itself with the Smack CarbonManager for the current
 * connection and forwards every carbon copy to a static set of observers. Creating it requires
 * XTChatConnectionManager to already hold a connection. Otherwise getInstance throws, nothing is
 * stored, and a later call tries again. Observers can be added before the instance exists. Only
 * the copied message reaches them; the direction and the wrapping message are not passed on.
 */
package com.nordabex.velvetor.chat.handlers;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.carbons.CarbonCopyReceivedListener;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;

/**
 * This class handles sent and received carbon copy incoming messages.
 */
public class CarbonCopyIncomingMessageChat implements CarbonCopyReceivedListener {
    private final String TAG = getClass().getSimpleName();
    private static volatile CarbonCopyIncomingMessageChat mInstance = null;
    /**
     * A CopyOnWriteArraySet lets onCarbonCopyReceived iterate while observers are added or removed
     * on other threads. Adding the same observer twice has no effect.
     */
    private static volatile Set<OnCarbonCopyMessageReceived> carbonCopyMessageReceivedObserver;

    /**
     * The listener is registered exactly once, in this constructor, against whichever connection
     * exists at that moment.
     */
    private CarbonCopyIncomingMessageChat() throws Exception {
        if (XTChatConnectionManager.getInstance().getConnection() == null)
            throw new Exception("Connection was not carried out");
        CarbonManager carbonManager = CarbonManager.getInstanceFor(XTChatConnectionManager
                .getInstance().getConnection());
        carbonManager.addCarbonCopyReceivedListener(this);
    }

    public static synchronized void addOnCarbonCopyMessageReceived(
            OnCarbonCopyMessageReceived carbonCopyMessageReceived) {
        // The set is created lazily under the class lock, so concurrent first adds share one set.
        if (carbonCopyMessageReceivedObserver == null)
            carbonCopyMessageReceivedObserver = new CopyOnWriteArraySet<>();
        carbonCopyMessageReceivedObserver.add(carbonCopyMessageReceived);
    }

    public static synchronized void removeOnCarbonCopyMessageReceived(
            OnCarbonCopyMessageReceived carbonCopyMessageReceived) {
        if (carbonCopyMessageReceivedObserver != null)
            carbonCopyMessageReceivedObserver.remove(carbonCopyMessageReceived);
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance. Only the first creator runs the constructor.
     */
    public static CarbonCopyIncomingMessageChat getInstance() throws Exception {
        if (mInstance == null) {
            synchronized (CarbonCopyIncomingMessageChat.class) {
                if (mInstance == null)
                    mInstance = new CarbonCopyIncomingMessageChat();
            }
        }
        return mInstance;
    }

    @Override
    public void onCarbonCopyReceived(CarbonExtension.Direction direction,
                                     Message carbonCopy, Message wrappingMessage) {
        Log.i(TAG,
                "Received carbon-copy message " + carbonCopy.toXML(""));
        // If no observer has ever been added, the copy is only logged.
        if (carbonCopyMessageReceivedObserver == null)
            return;
        // Sent and received carbons are delivered alike, on whatever thread Smack invokes this
        // listener.
        for (OnCarbonCopyMessageReceived carbonCopyMessageReceived : carbonCopyMessageReceivedObserver)
            carbonCopyMessageReceived.CarbonCopyMessageReceived(carbonCopy);
    }

    /**
     * Interface used to notify carbon copy message was received.
     */
    public interface OnCarbonCopyMessageReceived {
        void CarbonCopyMessageReceived(Message carbonCopy);
    }
}
