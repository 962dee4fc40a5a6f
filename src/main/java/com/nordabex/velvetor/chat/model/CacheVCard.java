/*
 * Keeps vCards in memory, keyed by bare JID, filled from roster entries and read back with a
 * default vCard as the fallback. setElement loads a contact's vCard through
 * XTChatVCard.loadOtherVCard with up to three attempts and skips contacts that the privacy list
 * handler reports as blocked. updateElement reloads one entry on demand. The map is a plain
 * HashMap with no locking.
 */
package com.nordabex.velvetor.chat.model;

import com.nordabex.velvetor.chat.handlers.XTChatPrivacyListHandler;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jxmpp.jid.BareJid;
import org.xml.sax.SAXException;

public class CacheVCard {
    private Map<BareJid, XTChatVCard> cache = new HashMap<>();

    @Deprecated
    public void setElements(Collection<RosterEntry> elements) {
        for (RosterEntry re : elements) {
            setElement(re);
        }
    }

    public void setElement(RosterEntry rosterEntry) {
        // A blocked contact gets no cache entry, so getElement returns a default vCard for it.
        if(XTChatPrivacyListHandler.getInstance().isBlocked(rosterEntry.getJid())){
            return;
        }
        try {
            XTChatVCard vCard = XTChatVCard.loadOtherVCard(rosterEntry.getJid().asEntityBareJidOrThrow());
            cache.put(rosterEntry.getJid(), vCard);
        } catch (SmackException.NotConnectedException | InterruptedException | IOException | SAXException | ParserConfigurationException | XMPPException.XMPPErrorException e) {
            //If fail at the first time, try two more times
            try {
                XTChatVCard vCard = XTChatVCard.loadOtherVCard(rosterEntry.getJid().asEntityBareJidOrThrow());
                cache.put(rosterEntry.getJid(), vCard);
            } catch (IOException | ParserConfigurationException | InterruptedException | XMPPException.XMPPErrorException | SAXException | SmackException.NotConnectedException e1) {
                try {
                    XTChatVCard vCard = XTChatVCard.loadOtherVCard(rosterEntry.getJid().asEntityBareJidOrThrow());
                    cache.put(rosterEntry.getJid(), vCard);
                } catch (SmackException.NotConnectedException | InterruptedException | IOException | SAXException | ParserConfigurationException | XMPPException.XMPPErrorException ex) {
                    ex.printStackTrace();
                }
            }
            // The first failure is printed after the retries, whether or not a retry succeeded.
            e.printStackTrace();
        }
    }

    /**
     * Returns the default vCard when loading fails. On success, the old entry is replaced by the
     * newly loaded one.
     */
    public XTChatVCard updateElement(BareJid bareJid) {
        XTChatVCard vCard;
        XTChatVCard blankVCard = XTChatVCard.getDefaultVCard(bareJid);

        try {
            vCard = XTChatVCard.loadOtherVCard(bareJid.asEntityBareJidOrThrow());
            cache.remove(bareJid);
            cache.put(bareJid, vCard);
            XTChatVCard cachedVCard = cache.get(bareJid);
            // This branch is reached only if loadOtherVCard returned null and that null was stored
            // in the map.
            if ( cachedVCard == null ){
                cachedVCard = blankVCard;
            }
            return cachedVCard;
        } catch (SmackException.NotConnectedException | InterruptedException | IOException | SAXException | ParserConfigurationException | XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        }

        return blankVCard;
    }

    public XTChatVCard getElement(BareJid bareJid) {
        //If no vCard is cached for the user return a default vCard
        XTChatVCard blankVCard = XTChatVCard.getDefaultVCard(bareJid);
        // An empty cache returns the default at once; when the cache is not empty, a missing key
        // gives the same default.
        if(cache.size() == 0){
            return blankVCard;
        }
        XTChatVCard cachedVCard = cache.get(bareJid);
        if ( cachedVCard == null ) {
            cachedVCard = blankVCard;
        }

        return cachedVCard;
    }
}
