/*
 * Keeps one shared chat controller that builds and sends chat stanzas (text, photo, location,
 * quoted ad, deletion, chat state, chat markers, presence) and reads the message archive back as
 * XTChatMessage lists. init must run first: it binds the Smack ChatManager and MamManager to the
 * shared connection and stores the user, vCard and Context that the other methods read. Archive
 * paging is stateful: setHistoryArgs stores the query and resets the marker flags, and
 * getHistoryMessages runs it, sends markers for the newest message, stores lastMessageId and moves
 * to older pages while pages come back short. Every outgoing content message passes through
 * sendStanzaAsync, which reports the stanza id at once and waits for a reply on a background task.
 */
package com.nordabex.velvetor.chat.handlers;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.nordabex.velvetor.Debouncer;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.chat.extensions.DeletedExtension;
import com.nordabex.velvetor.chat.extensions.ImageExtension;
import com.nordabex.velvetor.chat.extensions.LocationExtension;
import com.nordabex.velvetor.chat.extensions.QuoteAdExtension;
import com.nordabex.velvetor.chat.extensions.VCardExtension;
import com.nordabex.velvetor.chat.extensions.VCardUpdateExtension;
import com.nordabex.velvetor.chat.extensions.XTExtension;
import com.nordabex.velvetor.chat.model.VCardPresence;
import com.nordabex.velvetor.chat.model.XTChatVCard;
import com.nordabex.velvetor.chat.utils.VelvetorStanzaIdUtils;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTAdForChat;
import com.nordabex.velvetor.model.XTChatMessage;
import com.nordabex.velvetor.model.XTChatUser;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackFuture;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.util.ExceptionCallback;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.hints.element.NoStoreHint;
import org.jivesoftware.smackx.mam.MamManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All paging and marker fields are per instance and shared by every conversation, so only
 * setHistoryArgs and the paging calls change them between chats.
 */
public final class XTChatManager {


    /**
     * getHistoryMessages compares each page's own list against this: a page that yields 12
     * displayable messages is under 20, so one older page is fetched and appended, and that page
     * applies the same test again.
     */
    private final int MIN_MESSAGE_COUNT = 20;
    /**
     * Body put on every marker message built by sendMarker, so marker stanzas carry a fixed text
     * instead of an empty body.
     */
    public static final String VELVETOR_MARKER_BODY = "xmpp:app:velvetor:marker";


    /// Istance ===========================================================================
    private static XTChatManager instance;
    /**
     * Used by getHistoryMessages to tell received and displayed markers from ordinary messages, to
     * read the id a marker refers to, and to find markable messages.
     */
    private final XTChatMarkerHandler xtChatMarkerHandler = new XTChatMarkerHandler();

    /// Private members ====================================================================
    private ChatManager chatManager;
    /**
     * Built in init from the given jid and display name; getHistoryMessages uses it as the sender
     * of any archived message whose local part is not the peer's.
     */
    private XTChatUser myChatUser;
    /**
     * Attached through VCardExtension to outgoing messages only when the caller passes
     * firstPresence.
     */
    private XTChatVCard myVCard;
    /**
     * Set by init and read by the get*DefaultName methods, which fail until init has run.
     */
    private Context context;

    /// History ==============================================
    public final static int HISTORY_PAGE_SIZE = 100;

    /**
     * Used by the getLastSixMessage overloads and the date queries; getHistoryMessages looks up
     * its own MamManager for the current connection instead.
     */
    private MamManager mamManager;
    /**
     * Id of the first result extension of the last page that getHistoryMessages fully processed;
     * setHistoryArgsBeforeLastMessage pages before it, and isFirstMessage() is true only while it
     * is null.
     */
    private String lastMessageId;
    /**
     * Query that getHistoryMessages runs; while it is null that method returns null, and each
     * short page replaces it with the query for the next older page.
     */
    private MamManager.MamQueryArgs mamQueryArgs;

    /// constants ==========================================================================
    public static final String VELVETOR_TAG = "velvetor";
    /**
     * The body of each content message is this namespace followed by one of the suffixes below,
     * for example "xmpp:app:velvetor:location" for a location message.
     */
    public static final String VELVETOR_NAMESPACE = "xmpp:app:velvetor";
    public static final String VELVETOR_NAMESPACE_IMAGE_CONC = ":photo";
    public static final String VELVETOR_NAMESPACE_LOCATION_CONC = ":location";
    public static final String VELVETOR_NAMESPACE_XTAD_CONC = ":ad";
    public static final String VELVETOR_NAMESPACE_DELETED_CONC = ":deleted";
    /**
     * The three tags below are compared with the child element names of a "velvetor" extension to
     * choose how an archived message is filled in.
     */
    private final String MEDIA_TAG = "media";
    private final String LOCATION_TAG = "location";
    /**
     * Also used by splitExtensionXmlForQuotedAd, which only parses when the text "<ad " appears.
     */
    private final String AD_TAG = "ad";

    private static final String DELETED_TAG = "deleted";


    /// Chat markers ====================================================
    private boolean isFirstMessage = true;
    /**
     * Once set during a walk, this message and every older one built later get the received flag;
     * it carries over into the recursive older pages and only setHistoryArgs clears it.
     */
    private boolean hasReceivedMarker = false;
    /**
     * Same rule as hasReceivedMarker, but for the displayed flag.
     */
    private boolean hasDisplayedMarker = false;
    /**
     * Marker sends are handed to these debouncers keyed by the contact's jid, one for received and
     * one for displayed markers, so the two kinds are scheduled separately.
     */
    private Debouncer receiverDebouncer = new Debouncer();
    private Debouncer displayedDebouncer = new Debouncer();
    /**
     * Delay in milliseconds given to both debouncers.
     */
    private final long DEBOUNCER_MARKER_TIMER = 1000;
    final Object lock = new Object();

    /// Public interface ===================================================================
    public interface OnStanzaReplyListener {
        /**
         * Called by sendStanzaAsync with the new stanza id before the stanza is sent, so it runs
         * even when the send later fails.
         */
        void send(String stanzaId);
        /**
         * Gets back the lastXtChatMessage that the caller passed to the send method;
         * sendDeletedMessage passes null here.
         */
        void failed(XTChatMessage lastXtChatMessage, Exception exception);
    }

    public interface OnMarkerSent {
        /**
         * sendMarker calls this only after sendStanza returned without an exception, so a failed
         * marker send never reaches it.
         */
        void onFinish();
    }

    public interface MessageDeletedCallback {
        /**
         * getHistoryMessages passes true, and only when the current user's deletion marker is the
         * oldest entry of the sorted page.
         */
        void onMessageDeletedFound(boolean lastMessageDeleted);
        /**
         * Receives an XTChatMessage built from the current user's deletion marker, with the peer
         * or the current user as sender by the same local-part rule used for ordinary messages.
         */
        void lastMessageDeletedFound(XTChatMessage lastMessage);
    }

    /// Methods ============================================================================

    public synchronized static XTChatManager getInstance() {
        // The first call creates the instance; the method is synchronized, so concurrent first
        // calls still share one object.
        if (instance == null) {
            instance = new XTChatManager();
        }
        return instance;
    }

    /**
     * vCard must be non-null because save is called on it directly. The listeners and MamManager
     * attach to whatever connection XTChatConnectionManager holds at this moment.
     */
    public final void init(Context context, String jid, String displayName, XTChatVCard vCard) {
        this.context = context;
        chatManager = ChatManager.getInstanceFor(XTChatConnectionManager.getInstance().getConnection());
        chatManager.addIncomingListener(IncomingMessageChat.getInstance());
        chatManager.addOutgoingListener(OutgoingMessageChat.getInstance());

        myChatUser = new XTChatUser(jid, displayName);

        mamManager = MamManager.getInstanceFor(XTChatConnectionManager.getInstance().getConnection());

        myVCard = vCard;
        vCard.save(false);
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    public XTChatUser getMyChatUser() {
        return myChatUser;
    }


    /// HISTORY MANAGER ================================================================
    public void setHistoryArgs(Date messageDateDeleted, XTChatUser toUser) throws XmppStringprepException {
        // Asks for the last page, up to 100 messages, exchanged with the peer's jid and dated
        // before messageDateDeleted, so messages from before a deletion stay hidden.
        mamQueryArgs = MamManager.MamQueryArgs.builder()
                .limitResultsBefore(messageDateDeleted)
                .limitResultsToJid(JidCreate.from(toUser.jid))
                .setResultPageSize(HISTORY_PAGE_SIZE)
                .queryLastPage()
                .build();

        // Resetting these flags lets a new conversation send markers for its newest message again
        // and work out the received and displayed flags from scratch; lastMessageId is not reset
        // here.
        isFirstMessage = true;
        hasReceivedMarker = false;
        hasDisplayedMarker = false;
    }

    public void setHistoryArgsBeforeLastMessage(Date messageDateDeleted, XTChatUser toUser) throws XmppStringprepException {
        // Pages older than lastMessageId, so it must be called only after getHistoryMessages has
        // set that id; unlike setHistoryArgs it leaves the marker flags alone, so their state
        // carries over to the older page.
        mamQueryArgs = MamManager.MamQueryArgs.builder()
                .beforeUid(lastMessageId)
                .limitResultsToJid(JidCreate.from(toUser.jid))
                .setResultPageSize(HISTORY_PAGE_SIZE)
                .limitResultsSince(messageDateDeleted)
                .build();

    }

    public final static int LAST_N_MESSAGE = 6;
    /**
     * All four overloads build a last-page query with page size 6 and differ only in the optional
     * jid and before-date limits; they use the mamManager field, so init must have run.
     */
    public synchronized MamManager.MamQuery getLastSixMessage() throws XMPPException.XMPPErrorException, InterruptedException, SmackException.NotConnectedException, SmackException.NotLoggedInException, SmackException.NoResponseException{
        MamManager.MamQueryArgs mamQueryArgs = MamManager.MamQueryArgs.builder()
                .setResultPageSize(LAST_N_MESSAGE)
                .queryLastPage()
                .build();
        return mamManager.queryArchive(mamQueryArgs);
    }

    /**
     * Like the plain overload, but only messages dated before dateLastMessageDeleted.
     */
    public synchronized MamManager.MamQuery getLastSixMessage(Date dateLastMessageDeleted) throws XMPPException.XMPPErrorException, InterruptedException, SmackException.NotConnectedException, SmackException.NotLoggedInException, SmackException.NoResponseException{
        MamManager.MamQueryArgs mamQueryArgs = MamManager.MamQueryArgs.builder()
                .limitResultsBefore(dateLastMessageDeleted)
                .setResultPageSize(LAST_N_MESSAGE)
                .queryLastPage()
                .build();
        return mamManager.queryArchive(mamQueryArgs);
    }

    /**
     * Like the plain overload, but only messages exchanged with receiver.
     */
    public synchronized MamManager.MamQuery getLastSixMessage(Jid receiver) throws XMPPException.XMPPErrorException, InterruptedException, SmackException.NotConnectedException, SmackException.NotLoggedInException, SmackException.NoResponseException {
        MamManager.MamQueryArgs mamQueryArgs = MamManager.MamQueryArgs.builder()
                .limitResultsToJid(receiver)
                .setResultPageSize(LAST_N_MESSAGE)
                .queryLastPage()
                .build();
        return mamManager.queryArchive(mamQueryArgs);
    }

    /**
     * Combines the receiver and before-date limits of the two overloads above.
     */
    public synchronized MamManager.MamQuery getLastSixMessage(Jid receiver, Date dateLastMessageDeleted) throws XMPPException.XMPPErrorException, InterruptedException, SmackException.NotConnectedException, SmackException.NotLoggedInException, SmackException.NoResponseException {
        MamManager.MamQueryArgs mamQueryArgs = MamManager.MamQueryArgs.builder()
                .limitResultsBefore(dateLastMessageDeleted)
                .limitResultsToJid(receiver)
                .setResultPageSize(LAST_N_MESSAGE)
                .queryLastPage()
                .build();
        return mamManager.queryArchive(mamQueryArgs);
    }

    /**
     * Sets no page size, so the page length is whatever the server uses by default.
     */
    public synchronized MamManager.MamQuery getMessagesAfterDate(Jid entityBareJid, Date date) throws XMPPException.XMPPErrorException, InterruptedException, SmackException.NotConnectedException, SmackException.NotLoggedInException, SmackException.NoResponseException {
        MamManager.MamQueryArgs mamQueryArgs = MamManager.MamQueryArgs.builder()
                .limitResultsSince(date)
                .limitResultsToJid(entityBareJid)
                .queryLastPage()
                .build();
        return mamManager.queryArchive(mamQueryArgs);
    }

    /**
     * No jid limit, so the last page of messages since date can mix every conversation.
     */
    public synchronized MamManager.MamQuery getHistoryNextDate(Date date) throws XMPPException.XMPPErrorException, InterruptedException, SmackException.NotConnectedException, SmackException.NotLoggedInException, SmackException.NoResponseException {
        MamManager.MamQueryArgs mamQueryArgs = MamManager.MamQueryArgs.builder()
                .limitResultsSince(date)
                .queryLastPage()
                .build();

        return mamManager.queryArchive(mamQueryArgs);
    }


    /**
     * Copies the page's forwarded list and sorts it oldest first by delay stamp; a pair where
     * either stamp is null compares as equal, and the query's own list is left as it was.
     */
    public List<Forwarded> sortForwardedByDate(MamManager.MamQuery mamQuery) {
        List<Forwarded> sortedList = new ArrayList<>(mamQuery.getPage().getForwarded());

        Collections.sort(sortedList, (first, second) -> {
            Date dateFirst = first.getDelayInformation().getStamp();
            Date dateSecond = second.getDelayInformation().getStamp();

            if (dateFirst != null && dateSecond != null)
                return dateFirst.compareTo(dateSecond);

            return 0;
        });
        return sortedList;
    }

    /**
     * Walks the sorted page from newest to oldest, stops at the current user's deletion marker,
     * sends markers for the newest message, turns non-marker messages into XTChatMessage entries
     * newest first, then fixes received and displayed flags and pulls older pages while the result
     * is short.
     */
    public synchronized List<XTChatMessage> getHistoryMessages(Context context, XTChatUser userChat, MessageDeletedCallback callback) throws Exception {

        boolean lastMessageDeleted = false;
        // Returns null, not an empty list, when no query was set; an empty page returns an empty
        // list without touching lastMessageId.
        if (mamQueryArgs == null) return null;

        MamManager mamManager = MamManager.getInstanceFor(XTChatConnectionManager.getInstance().getConnection());
        MamManager.MamQuery mamQuery = mamManager.queryArchive(mamQueryArgs);
        List<XTChatMessage> msgList = new ArrayList<>(mamQuery.getMessageCount());
        if (mamQuery.getMessageCount() == 0) return msgList;

        // Sort by date
        List<Forwarded> sortedForwardedList = sortForwardedByDate(mamQuery);

        // The id a pending outgoing marker points at and that marker's index; an index of -1 means
        // no marker is waiting to be matched.
        String stanzaIdReceived = "";
        String stanzaIdDisplayed = "";
        int iReceived = -1;
        int iDisplayed = -1;
        // The loop counts down because the sorted list is oldest first, so index count-1 is the
        // newest message.
        for (int i = mamQuery.getMessageCount() - 1; (i >= 0); --i) {

            Message message = (Message)sortedForwardedList.get(i).getForwardedStanza();

            // Deletion markers are found by their serialized XML; those from the peer match
            // neither branch and are skipped, while one from the current user ends the page,
            // because everything older was deleted.
            if (DeletedExtension.isMessageDeleted(message.toXML("").toString())) {
                if (message.getFrom().asBareJid().toString().
                        equals(XTChatConnectionManager.getInstance().getConnection().getUser().asBareJid().toString())) {
                    lastMessageDeleted = true;
                    if (callback != null) {
                        // Index 0 is the oldest message of the page, so the deletion marker is the
                        // last message left on it.
                        if (i == 0) {
                            callback.onMessageDeletedFound(lastMessageDeleted);
                        }

                        XTChatMessage lastMessage = null;
                        // The sender is chosen by comparing the local part of userChat.jid (the
                        // text before "@") with the local part of the message's from; a match
                        // means the peer, anything else the current user.
                        if (userChat.jid.split("@")[0].equals(message.getFrom().getLocalpartOrNull().toString())) {
                            lastMessage = new XTChatMessage(message.getStanzaId(), message.getBody(), userChat);
                        } else {
                            lastMessage = new XTChatMessage(message.getStanzaId(), message.getBody(), getMyChatUser());
                        }

                        callback.lastMessageDeletedFound(lastMessage);
                    }

                    // Saved even on this early return, so a later setHistoryArgsBeforeLastMessage
                    // pages before this page.
                    lastMessageId = mamQuery.getMamResultExtensions().get(0).getId();
                    return msgList;
                }
            } else {

                final boolean delayed = DelayInformationManager.isDelayedStanza(message);

                // Inner messages that carry their own delay element are dropped completely: they
                // are not shown, not used for markers and do not clear isFirstMessage.
                if (delayed) continue;

                EntityFullJid myUser = XTChatConnectionManager.getInstance().getConnection().getUser();

                // Records the newest received marker whose addressee is not the current user,
                // keeping the id it points at and its index; while one is pending (index not -1)
                // later markers are ignored.
                if (!hasReceivedMarker && xtChatMarkerHandler.isReceived(message))
                    if (!message.getTo().getLocalpartOrThrow().equals(myUser.getLocalpartOrThrow()) && iReceived == -1) {
                        stanzaIdReceived = xtChatMarkerHandler.getIdFromChatMarkerExtension(message.getExtension(ChatMarkersElements.NAMESPACE));
                        iReceived = i;
                    }

                // When the walk reaches the message the marker points at, the pending index is
                // cleared and this message and every older one built afterwards get the received
                // flag.
                if (message.getStanzaId().equals(stanzaIdReceived)) {
                    hasReceivedMarker = true;
                    iReceived = -1;
                }

                // Same tracking as for received markers, applied to displayed markers.
                if (!hasDisplayedMarker && xtChatMarkerHandler.isDisplayed(message))
                    if (!message.getTo().getLocalpartOrThrow().equals(myUser.getLocalpartOrThrow()) && iDisplayed == -1){
                        stanzaIdDisplayed = xtChatMarkerHandler.getIdFromChatMarkerExtension(message.getExtension(ChatMarkersElements.NAMESPACE));
                        iDisplayed = i;
                    }

                if (message.getStanzaId().equals(stanzaIdDisplayed)) {
                    hasDisplayedMarker = true;
                    iDisplayed = -1;
                }


                try {
                    // Only the newest qualifying message acts here: if it came from the peer, a
                    // received marker is sent and, once that succeeds, a displayed marker; if it
                    // is a received marker the current user sent, a displayed marker for the same
                    // id goes to its addressee. Errors are printed so loading continues.
                    if (!xtChatMarkerHandler.isReceived(message) && !xtChatMarkerHandler.isDisplayed(message) && isFirstMessage && !message.getFrom().getLocalpartOrThrow().toString().equals(myUser.getLocalpartOrThrow().toString())) {
                        sendReceivedMarker(message.getFrom(), message.getStanzaId(), () -> {
                            sendDisplayedMarker(message.getFrom(), message.getStanzaId());
                        });
                    } else if (xtChatMarkerHandler.isReceived(message) && isFirstMessage && message.getFrom().getLocalpartOrThrow().toString().equals(myUser.getLocalpartOrThrow().toString())) {
                        sendDisplayedMarker(message.getTo(), xtChatMarkerHandler.getIdFromChatMarkerExtension(message.getExtension(ChatMarkersElements.NAMESPACE)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Cleared after the first non-delayed, non-deleted message whether or not a marker
                // went out, and it stays cleared across the recursive pages until setHistoryArgs.
                isFirstMessage = false;

                // Marker stanzas never become list entries; the list fills newest first because of
                // the countdown.
                if (!xtChatMarkerHandler.isReceived(message) && !xtChatMarkerHandler.isDisplayed(message)) {

                    XTChatMessage msg = null;

                    if (userChat.jid.split("@")[0].equals(message.getFrom().getLocalpartOrNull().toString())) {
                        msg = new XTChatMessage(message.getStanzaId(), message.getBody(), userChat);
                    } else {
                        msg = new XTChatMessage(message.getStanzaId(), message.getBody(), getMyChatUser());
                    }

                    // Every archived entry counts as sent; the received and displayed flags depend
                    // on the marker state reached at this point of the walk.
                    msg.setSendMarker(true);

                    if (hasReceivedMarker) msg.setReceivedMarker(true);
                    if (hasDisplayedMarker) msg.setDisplayedMarker(true);

                    // The date comes from the archive's delay stamp on the forwarded wrapper, not
                    // from the inner message.
                    Date messageDate = sortedForwardedList.get(i).getDelayInformation().getStamp();
                    msg.setDate(messageDate);

                    // Every extension is offered, and only elements named "velvetor" change the
                    // entry.
                    for (ExtensionElement extensionElement : message.getExtensions()) {
                        setXTChatMessageFromExtensionElement(context, extensionElement, msg);
                    }

                    msgList.add(msg);
                }
            }
        }

        // Fallback when the marker's target was not on this page: scan from the marker toward
        // older messages for the first markable one sent by the current user's bare jid, then flag
        // its entry and every later (older) entry in msgList. For ids [m5, m4, m3] with m4 found,
        // m4 and m3 get flagged.
        if (iReceived != -1) {
            for (int j = iReceived; j >=0 ; --j) {
                Message message = (Message) sortedForwardedList.get(j).getForwardedStanza();
                if (xtChatMarkerHandler.isMarkable(message)) {

                    if (message.getFrom().asBareJid().equals(XTChatConnectionManager.getInstance().getConnection().getUser().asBareJid())) {
                        boolean found = false;
                        String currentStanzaId = message.getStanzaId();
                        // found stays true once the matching id is seen, so the entries after it
                        // are flagged as well; if the id is not in msgList nothing is flagged, but
                        // the outer loop still stops.
                        for (int k = 0; k <= msgList.size() - 1; ++k) {
                            XTChatMessage currentMsg = msgList.get(k);
                            if (currentMsg.getId().equals(currentStanzaId)) found = true;
                            if (found) {
                                currentMsg.setReceivedMarker(true);
                                hasReceivedMarker = true;
                            }
                        }
                        // Only the newest markable message of the current user is used, because
                        // this break ends the backward scan.
                        break;
                    }

                }
            }
        }

        // Same fallback as above, for the displayed flag.
        if (iDisplayed != -1) {
            for (int j = iDisplayed; j >=0 ; --j) {
                Message message = (Message) sortedForwardedList.get(j).getForwardedStanza();
                if (xtChatMarkerHandler.isMarkable(message)) {

                    if (message.getFrom().asBareJid().equals(XTChatConnectionManager.getInstance().getConnection().getUser().asBareJid())) {
                        boolean found = false;
                        String currentStanzaId = message.getStanzaId();
                        for (int k = 0; k <= msgList.size() - 1; ++k) {
                            XTChatMessage currentMsg = msgList.get(k);
                            if (currentMsg.getId().equals(currentStanzaId)) found = true;
                            if (found) {
                                currentMsg.setDisplayedMarker(true);
                                hasDisplayedMarker = true;
                            }
                        }
                        break;
                    }

                }
            }
        }

        // Must be set before setHistoryArgsBeforeLastMessage runs below, because that method reads
        // lastMessageId to build the older-page query.
        lastMessageId = mamQuery.getMamResultExtensions().get(0).getId();

        // The recursive call replaces mamQueryArgs with an older-page query that has no date limit
        // and appends its entries after this page's, keeping newest-first order. It ends on an
        // empty page or the current user's deletion marker; other exceptions propagate to the
        // caller.
        if (msgList.size() < MIN_MESSAGE_COUNT) {
            try {
                setHistoryArgsBeforeLastMessage(null, userChat);
                msgList.addAll(getHistoryMessages(context, userChat, callback));
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
        }

        return msgList;
    }

    public boolean isFirstMessage() {
        // Reports whether no history page has set lastMessageId yet, which is not the same as the
        // isFirstMessage field used for markers.
        return (lastMessageId == null) ? true : false;
    }

    /**
     * Only elements named "velvetor" are handled, and they must be StandardExtensionElement or the
     * cast throws. Each media, location or ad child re-parses the whole element, and the last one
     * processed sets the body. Unknown children are ignored.
     */
    public void setXTChatMessageFromExtensionElement(Context context, ExtensionElement extensionElement, XTChatMessage xtChatMessage) {
        if (!extensionElement.getElementName().equals(VELVETOR_TAG)) return;
        StandardExtensionElement set = (StandardExtensionElement)extensionElement;

        List<StandardExtensionElement> myStanza = set.getElements();

        for (StandardExtensionElement se : myStanza) {
            switch (se.getElementName()) {
                case MEDIA_TAG:
                    setImageMessageFromExtensionElement(context, extensionElement, xtChatMessage);
                    break;

                case LOCATION_TAG:
                    setLocationMessageFromExtensionElement(context, extensionElement, xtChatMessage);
                    break;

                case AD_TAG:
                    setQuoteAdMessageFromExtensionElement(context, extensionElement, xtChatMessage);
                    break;

            }
        }
    }

    /**
     * The URL is resolved and parsed before the context check, so a null context only skips
     * storage and the entry update. Any exception, including a missing filename, is printed and
     * the entry left unchanged.
     */
    private void setImageMessageFromExtensionElement(Context context, ExtensionElement extensionElement, XTChatMessage xtChatMessage) {
        try {
            String imageUrl = splitExtensionXmlForImage(extensionElement);
            if (context == null) return;
            // The image URL goes to local chat-image storage before the entry is updated, so a
            // storage failure leaves the entry without an image.
            XTLocalStorageChatImage.getInstance(context).saveFileFromExternalLink(new URL(imageUrl));
            setImageMessage(context, imageUrl, xtChatMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse errors, such as a latitude that is not a number, are printed and the entry keeps its
     * original body.
     */
    private void setLocationMessageFromExtensionElement(Context context, ExtensionElement extensionElement, XTChatMessage xtChatMessage) {
        try {
            Location loc = splitExtensionXmlForLocation(extensionElement);
            if (context == null) return;
            setLocationMessage(context, loc, xtChatMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Archived ads always arrive as XTAdForChat, so setQuoteAdMessage gets a null XTAd and stores
     * the parsed ad.
     */
    private void setQuoteAdMessageFromExtensionElement(Context context, ExtensionElement extensionElement, XTChatMessage xtChatMessage) {
        try {
            XTAdForChat xtAdForChat = splitExtensionXmlForQuotedAd(extensionElement);
            if (context == null) return;
            setQuoteAdMessage(context, null, xtAdForChat, xtChatMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The body becomes the localized "photo" string, so the stored entry no longer shows the
     * namespace body; context must be non-null.
     */
    public void setImageMessage(Context context, String imageFileName, XTChatMessage xtChatMessage) {
        xtChatMessage.setImage(imageFileName);
        xtChatMessage.setBody(context.getResources().getString(R.string.photo));
    }

    public void setLocationMessage(Context context, Location location, XTChatMessage xtChatMessage) {
        xtChatMessage.setLocation(location);
        xtChatMessage.setBody(context.getResources().getString(R.string.location));
    }

    /**
     * A non-null xtAd takes priority over xtAdForChat; either way the body becomes the localized
     * ad string.
     */
    public void setQuoteAdMessage(Context context, XTAd xtAd, XTAdForChat xtAdForChat, XTChatMessage xtChatMessage) {
        if (xtAd == null) {
            xtChatMessage.setAd(xtAdForChat);
        } else {
            xtChatMessage.setAd(xtAd);
        }
        xtChatMessage.setBody(context.getResources().getString(R.string.ad));
    }

    /**
     * Parses only when the text "filename" appears, then reads the text of the first filename
     * element and turns it into the medium-size chat image URL; without it the method returns
     * null.
     */
    private String splitExtensionXmlForImage(ExtensionElement extensionElement) throws IOException, SAXException, ParserConfigurationException {

        String extensionXML = extensionElement.toXML("").toString();
        if (extensionXML.contains("filename")) {

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(extensionXML));
            Document doc = db.parse(is);
            NodeList filenameNode = doc.getElementsByTagName("filename");
            String filename = filenameNode.item(0).getChildNodes().item(0).getNodeValue();

            return ChatImageURLsHandler.getInstance().getChatImageURL(filename, ChatImageURLsHandler.Size.MEDIUM);

        } else {
            return null;
        }

    }

    /**
     * Reads latitude and longitude from the first location element's attributes; a missing
     * attribute keeps the Location default of 0.0, and a value that is not a number throws
     * NumberFormatException.
     */
    private Location splitExtensionXmlForLocation(ExtensionElement extensionElement) throws IOException, SAXException, ParserConfigurationException {

        String extensionXML = extensionElement.toXML("").toString();
        Location location = new Location("");
        if (extensionXML.contains("location")) {

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(extensionXML));
            Document doc = db.parse(is);
            NodeList locationNodes = doc.getElementsByTagName("location");

            NamedNodeMap attributes = locationNodes.item(0).getAttributes();
            if (attributes != null && attributes.getLength() > 0) {
                for (int i = 0; i <= attributes.getLength()-1; ++i) {
                    if (attributes.item(i).getNodeName().equals("latitude")) {
                        location.setLatitude(Double.parseDouble(attributes.item(i).getNodeValue()));
                    }
                    if (attributes.item(i).getNodeName().equals("longitude")) {
                        location.setLongitude(Double.parseDouble(attributes.item(i).getNodeValue()));
                    }
                }
            }
            return location;

        } else {
            return location;
        }
    }

    /**
     * Parsing runs only when an ad element ("<ad ") appears. id must parse as a long; the other
     * attributes are copied as strings, and image_name goes to setImageUrls. Absent attributes
     * keep XTAdForChat's defaults.
     */
    private XTAdForChat splitExtensionXmlForQuotedAd(ExtensionElement extensionElement) throws Exception {

        String extensionXML = extensionElement.toXML("").toString();
        XTAdForChat xtAdForChat = new XTAdForChat();
        if (extensionXML.contains("<" + AD_TAG + " ")) {

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(extensionXML));
            Document doc = db.parse(is);
            NodeList adNode = doc.getElementsByTagName("ad");

            NamedNodeMap attributes = adNode.item(0).getAttributes();
            if (attributes != null && attributes.getLength() > 0) {
                for (int i = 0; i <= attributes.getLength()-1; ++i) {
                    if (attributes.item(i).getNodeName().equals("id")) {
                        xtAdForChat.setId(Long.parseLong(attributes.item(i).getNodeValue()));
                    }
                    if (attributes.item(i).getNodeName().equals("title")) {
                        xtAdForChat.setTitle(String.valueOf(attributes.item(i).getNodeValue()));
                    }
                    if (attributes.item(i).getNodeName().equals("price")) {
                        xtAdForChat.setPrice(String.valueOf(attributes.item(i).getNodeValue()));
                    }
                    if (attributes.item(i).getNodeName().equals("full_price")) {
                        xtAdForChat.setFull_price(String.valueOf(attributes.item(i).getNodeValue()));
                    }
                    if (attributes.item(i).getNodeName().equals("currency")) {
                        xtAdForChat.setCurrency(String.valueOf(attributes.item(i).getNodeValue()));
                    }
                    if (attributes.item(i).getNodeName().equals("discount_percentage")) {
                        xtAdForChat.setDiscountPercentage(String.valueOf(attributes.item(i).getNodeValue()));
                    }
                    if (attributes.item(i).getNodeName().equals("discount_percentage_date_expiry")) {
                        xtAdForChat.setDiscountPercentageDateExpiry(String.valueOf(attributes.item(i).getNodeValue()));
                    }
                    if (attributes.item(i).getNodeName().equals("image_name")) {
                        xtAdForChat.setImageUrls(String.valueOf(attributes.item(i).getNodeValue()));
                    }
                }
            }
        }
        return xtAdForChat;
    }

    /// Presence and message management ================================================================
    public void sendPresence(Presence.Type type, int priority, Jid to) throws SmackException.NotConnectedException, InterruptedException {
        Presence presence = createPresence(type, to);
        presence.setPriority(priority);
        sendStanzaPresence(presence);
    }

    public void sendPresence(Presence.Type type, Jid to) throws SmackException.NotConnectedException, InterruptedException {
        Presence presence = createPresence(type, to);
        sendStanzaPresence(presence);
    }

    /**
     * With a null to the presence has no addressee and is sent to the server as a broadcast
     * presence.
     */
    private Presence createPresence(Presence.Type type, Jid to) {
        Presence presence = new Presence(type);
        if(to != null)
            presence.setTo(to);
        return presence;
    }
    private void sendStanzaPresence(Presence presence) throws SmackException.NotConnectedException, InterruptedException {
        XTChatConnectionManager.getInstance().getConnection().sendStanza(presence);
    }

    /**
     * The connection must be a TCPConnectionHandler, or the cast throws ClassCastException.
     */
    public void sendVCardPresence() throws SmackException.NotConnectedException, InterruptedException {
        VCardPresence vCardPresence = new VCardPresence();
        vCardPresence.addExtension(new VCardUpdateExtension());
        ((TCPConnectionHandler)XTChatConnectionManager.getInstance().getConnection())
                .sendUpdateVCard(vCardPresence);
    }

    /**
     * If the contact's roster presence has a resource, the message goes to that full jid;
     * otherwise it goes to the bare jid. This is the only sender here that sets from explicitly.
     */
    public void sendMessage(EntityBareJid userJid, String body, XTChatMessage lastXtChatMessage, boolean firstPresence, OnStanzaReplyListener callback) {
        // Start creating message
        Message message = new Message();
        message.setType(Message.Type.chat);

        Jid jid = userJid;

        Presence presence = XTRosterManager.getInstance().getRoster().getPresence(userJid);
        Resourcepart resource = presence.getFrom().getResourceOrNull();
        if (resource != null) {
            jid = JidCreate.entityFullFrom(userJid, resource);
        }

        message.setTo(jid);
        message.setFrom(XTChatConnectionManager.getInstance().getConnection().getUser());
        message.setBody(body);
        message.setStanzaId(VelvetorStanzaIdUtils.newStanzaId());

        // With firstPresence the sender's vCard travels inside a velvetor extension alongside the
        // text.
        if (firstPresence) {
            XTExtension xtExtension = new XTExtension();
            xtExtension.addTagExtension(new VCardExtension(myVCard));
            message.addExtension(xtExtension);
        }

        // Marks the message as markable, so the receiver can answer with markers and
        // getHistoryMessages' fallback can find it.
        message.addExtension(new ChatMarkersElements.MarkableExtension());

        sendStanzaAsync(message, callback, lastXtChatMessage);
    }

    /**
     * A null filename throws NullPointerException before any stanza is built or any callback runs.
     */
    public void sendImageMessage(EntityBareJid userJid, String filename, XTChatMessage lastXtChatMessage, boolean firstPresence, OnStanzaReplyListener callback) {
        Objects.requireNonNull(filename, "Filename not exist");
        Message message = new Message();
        message.setType(Message.Type.chat);

        Jid jid = userJid;

        Presence presence = XTRosterManager.getInstance().getRoster().getPresence(userJid);
        Resourcepart resource = presence.getFrom().getResourceOrNull();
        if (resource != null) {
            jid = JidCreate.entityFullFrom(userJid, resource);
        }

        message.setTo(jid);
        // Body is the namespace plus suffix, here "xmpp:app:velvetor:photo"; the content itself
        // travels in the velvetor extension.
        message.setBody(VELVETOR_NAMESPACE+VELVETOR_NAMESPACE_IMAGE_CONC);
        message.setStanzaId(VelvetorStanzaIdUtils.newStanzaId());

        XTExtension xtExtension = new XTExtension();
        // The image and the optional vCard go into one velvetor extension, so the receiver finds
        // both under the same element.
        xtExtension.addTagExtension(new ImageExtension(filename));
        if (firstPresence) {
            xtExtension.addTagExtension(new VCardExtension(myVCard));
        }
        message.addExtension(xtExtension);
        message.addExtension(new ChatMarkersElements.MarkableExtension());

        sendStanzaAsync(message, callback, lastXtChatMessage);
    }

    public void sendLocationMessage(EntityBareJid userJid, Location location, XTChatMessage lastXtChatMessage, boolean firstPresence, OnStanzaReplyListener callback) {
        // A null location throws NullPointerException before any stanza is built.
        Objects.requireNonNull(location, "Location is null");
        Message message = new Message();
        message.setType(Message.Type.chat);

        Jid jid = userJid;

        Presence presence = XTRosterManager.getInstance().getRoster().getPresence(userJid);
        Resourcepart resource = presence.getFrom().getResourceOrNull();
        if (resource != null) {
            jid = JidCreate.entityFullFrom(userJid, resource);
        }

        message.setTo(jid);
        message.setBody(VELVETOR_NAMESPACE+VELVETOR_NAMESPACE_LOCATION_CONC);
        message.setStanzaId(VelvetorStanzaIdUtils.newStanzaId());

        XTExtension xtExtension = new XTExtension();
        xtExtension.addTagExtension(new LocationExtension(location));
        if (firstPresence) {
            xtExtension.addTagExtension(new VCardExtension(myVCard));
        }
        message.addExtension(xtExtension);
        message.addExtension(new ChatMarkersElements.MarkableExtension());

        sendStanzaAsync(message, callback, lastXtChatMessage);
    }

    /**
     * No markable or vCard extension is added, and null is passed as the last message, so
     * listener.failed receives null. getHistoryMessages treats this stanza as the deletion point
     * of the history.
     */
    public void sendDeletedMessage(EntityBareJid userJid, OnStanzaReplyListener listener) throws SmackException.NotConnectedException, InterruptedException {
        Message message = new Message();
        message.setType(Message.Type.chat);
        Jid jid = userJid;
        Presence presence = XTRosterManager.getInstance().getRoster().getPresence(userJid);

        Resourcepart resource = presence.getFrom().getResourceOrNull();
        if (resource != null) {
            jid = JidCreate.entityFullFrom(userJid, resource);
        }

        message.setTo(jid);
        message.setBody(VELVETOR_NAMESPACE+VELVETOR_NAMESPACE_DELETED_CONC);
        message.setStanzaId(VelvetorStanzaIdUtils.newStanzaId());

        XTExtension xtExtension = new XTExtension();
        xtExtension.addTagExtension(new DeletedExtension());
        message.addExtension(xtExtension);

        sendStanzaAsync(message, listener, null);

    }

    /**
     * A non-null callback is needed here and in every sender, because sendStanzaAsync calls
     * callback.send without a check.
     */
    public void sendQuoteXTAdMessage(EntityBareJid userJid, XTAd xtAd, XTChatMessage lastXTChatMessage, boolean firstPresence, @Nonnull OnStanzaReplyListener callback) {
        Objects.requireNonNull(xtAd, "XTAd is null");
        Message message = new Message();
        message.setType(Message.Type.chat);

        Jid jid = userJid;

        Presence presence = XTRosterManager.getInstance().getRoster().getPresence(userJid);
        Resourcepart resource = presence.getFrom().getResourceOrNull();
        if (resource != null) {
            jid = JidCreate.entityFullFrom(userJid, resource);
        }

        message.setTo(jid);
        message.setBody(VELVETOR_NAMESPACE+VELVETOR_NAMESPACE_XTAD_CONC);
        message.setStanzaId(VelvetorStanzaIdUtils.newStanzaId());

        XTExtension xtExtension = new XTExtension();
        xtExtension.addTagExtension(new QuoteAdExtension(xtAd));
        if (firstPresence) {
            xtExtension.addTagExtension(new VCardExtension(myVCard));
        }
        message.addExtension(xtExtension);
        message.addExtension(new ChatMarkersElements.MarkableExtension());

        sendStanzaAsync(message, callback, lastXTChatMessage);
    }

    /// XTChatMarker ==================================================================================================
    public void sendReceivedMarkerWithDebounce(Jid userJid, String localId, OnMarkerSent callback) {
        // Markers addressed to a jid with the current user's local part are dropped at once, so
        // the client never marks its own messages.
        if (XTChatConnectionManager.getInstance().getConnection().getUser().getLocalpartOrThrow().equals(userJid.getLocalpartOrThrow())) return;

        // The send is handed to receiverDebouncer keyed by userJid with a 1000 ms delay, so the
        // callback fires later, on the debouncer's schedule.
        receiverDebouncer.debounce(userJid, new Runnable() {
            @Override
            public void run() {
                sendMarker(userJid.asEntityBareJidOrThrow(), callback, new ChatMarkersElements.ReceivedExtension(localId), userJid.getResourceOrNull());
            }
        }, DEBOUNCER_MARKER_TIMER, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends at once with no own-user check, which is the form getHistoryMessages uses.
     */
    public void sendReceivedMarker(Jid userJid, String localId, OnMarkerSent callback) {
        sendMarker(userJid.asEntityBareJidOrThrow(), callback, new ChatMarkersElements.ReceivedExtension(localId), userJid.getResourceOrNull());
    }

    /**
     * The resource comes from the given jid and falls back to the roster presence; with neither,
     * the marker goes to the bare jid. On NotConnected or Interrupted the error is printed and the
     * callback is skipped, so a chained displayed marker is not sent.
     */
    private void sendMarker(EntityBareJid userJid, OnMarkerSent callback, ExtensionElement extensionElement, Resourcepart resourcepart) {
        Jid jid = userJid;
        Resourcepart resource = resourcepart;
        if (resource == null) {
            Presence presence = XTRosterManager.getInstance().getRoster().getPresence(userJid);
            resource = presence.getFrom().getResourceOrNull();
        }
        Message markerMessage = new Message();
        markerMessage.setType(Message.Type.chat);

        if (resource != null) {
            jid = JidCreate.entityFullFrom(userJid, resource);
        }

        markerMessage.setTo(jid);
        markerMessage.setBody(VELVETOR_MARKER_BODY);
        markerMessage.setStanzaId(VelvetorStanzaIdUtils.newStanzaId());
        markerMessage.addExtension(extensionElement);
        try {
            XTChatConnectionManager.getInstance().getConnection().sendStanza(markerMessage);
            if (callback != null) {
                callback.onFinish();
            }

        } catch (SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void sendDisplayedMarkerWithDebounce(Jid userJid, String localId) {
        if (XTChatConnectionManager.getInstance().getConnection().getUser().getLocalpartOrThrow().equals(userJid.getLocalpartOrThrow())) return;

        // Same own-user check and 1000 ms debounce as the received version, but with its own
        // debouncer and no callback.
        displayedDebouncer.debounce(userJid, new Runnable() {
            @Override
            public void run() {
                sendMarker(userJid.asEntityBareJidOrThrow(), null, new ChatMarkersElements.DisplayedExtension(localId), userJid.getResourceOrNull());
            }
        }, DEBOUNCER_MARKER_TIMER, TimeUnit.MILLISECONDS);
    }

    /**
     * Immediate send with no callback and no own-user check.
     */
    public void sendDisplayedMarker(Jid userJid, String localId) {
        sendMarker(userJid.asEntityBareJidOrThrow(), null, new ChatMarkersElements.DisplayedExtension(localId), userJid.getResourceOrNull());
    }

    /// ChatState ==================================================================================
    public void sendChatState(EntityBareJid userJid, ChatState chatState) throws SmackException.NotConnectedException, InterruptedException {
        // Chat states always go to the bare jid with a no-store hint, which asks the server to
        // keep them out of the archive that the history queries read.
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setTo(userJid);
        message.setStanzaId(VelvetorStanzaIdUtils.newStanzaId());
        message.addExtension(new ChatStateExtension(chatState));
        NoStoreHint.set(message);
        XTChatConnectionManager.getInstance().getConnection().sendStanza(message);
    }


    /// Other ==========================================================================================
    public String getPhotoDefaultName() {
        // context is set in init, so these three getters fail before it runs.
        return context.getResources().getString(R.string.photo);
    }
    public String getLocationDefaultName() {
        return context.getResources().getString(R.string.location);
    }
    public String getQuotedAdDefaultName() {
        return context.getResources().getString(R.string.ad);
    }

    /// Private methods =====================================================================================
    private void sendStanzaAsync(Message messageStanza, OnStanzaReplyListener callback, XTChatMessage lastXtChatMessage) {
        // The id goes out before the stanza is sent, so callers can track the message at once; the
        // send itself runs on AsyncTask's executor, off the calling thread.
        callback.send(messageStanza.getStanzaId());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The filter accepts only stanzas carrying this message's id, so the first such
                // stanza that arrives within 20 000 ms completes the send.
                SmackFuture<Message, Exception> reply = XTChatConnectionManager.getInstance().getConnection().sendAsync(messageStanza, new StanzaFilter() {
                            @Override
                            public boolean accept(Stanza stanza) {
                                return messageStanza.getStanzaId().equals(stanza.getStanzaId());
                            }
                        },20_000);
                // Not done yet: the stanza went out, and a NotConnectedException after this only
                // ends the wait for a reply.
                final boolean sent = !reply.isDone();
                // A timeout (NoResponseException) is never reported, and NotConnectedException is
                // ignored once the stanza went out; every other error reaches callback.failed with
                // the last message the caller passed in.
                reply.onError(
                        new ExceptionCallback<Exception>() {
                            @Override
                            public void processException(Exception exception) {
                                if (exception instanceof SmackException.NoResponseException
                                        || sent && exception instanceof SmackException.NotConnectedException) {
                                    return;
                                } else {
                                    callback.failed(lastXtChatMessage, exception);
                                }

                                // A stanza error of type modify also triggers a reload of the
                                // block-list privacy list, after callback.failed has already run;
                                // any exception from the reload is printed.
                                if (exception instanceof XMPPException) {
                                    if (((XMPPException.XMPPErrorException)exception).getStanzaError().getType() == StanzaError.Type.MODIFY) {
                                        try {
                                            XTChatPrivacyListHandler.getInstance().updatedPrivacyList(XTChatPrivacyListHandler.getInstance().getBlockListNamespace());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                );
            }
        });

    }
}
