/*
 * Tells whether a presence carries an x element in the vcard-temp:x:update namespace.
 */
package com.nordabex.velvetor.chat.handlers;

import org.jivesoftware.smack.packet.Presence;

public class XTChatPresenceHandler {
    public boolean isVCardPresence(Presence presence){
        return presence.getExtension("x", "vcard-temp:x:update") != null;
    }
}
