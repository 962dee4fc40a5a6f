/*
 * Logs every outgoing chat message under the class tag, with the recipient's local part and the
 * message's XML, and does nothing else with it; getInstance lazily creates one shared listener
 * under a class lock.
 */
package com.nordabex.velvetor.chat.handlers;

import android.util.Log;

import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.OutgoingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;

public class OutgoingMessageChat implements OutgoingChatMessageListener {
    private static OutgoingMessageChat instance = null;
    private final String TAG = "OutgoingMessageChat";

    public static synchronized OutgoingMessageChat getInstance() {
        if (OutgoingMessageChat.instance == null)
            OutgoingMessageChat.instance = new OutgoingMessageChat();
        return OutgoingMessageChat.instance;
    }

    @Override
    public void newOutgoingMessage(EntityBareJid entityBareJid, Message message, Chat chat) {
        Log.i(TAG, "sending message to "+entityBareJid.getLocalpart()+" '"+message.toXML("")+"'");
    }
}
