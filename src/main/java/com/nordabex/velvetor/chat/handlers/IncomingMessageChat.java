/*
 * Fans incoming one-to-one chat messages out to a static set of observers. The singleton is handed
 * to the chat layer as its incoming listener, while observers register and unregister through the
 * static methods. All three paths lock on the class object, so the set is never read and changed
 * at the same time.
 */
package com.nordabex.velvetor.chat.handlers;

import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;

public final class IncomingMessageChat implements IncomingChatMessageListener {
    private static IncomingMessageChat instance = null;
    private static Set<OnMessageReceivedListener> messageReceivedObserver;
    private final String TAG = "IncomingMessageChat";

    private final XTChatMarkerHandler xtChatMarkerHandler = new XTChatMarkerHandler();

    public static synchronized IncomingMessageChat getInstance() {
        if (IncomingMessageChat.instance == null)
            IncomingMessageChat.instance = new IncomingMessageChat();
        return IncomingMessageChat.instance;
    }

    public interface OnMessageReceivedListener {
        void MessageReceived(EntityBareJid from, Message message);
    }

    /**
     * The set is created on first registration. Adding the same listener twice keeps one entry, so
     * it is notified once per message.
     */
    public static synchronized void addOnMessageReceived(OnMessageReceivedListener listener) {
        if (messageReceivedObserver == null)
            messageReceivedObserver = new HashSet<>();
        messageReceivedObserver.add(listener);
    }

    public static synchronized void removeOnMessageReceived(OnMessageReceivedListener listener) {
        if(messageReceivedObserver != null)
            messageReceivedObserver.remove(listener);
    }

    @Override
    public void newIncomingMessage(EntityBareJid entityBareJid, Message message, Chat chat) {
        Set<OnMessageReceivedListener> observers;
        // The set is copied under the class lock and notified outside it, so a listener may add or
        // remove observers during its callback without disturbing this loop.
        synchronized (IncomingMessageChat.class) {
            if (messageReceivedObserver == null)
                return;
            observers = new HashSet<>(messageReceivedObserver);
        }
        for (OnMessageReceivedListener listener : observers){
            listener.MessageReceived(entityBareJid, message);
        }
    }
}
