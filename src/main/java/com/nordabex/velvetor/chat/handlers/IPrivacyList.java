package com.nordabex.velvetor.chat.handlers;

import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jxmpp.jid.Jid;

/**
 * Contract for blocking and unblocking contacts through XMPP privacy lists.
 */
public interface IPrivacyList
{
    /**
     * Must run before the other calls, since it supplies the manager they use.
     */
    void init(PrivacyListManager pfm, XTChatPrivacyListHandler.OnBlockListListener listener);

    /**
     * returns the number of blocked contacts in the list.
     *
     * @return int
     */
    int blockListCount();

    /**
     * The list is delivered through the listener rather than returned.
     */
    void getBlockList(XTChatPrivacyListHandler.OnBlockListListener listener);

    /**
     * allows the block of a contact by the user. Once blocked,
     * users will not receive presence updates from the blocked contact and they
     * will not be able to send messages to the contact.
     *
     * @param jid contact to add to privacy list
     */
    void blockContact(Jid jid, XTChatPrivacyListHandler.OnBlockListener listener);

    /**
     * allows the unblock of a contact by the user. Once unblocked,
     * users will receive presence updates from the unblocked contact and they
     * will be able to send messages to the contact.
     *
     * @param jid contact to remove from privacy list
     */
    void unblockContact(Jid jid, XTChatPrivacyListHandler.OnBlockListener listener);

    /**
     * returns if a given contact is blocked or not by the user.
     *
     * @param jid contact to query for
     * @return boolean
     */
    boolean isBlocked(Jid jid) throws Exception;
}
