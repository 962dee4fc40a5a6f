package com.nordabex.velvetor.chat.handlers;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.chat.adapters.DialogListCustomAdapter;
import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.database.XTPrivateStorage;
import com.nordabex.velvetor.chat.extensions.DeletedExtension;
import com.nordabex.velvetor.chat.model.CacheVCard;
import com.nordabex.velvetor.chat.model.PrivacyItemWithLastMessage;
import com.nordabex.velvetor.chat.model.XTChatVCard;
import com.nordabex.velvetor.chat.model.XTRosterItem;
import com.nordabex.velvetor.model.XTChatMessage;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.network.Client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterUtil;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.mam.MamManager;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.FullJid;
import org.jxmpp.jid.Jid;

/**
 * Process-wide keeper of the chat roster. It answers subscription requests, builds the chat list
 * from the roster, the contacts' vCards and the newest archived (MAM) messages, stores it in
 * ChatDatabase and tells the chat screens. Loads run one at a time on a single worker thread.
 */
public final class XTRosterManager {

    public enum RosterLoadingState {
        /** Connecting and logging in. */
        CONNECTION,
        /** Logged in; the roster and the last messages are being read. */
        LOADING,
        LOADED,
        FAILED
    }

    public interface OnHistoryNextLastDbMessage {
        /**
         * Archived messages newer than the newest one stored, oldest first.
         */
        void onReceived(List<Forwarded> forwardedList);
    }

    public interface OnVCardUpdated {
        void vCardUpdate(FullJid from, XTChatVCard vCard);
    }

    public interface OnRosterItemsLoaded {
        /**
         * The chat list without deleted and archived chats, newest first.
         */
        void rosterItemsLoaded(List<XTRosterItem> items);

        /**
         * One chat added to the roster after the list was loaded.
         */
        void rosterItemLoaded(XTRosterItem item);

        void rosterItemsLoadingFailed();
    }

    private static final String DELETED_BODY = XTChatManager.VELVETOR_NAMESPACE + XTChatManager.VELVETOR_NAMESPACE_DELETED_CONC;

    private static XTRosterManager instance;

    private final MutableLiveData<RosterLoadingState> state = new MutableLiveData<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final XTChatMarkerHandler xtChatMarkerHandler = new XTChatMarkerHandler();
    private final XTChatPresenceHandler xtChatPresenceHandler = new XTChatPresenceHandler();

    private final Set<OnVCardUpdated> vCardUpdatedListeners = new CopyOnWriteArraySet<>();
    private final Set<OnRosterItemsLoaded> rosterItemsLoadedListeners = new CopyOnWriteArraySet<>();
    private volatile OnHistoryNextLastDbMessage onHistoryNextLastDbMessage;

    private volatile CacheVCard cacheVCard = new CacheVCard();
    /**
     * False while a full load runs. Roster pushes that arrive meanwhile are covered by that load.
     */
    private volatile boolean rosterLoaded = false;

    /**
     * Subscription requests are approved, and the requester is asked for its presence in turn, so
     * both sides end up with a mutual subscription.
     */
    private final SubscribeListener subscribeListener = (from, subscribeRequest) -> SubscribeListener.SubscribeAnswer.ApproveAndAlsoRequestIfRequired;

    /**
     * A presence carrying vcard-temp:x:update means the contact changed its vCard.
     */
    private final StanzaListener vCardPresenceListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            Presence presence = (Presence) stanza;
            if (!xtChatPresenceHandler.isVCardPresence(presence) || presence.getFrom() == null) {
                return;
            }
            FullJid from = presence.getFrom().asFullJidIfPossible();
            AbstractXMPPConnection connection = XTChatConnectionManager.getInstance().getConnection();
            if (from == null || connection.getUser() == null || from.asBareJid().equals(connection.getUser().asBareJid())) {
                return;
            }
            executor.execute(() -> updateVCard(from));
        }
    };

    private final RosterListener rosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<Jid> addresses) {
            if (!rosterLoaded) {
                return;
            }
            executor.execute(() -> loadAddedEntries(addresses));
        }

        @Override
        public void entriesUpdated(Collection<Jid> addresses) {
        }

        @Override
        public void entriesDeleted(Collection<Jid> addresses) {
        }

        @Override
        public void presenceChanged(Presence presence) {
        }
    };

    public static synchronized XTRosterManager getInstance() {
        if (instance == null) {
            instance = new XTRosterManager();
        }
        return instance;
    }

    private XTRosterManager() {
    }

    public MutableLiveData<RosterLoadingState> getState() {
        return state;
    }

    /**
     * Runs after every login. Listener registration is idempotent, so a reconnect on the same
     * connection adds nothing twice. Subscribe requests buffered before this call are approved
     * here; later ones go through the roster's subscribe listener.
     */
    public void init(AbstractXMPPConnection connection, List<Presence> pendingSubscribes) {
        Roster roster = Roster.getInstanceFor(connection);
        roster.addSubscribeListener(subscribeListener);
        roster.addRosterListener(rosterListener);
        connection.addAsyncStanzaListener(vCardPresenceListener, StanzaTypeFilter.PRESENCE);

        for (Presence subscribe : new ArrayList<>(pendingSubscribes)) {
            try {
                BareJid from = subscribe.getFrom().asBareJid();
                Presence subscribed = new Presence(Presence.Type.subscribed);
                subscribed.setTo(from);
                connection.sendStanza(subscribed);
                RosterUtil.askForSubscriptionIfRequired(roster, from);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The roster of the current connection. The connection must exist.
     */
    public Roster getRoster() {
        return Roster.getInstanceFor(XTChatConnectionManager.getInstance().getConnection());
    }

    /**
     * Queues a full load. Its result reaches the OnRosterItemsLoaded listeners from the worker
     * thread.
     */
    public void initLoadingRoster() {
        rosterLoaded = false;
        executor.execute(this::loadRoster);
    }

    /**
     * Asks the server for the roster again, then queues a full load.
     */
    public void reloadRoster() throws Exception {
        getRoster().reload();
        initLoadingRoster();
    }

    /**
     * Adds the contact to the roster and asks for its presence subscription.
     */
    public void sendSubscription(EntityBareJid jid, String name) throws SmackException.NotLoggedInException, SmackException.NoResponseException, InterruptedException, SmackException.NotConnectedException, XMPPException.XMPPErrorException {
        getRoster().createEntry(jid, name, null);
    }

    /**
     * Forgets the user's cached vCards and chat list, and closes the chat database so the next
     * user does not see them.
     */
    public void notifyLogout() {
        rosterLoaded = false;
        cacheVCard = new CacheVCard();
        if (ChatDatabase.hasContext()) {
            executor.execute(() -> ChatDatabase.getInstance().closeDb());
        }
        new Handler(Looper.getMainLooper()).post(() -> DialogListCustomAdapter.getInstance().clear());
    }

    /**
     * From the cache only; a contact not cached gets the default vCard.
     */
    public XTChatVCard getCachedVCard(EntityBareJid jid) {
        return cacheVCard.getElement(jid);
    }

    /**
     * Reloads the vCard from the server, blocking; on failure the default vCard is returned.
     */
    public XTChatVCard updateVCardCachedElement(EntityBareJid jid) {
        return cacheVCard.updateElement(jid);
    }

    public void setOnHistoryNextLastDbMessage(OnHistoryNextLastDbMessage listener) {
        onHistoryNextLastDbMessage = listener;
    }

    public void addOnVCardUpdateListener(OnVCardUpdated listener) {
        vCardUpdatedListeners.add(listener);
    }

    public void removeOnVCardUpdateListener(OnVCardUpdated listener) {
        vCardUpdatedListeners.remove(listener);
    }

    public void addRosterItemsLoadedListener(OnRosterItemsLoaded listener) {
        rosterItemsLoadedListeners.add(listener);
    }

    public void removeRosterItemsLoadedListener(OnRosterItemsLoaded listener) {
        rosterItemsLoadedListeners.remove(listener);
    }

    /**
     * The open chat first gets what was archived after the newest stored message, so it catches up
     * with messages missed while offline. Then every roster entry is rebuilt and stored, and the
     * list without deleted and archived chats is handed to the listeners.
     */
    private void loadRoster() {
        state.postValue(RosterLoadingState.LOADING);
        try {
            Roster roster = getRoster();
            if (!roster.isLoaded()) {
                roster.reloadAndWait();
            }

            OnHistoryNextLastDbMessage historyListener = onHistoryNextLastDbMessage;
            if (historyListener != null) {
                try {
                    Date newestStored = ChatDatabase.getInstance().getMostRecentMessageDate(Client.getInstance().getUserId());
                    MamManager.MamQuery mamQuery = XTChatManager.getInstance().getHistoryNextDate(newestStored);
                    historyListener.onReceived(XTChatManager.getInstance().sortForwardedByDate(mamQuery));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // From here on an entry the server pushes is loaded after this load (the executor runs
            // one task at a time), so none pushed while the entries are rebuilt is missed.
            rosterLoaded = true;
            List<XTRosterItem> items = new ArrayList<>();
            for (RosterEntry entry : roster.getEntries()) {
                EntityBareJid jid = entry.getJid().asEntityBareJidIfPossible();
                if (jid == null) {
                    continue;
                }
                cacheVCard.setElement(entry);
                items.add(buildRosterItem(jid, entry.getName()));
            }

            ChatDatabase.getInstance().updateRosterFromXTRosterItemList(items);
            for (XTRosterItem item : items) {
                ChatDatabase.getInstance().updateItemUnreadCount(item, item.getUnreadCount());
            }

            List<XTRosterItem> shown = ChatDatabase.getInstance().getRosterWithoutDeletedAndArchived(null);
            state.postValue(RosterLoadingState.LOADED);
            for (OnRosterItemsLoaded listener : rosterItemsLoadedListeners) {
                listener.rosterItemsLoaded(shown);
            }
        } catch (Exception e) {
            e.printStackTrace();
            state.postValue(RosterLoadingState.FAILED);
            for (OnRosterItemsLoaded listener : rosterItemsLoadedListeners) {
                listener.rosterItemsLoadingFailed();
            }
        }
    }

    /**
     * Entries pushed by the server after the load, for example a new contact whose subscription
     * went through.
     */
    private void loadAddedEntries(Collection<Jid> addresses) {
        Roster roster = getRoster();
        for (Jid address : addresses) {
            EntityBareJid jid = address.asEntityBareJidIfPossible();
            if (jid == null) {
                continue;
            }
            try {
                RosterEntry entry = roster.getEntry(jid);
                if (entry != null) {
                    cacheVCard.setElement(entry);
                }
                XTRosterItem item = buildRosterItem(jid, entry != null ? entry.getName() : null);
                // No archived message yet: the chat is created by the first message instead.
                if (item.getLastMessage() == null) {
                    continue;
                }
                ChatDatabase.getInstance().updateItemFromXTRosterItem(item);
                ChatDatabase.getInstance().updateItemUnreadCount(item, item.getUnreadCount());
                for (OnRosterItemsLoaded listener : rosterItemsLoadedListeners) {
                    listener.rosterItemLoaded(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Name and avatar come from the cached vCard, falling back to the roster name and the stored
     * photo. The last message and the unread count come from the newest archived messages; for a
     * blocked contact only those before the block date count. An archived chat with a message newer
     * than the one recorded at archiving is unarchived. If the archive cannot be read, the item has
     * no last message and ChatDatabase keeps the stored one.
     */
    private XTRosterItem buildRosterItem(EntityBareJid jid, String rosterName) {
        XTChatVCard vCard = cacheVCard.getElement(jid);
        String name = vCard.getNickName() != null ? vCard.getNickName() : rosterName;

        XTChatUser user = new XTChatUser(jid.getLocalpart().toString(), name);
        String avatar = vCard.getVelvetorAvatar();
        if (avatar != null && !avatar.isEmpty()) {
            user.setVelvetorAvatar(avatar);
        } else {
            user.setVelvetorAvatar((String) null);
        }
        List<XTChatUser> users = new ArrayList<>(1);
        users.add(user);
        XTRosterItem item = new XTRosterItem(users, name);
        item.setPhotoByString(user.getAvatar());

        try {
            PrivacyItemWithLastMessage blocked = findStoredItem(XTPrivateStorage.PrivateStorageType.blocked, jid);
            MamManager.MamQuery mamQuery = blocked != null && blocked.getMessageDate() != null
                    ? XTChatManager.getInstance().getLastSixMessage(jid, blocked.getMessageDate())
                    : XTChatManager.getInstance().getLastSixMessage(jid);
            List<Forwarded> forwardedList = XTChatManager.getInstance().sortForwardedByDate(mamQuery);

            BareJid myJid = XTChatConnectionManager.getInstance().getConnection().getUser().asBareJid();
            Forwarded last = null;
            boolean lastIsMine = false;
            boolean readUpToHere = false;
            int unread = 0;
            // Newest first. Unread are the peer's messages after this user's latest message or
            // displayed marker.
            for (int i = forwardedList.size() - 1; i >= 0; i--) {
                Message message = (Message) forwardedList.get(i).getForwardedStanza();
                boolean mine = message.getFrom() != null && message.getFrom().asBareJid().equals(myJid);
                if (xtChatMarkerHandler.isReceived(message) || xtChatMarkerHandler.isDisplayed(message)) {
                    if (mine && xtChatMarkerHandler.isDisplayed(message)) {
                        readUpToHere = true;
                    }
                    continue;
                }
                if (message.getBody() == null) {
                    continue;
                }
                boolean deleted = DeletedExtension.isMessageDeleted(message.toXML("").toString());
                // The peer's deletions only concern the peer's own list.
                if (deleted && !mine) {
                    continue;
                }
                if (last == null) {
                    last = forwardedList.get(i);
                    lastIsMine = mine;
                }
                if (mine) {
                    readUpToHere = true;
                } else if (!readUpToHere) {
                    unread++;
                }
            }

            if (last != null) {
                Message message = (Message) last.getForwardedStanza();
                XTChatMessage lastMessage = new XTChatMessage(message.getStanzaId(), message.getBody(), lastIsMine ? XTChatManager.getInstance().getMyChatUser() : user);
                lastMessage.setDate(last.getDelayInformation().getStamp());
                item.setLastMessage(lastMessage);
                item.setLastMessageDate(lastMessage.getCreatedAt());

                PrivacyItemWithLastMessage archived = findStoredItem(XTPrivateStorage.PrivateStorageType.archived, jid);
                if (archived != null && !DELETED_BODY.equals(message.getBody())
                        && !Objects.equals(lastMessage.getId(), archived.getMessageId())
                        && (archived.getMessageDate() == null || lastMessage.getCreatedAt().after(archived.getMessageDate()))) {
                    XTChatArchiveHandler.getInstance().unarchiveContactSync(jid);
                }
            }
            item.setUnreadMessageCount(unread);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    private PrivacyItemWithLastMessage findStoredItem(XTPrivateStorage.PrivateStorageType type, BareJid jid) throws Exception {
        String stored = ChatDatabase.getInstance().getPrivateStorageListValue(type.getType());
        for (PrivacyItemWithLastMessage item : ChatDatabase.getInstance().getPrivacyListFromString(stored)) {
            if (item.getValue().equals(jid.toString())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reloads the contact's vCard, stores its name and avatar on the chat row, if there is one,
     * then tells the listeners.
     */
    private void updateVCard(FullJid from) {
        EntityBareJid jid = from.asEntityBareJidIfPossible();
        if (jid == null) {
            return;
        }
        XTChatVCard vCard = updateVCardCachedElement(jid);
        try {
            XTRosterItem item = ChatDatabase.getInstance().getRosterItem(Client.getInstance().getUserId(), jid.getLocalpart().toString());
            if (vCard.getNickName() != null) {
                item.setDialogName(vCard.getNickName());
            }
            if (vCard.getVelvetorAvatar() != null && !vCard.getVelvetorAvatar().isEmpty()) {
                item.setPhotoByString(ChatImageURLsHandler.getInstance().getOtherImageURL(vCard.getVelvetorAvatar(), ChatImageURLsHandler.Size.THUMB));
            }
            ChatDatabase.getInstance().updateItemFromXTRosterItem(item);
        } catch (ChatDatabase.EmptyDatabaseException e) {
            // Not a chat yet; only the cache changes.
        }
        for (OnVCardUpdated listener : vCardUpdatedListeners) {
            listener.vCardUpdate(from, vCard);
        }
    }
}
