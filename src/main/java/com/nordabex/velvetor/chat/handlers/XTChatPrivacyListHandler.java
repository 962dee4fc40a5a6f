/*
 * Keeps a server-side XMPP privacy list named "blocklist" as the user's block list. It caches the
 * list's items in memory and mirrors each change into the local chat database and private storage.
 * Reads and writes run one at a time on a single-thread executor: each block or unblock loads the
 * list through getBlockListSync, sends the whole updated list, adjusts the default list and only
 * then replaces the cache. After each write, updateBlockDatabases builds enriched entries on its
 * own thread and passes them to XTChatPrivateStorageHandler. Because the handler is registered as
 * a PrivacyListListener, it refetches the cache whenever the server reports a list update. init
 * must run before any method that uses the privacy manager.
 */
package com.nordabex.velvetor.chat.handlers;

import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.database.XTPrivateStorage;
import com.nordabex.velvetor.chat.model.PrivacyItemWithLastMessage;
import com.nordabex.velvetor.chat.model.XTRosterItem;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smackx.privacy.PrivacyListListener;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.xml.sax.SAXException;

public class XTChatPrivacyListHandler implements IPrivacyList, PrivacyListListener {
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile XTChatPrivacyListHandler mInstance;
    private final String BLOCKLIST_NAMESPACE = "blocklist";
    /**
     * The executor has one core thread, one maximum thread and an unbounded queue, so tasks run
     * strictly in submission order. This keeps the read-modify-write steps of block, unblock and
     * refresh from interleaving.
     */
    private final ThreadPoolExecutor serialExecutor = new ThreadPoolExecutor(1,
            1, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    public interface OnBlockListListener {
        void onFinish(List<PrivacyItem> privacyList);
        void onFailed(Throwable e);
    }
    interface OnBlockListCountListener {
        void onFinish(int count);
        void onFailed(Throwable e);
    }
    public interface OnBlockListener {
        void onFinish();
        void onFailed(Throwable e);
    }
    public interface OnIsBlockedListener {
        void onFinish(boolean blocked);
        void onFailed(Throwable e);
    }
    /**
     * Set by blockContactWithNickname and consumed once by updateBlockDatabases for an item found
     * neither in the roster nor in stored data. It is then reset to null.
     */
    private String nickname_blocked_contact;
    private PrivacyListManager privacyManager;
    /**
     * Null until the list is loaded, and also when the server had no list. It is written on the
     * executor thread, in init on the caller's thread, and read from any thread.
     */
    private List<PrivacyItem> privacyListCached;

    private XTChatPrivacyListHandler() {

    }
    public static XTChatPrivacyListHandler getInstance() {
        if (mInstance == null) {
            synchronized (XTChatPrivacyListHandler.class) {
                if (mInstance == null) {
                    mInstance = new XTChatPrivacyListHandler();
                }
            }
        }
        return mInstance;
    }

    /**
     * Registers this handler as a listener so server-side changes refresh the cache, then loads
     * the list synchronously on the calling thread. The listener receives null if the server has
     * no list.
     */
    public void init(PrivacyListManager privacyManager, OnBlockListListener blockListener) {
        Objects.requireNonNull(privacyManager, "Privacy list not is initialized");
        this.privacyManager = privacyManager;
        this.privacyManager.addListener(this);
        getBlockListSync(blockListener);
    }

    public void addUpdateBlockListener(PrivacyListListener privacyListListener) {
        privacyManager.addListener(privacyListListener);
    }
    public void removeUpdateBlockListener(PrivacyListListener privacyListListener) {
        privacyManager.removeListener(privacyListListener);
    }
    /**
     * The load is queued behind any pending block or unblock, so the callback sees the list as it
     * is after those writes.
     */
    public void getBlockList(OnBlockListListener blockListListener)  {
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getBlockListSync(blockListListener);
            }
        });
    }
    /**
     * Calls exactly one of onFinish or onFailed. Once the cache is set, no server request is made.
     * The cached list object itself is handed out, so a caller that mutates it also changes the
     * cache.
     */
    private void getBlockListSync(OnBlockListListener blockListListener) {
        try {
            if (privacyListCached == null) {
                privacyListCached = privacyManager.getPrivacyList(BLOCKLIST_NAMESPACE).getItems();
                blockListListener.onFinish(privacyListCached);
            } else {
                blockListListener.onFinish(privacyListCached);
            }

        } catch (SmackException.NoResponseException | SmackException.NotConnectedException | InterruptedException e) {
            blockListListener.onFailed(e);
        } catch (XMPPException.XMPPErrorException e) {
            var error = e.getStanzaError().getCondition();

            // A missing block list on the server means nothing is blocked yet
            if (StanzaError.Condition.item_not_found.equals(error)) {
                blockListListener.onFinish(null);
            } else {
                blockListListener.onFailed(e);
            }
        }
    }
    /**
     * May be null; see the field.
     */
    public List<PrivacyItem> getPrivacyListCached() {
        return privacyListCached;
    }

    /**
     * The nickname is stored before the block task is queued. A second call made before the first
     * database update runs overwrites it.
     */
    public void blockContactWithNickname(@Nonnull Jid jid, String nickname, OnBlockListener blockListener) {
        nickname_blocked_contact = nickname;
        blockContact(jid, new OnBlockListener() {
            @Override
            public void onFinish() {
                if (blockListener != null) {
                    blockListener.onFinish();
                }
            }

            @Override
            public void onFailed(Throwable e) {
                if (blockListener != null) {
                    blockListener.onFailed(e);
                }
            }
        });
    }
    /**
     * Runs on the executor: it loads the current list, appends the bare JID as a deny item, sends
     * the full list, makes it the default, and only then updates the cache and databases.
     */
    public void blockContact(Jid jid, OnBlockListener blockListener){
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getBlockListSync(new OnBlockListListener() {
                    public void onFinish(List<PrivacyItem> privacyList) {
                        try {
                            List<PrivacyItem> privacyItems = new ArrayList<>();

                            // The server has no list yet, so a one-item list is created with order
                            // 0 and made the default, which makes the server apply it.
                            if (privacyList == null) {
                                privacyItems.add(new PrivacyItem(PrivacyItem.Type.jid, jid.asBareJid(), false , 0));
                                privacyManager.updatePrivacyList(BLOCKLIST_NAMESPACE, privacyItems);
                                privacyManager.setDefaultListName(BLOCKLIST_NAMESPACE);
                                privacyListCached = privacyItems;
                                updateBlockDatabases(privacyItems);
                                if (blockListener != null) {
                                    blockListener.onFinish();
                                }


                                return;
                            }

                            // An existing item with the same bare JID fails with
                            // ItemAlreadyBlockedException, and nothing is sent to the server.
                            for (var privacyItem : privacyList) {
                                if (privacyItem.getValue().contentEquals(jid.asBareJid())) {
                                    throw new ItemAlreadyBlockedException();
                                }
                            }

                            privacyItems.addAll(privacyList);
                            // The new item's order is the old size. For example, items with orders
                            // 0, 1 and 2 give the new item order 3. This relies on unblock keeping
                            // the orders consecutive.
                            privacyItems.add(new PrivacyItem(PrivacyItem.Type.jid, jid.asBareJid(), false, privacyList.size()));

                            // The full list is sent, replacing the server's copy of "blocklist".
                            privacyManager.updatePrivacyList(BLOCKLIST_NAMESPACE, privacyItems);
                            XMPPException.XMPPErrorException error = null;
                            // A conflict is ignored; any other error is rethrown to the catch
                            // below. In that case the server list has already been updated, while
                            // the cache and databases are not.
                            try {
                                privacyManager.setDefaultListName(BLOCKLIST_NAMESPACE);
                            } catch (XMPPException.XMPPErrorException e) {
                                // A conflict when setting the default list is ignored
                                if (e.getStanzaError().getCondition() != StanzaError.Condition.conflict) {
                                    error = e;
                                }
                            }
                            if (error != null) {
                                throw error;
                            }
                            // The cache is replaced only after the server has accepted the list.
                            privacyListCached = privacyItems;
                            updateBlockDatabases(privacyItems);

                            if (blockListener != null) {
                                blockListener.onFinish();
                            }
                        } catch (InterruptedException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | SmackException.NoResponseException | ItemAlreadyBlockedException e) {
                            notifyFailed(blockListener, e);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        notifyFailed(blockListener, e);
                        e.printStackTrace();
                    }
                });
            }
        });
    }

    /**
     * Runs on the executor: it removes the bare JID's item and sends the remaining items with
     * renumbered orders. A JID that is not in the list fails with UserNotBlocked.
     */
    public void unblockContact(Jid jid, OnBlockListener blockListener) {
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getBlockListSync(new OnBlockListListener() {
                    @Override
                    public void onFinish(List<PrivacyItem> privacyList) {
                        try {
                            if (privacyList == null) {
                                if (blockListener != null) {
                                    notifyFailed(blockListener, new UserNotBlocked());
                                }
                                return;
                            }

                            for (var privacyItem : privacyList) {
                                if (privacyItem.getValue().contentEquals(jid.asBareJid())) {
                                    // privacyList is the same object held in privacyListCached,
                                    // so the item is removed from a copy and the cache changes
                                    // only after the server update.
                                    List<PrivacyItem> remainingItems = new ArrayList<>(privacyList);
                                    remainingItems.remove(privacyItem);
                                    List<PrivacyItem> listItems = new ArrayList<>(remainingItems.size());
                                    // Renumbering example: removing B from A(0), B(1), C(2) sends
                                    // A(0), C(1). Every rebuilt item is a jid-type deny item.
                                    int index = 0;
                                    // Rebuild the remaining items with consecutive orders
                                    for (var listItem : remainingItems) {
                                        listItems.add(new PrivacyItem(PrivacyItem.Type.jid, listItem.getValue(), false, index));
                                        index++;
                                    }
                                    // A list without items is removed, which the server
                                    // refuses for the default list: it stops being the default.
                                    if (listItems.isEmpty()) {
                                        privacyManager.declineDefaultList();
                                    }
                                    privacyManager.updatePrivacyList(BLOCKLIST_NAMESPACE, listItems);
                                    // The database update is given listItems directly, and the
                                    // cache is replaced afterwards on this same thread.
                                    updateBlockDatabases(listItems);
                                    privacyListCached = listItems;
                                    if (blockListener != null) {
                                        blockListener.onFinish();
                                    }
                                    return;
                                }
                            }

                            // Reached only when no item matched the JID.
                            if (blockListener != null) {
                                notifyFailed(blockListener, new UserNotBlocked());
                            }

                        } catch (InterruptedException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | SmackException.NoResponseException e) {
                            if (blockListener != null) {
                                notifyFailed(blockListener, e);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        if (blockListener != null) {
                            notifyFailed(blockListener, e);
                        }
                        e.printStackTrace();
                    }
                });
            }
        });
    }
    /**
     * Starts a new thread for each call, outside the executor, so two updates can overlap. For
     * each privacy item it picks, in order: the stored entry or a new roster-based entry when the
     * bare JID matches a roster id; else the stored entries for that JID; else a new entry named
     * with the pending nickname. Items that match none of these are left out of the list handed to
     * the private storage handler.
     */
    private void updateBlockDatabases(List<PrivacyItem> privacyList) {
        new Thread() {
            @Override
            public void run() {
                List<PrivacyItemWithLastMessage> privacyItemWithLastMessage = new ArrayList<>();
                // Read once here; the stored block list is read again inside the loop for items
                // not in the roster.
                String blockList = ChatDatabase.getInstance().getPrivateStorageListValue(XTPrivateStorage.PrivateStorageType.blocked.getType());
                for (PrivacyItem privacyItem : privacyList) {
                    try {
                        // The roster and the stored list are re-read for every privacy item.
                        List<XTRosterItem> rosterItems = ChatDatabase.getInstance().getRosterWithoutDeletedAndArchived(null);
                        List<PrivacyItemWithLastMessage> privacyItemWithLastMessages =
                                ChatDatabase.getInstance().getPrivacyListFromString(blockList);

                        // A value may be a JID with a local part or a domain-only JID.
                        Jid entityBareJid = JidCreate.bareFrom(privacyItem.getValue());
                        PrivacyItemWithLastMessage existingPrivacyItem = null;
                        // If several stored entries match, the last one wins.
                        for (var privateData : privacyItemWithLastMessages) {
                            if (privateData.getValue().equals(privacyItem.getValue())) {
                                existingPrivacyItem = privateData;

                            }
                        }
                        boolean handledOnce = false;
                        // Each roster entry whose id equals the bare JID string adds one entry, so
                        // duplicate roster ids add duplicates.
                        for (int i = 0; i < rosterItems.size(); i++) {
                            var rosterItem = rosterItems.get(i);
                            if (rosterItem.getId().equals(entityBareJid.toString())) {
                                privacyItemWithLastMessage.add((existingPrivacyItem != null ? existingPrivacyItem : new PrivacyItemWithLastMessage(privacyItem, rosterItem.getLastMessage().getId(), new Date(), XTPrivateStorage.PrivateStorageType.blocked, rosterItem.getDialogName())));
                                handledOnce = true;
                            }
                        }
                        // Not in the roster: reuse the stored entry or fall back to the nickname given on blocking
                        if (!handledOnce) {
                                        // This branch runs once after the roster pass, also
                                        // when the roster is empty.
                                        boolean found = false;
                                        var privacyItemList = ChatDatabase.getInstance().getPrivacyListFromString(ChatDatabase.getInstance().getPrivateStorageListValue(XTPrivateStorage.PrivateStorageType.blocked.getType()));

                                        for (PrivacyItemWithLastMessage privateData : privacyItemList) {
                                            if (privateData.getValue().contentEquals(entityBareJid)) {
                                                found = true;
                                                privacyItemWithLastMessage.add(privateData);
                                            }
                                        }

                                    if (!found) {
                                        Date date = new Date();
                                        // Only the first unmatched item gets the nickname, because
                                        // it is cleared right after use.
                                        if (nickname_blocked_contact != null) {
                                            privacyItemWithLastMessage.add(new PrivacyItemWithLastMessage(privacyItem, null, date, XTPrivateStorage.PrivateStorageType.blocked, nickname_blocked_contact));
                                            nickname_blocked_contact = null;
                                        }

                                    }
                        }

                    } catch (ParserConfigurationException | IOException | SAXException | ParseException e) {
                        // A parse failure skips only the current item; the others are still
                        // collected.
                        e.printStackTrace();
                    }
                }

                // The new list replaces the stored block data on the server and in the database. A
                // null callback means the result is not reported.
                XTChatPrivateStorageHandler.getInstance().updateBlockPrivateDataFromList(privacyItemWithLastMessage, null);
                this.interrupt();
            }
        }.start();
    }
    /**
     * Returns 0 when the list has not been loaded or the server has none.
     */
    public int blockListCount() {
        return privacyListCached == null ? 0 : privacyListCached.size();

    }

    /**
     * Checks only the cache, without a server call, so it returns false before the list is loaded.
     */
    public boolean isBlocked(Jid jid){
        if (privacyListCached == null){
            return false;
        }
        for (PrivacyItem item : privacyListCached) {
            if (item.getValue().contentEquals(jid.asBareJid())) {
                return true;
            }
        }
        return false;
    }

    private void notifyFailed(@Nullable OnBlockListener blockListener, Throwable e){
        if (blockListener != null){
            blockListener.onFailed(e);
        }
    }
    @Override
    public void setPrivacyList(String listName, List<PrivacyItem> listItem) {

    }

    @Override
    public void updatedPrivacyList(String s) {
        // Queued on the executor so the refresh is ordered with block and unblock tasks. The list
        // name passed in is not used: "blocklist" is always refetched. On error the old cache is
        // kept.
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    privacyListCached = privacyManager.getPrivacyList(BLOCKLIST_NAMESPACE).getItems();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public String getBlockListNamespace() {
        return BLOCKLIST_NAMESPACE;
    }

    /**
     * Extends Throwable directly, so it reaches onFailed the same way server errors do and must be
     * named in the catch clause.
     */
    class ItemAlreadyBlockedException extends Throwable {
        ItemAlreadyBlockedException() {
            super("Item already blocked");
        }
    }
    class UserNotBlocked extends Throwable {

    }
}
