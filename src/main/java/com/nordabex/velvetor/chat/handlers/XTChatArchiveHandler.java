/*
 * Keeps the list of archived contacts, stored as one serialized privacy list in the chat
 * database's private-storage table. Every read fetches and parses that stored string again.
 * Archive and unarchive build a new list on a single-thread executor and hand it to
 * XTChatPrivateStorageHandler to persist, with the result reaching the caller through an
 * OnPrivateStorageUpdate callback. unarchiveContactSync does the same removal on the calling
 * thread and persists through the synchronous update.
 */
package com.nordabex.velvetor.chat.handlers;

import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.database.XTPrivateStorage;
import com.nordabex.velvetor.chat.model.PrivacyItemWithLastMessage;
import com.nordabex.velvetor.network.Client;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.xml.sax.SAXException;

public class XTChatArchiveHandler {

    /**
     * One core thread, one maximum thread and an unbounded queue mean queued tasks run one after
     * another in submission order. Because of this, two queued archive changes cannot both read
     * the old list and overwrite each other's result.
     */
    private final ThreadPoolExecutor serialExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private static XTChatArchiveHandler mInstance = null;

    private XTChatArchiveHandler() {
    }

    /**
     * Lazily creates the single instance. The null check is repeated inside the lock so that two
     * threads racing here still build only one.
     */
    public static XTChatArchiveHandler getInstance() {
        if (mInstance == null) {
            synchronized (XTChatArchiveHandler.class) {
                if (mInstance == null) {
                    mInstance = new XTChatArchiveHandler();
                }
            }
        }
        return mInstance;
    }

    public void init() {
    }

    /**
     * Thrown inside archiveContact when the contact is already listed; it is caught there and
     * reported through the no-argument onError.
     */
    class ItemAlreadyArchivedException extends Throwable {
        ItemAlreadyArchivedException() {
            super("Item already archived");
        }
    }

    /**
     * Passed to onError(Throwable) by unarchiveContact when the archived list is empty.
     */
    public class UserNotArchived extends Throwable {
        UserNotArchived() {}
    }

    /**
     * A missing stored value means nothing is archived yet and yields an empty mutable list;
     * otherwise the stored string is parsed into items.
     */
    private List<PrivacyItemWithLastMessage> getArchivedList() throws IOException, SAXException, ParserConfigurationException, ParseException {
        String list = ChatDatabase.getInstance().getPrivateStorageListValue(XTPrivateStorage.PrivateStorageType.archived.getType());
        if(list == null)
            return new ArrayList<>(0);
        else {
            return ChatDatabase.getInstance().getPrivacyListFromString(list);
        }
    }

    /**
     * Compares each item's value with the bare form of the JID, so a full JID such as
     * user@host/phone finds the entry user@host. Returns null when nothing matches.
     */
    public PrivacyItemWithLastMessage getArchivedItem(Jid jidItem) throws ParserConfigurationException, SAXException, IOException, ParseException {
        List<PrivacyItemWithLastMessage> list = getArchivedList();
        for (PrivacyItemWithLastMessage item: list) {
            if(item.getValue().equals(jidItem.asBareJid().toString())){
                return item;
            }
        }
        return null;
    }

    public void archiveContact(final Jid jid, final XTChatPrivateStorageHandler.OnPrivateStorageUpdate callback) {
        serialExecutor.execute(() -> {
            try {
                List<PrivacyItemWithLastMessage> list = getArchivedList();
                List<PrivacyItemWithLastMessage> newList = new ArrayList<>();
                // The newest message id and date for this contact fill the entry's last-message
                // fields, keyed by the current user id and the contact's local part. The JID must
                // therefore have a local part.
                String lastMessageDbContent = ChatDatabase.getInstance().getMostRecentMessageId(Client.getInstance().getUserId(), jid.getLocalpartOrThrow().toString());
                Date lastMessageDate = ChatDatabase.getInstance().getMostRecentMessageDate(Client.getInstance().getUserId(), jid.getLocalpartOrThrow().toString());
                // With no archived entries, the contact becomes the only item, with order 0, and
                // is persisted right away.
                if(list.size()==0){
                    PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid, jid.asBareJid(),false,0);
                    newList.add(new PrivacyItemWithLastMessage(item,lastMessageDbContent, lastMessageDate, XTPrivateStorage.PrivateStorageType.archived, null));
                    XTChatPrivateStorageHandler.getInstance().updateArchivePrivateDataFromList(true, newList, new XTChatPrivateStorageHandler.OnPrivateStorageUpdate() {
                        @Override
                        public void onFinish() {
                            callback.onFinish();
                        }

                        @Override
                        public void onError() {
                            callback.onError();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            callback.onError(throwable);
                        }
                    });
                    return;
                }
                // A contact already present aborts with ItemAlreadyArchivedException and leaves
                // the stored list unchanged.
                for (PrivacyItemWithLastMessage item : list) {
                    if(item.getValue().contentEquals(jid.asBareJid())){
                        throw new ItemAlreadyArchivedException();
                    }
                }
                newList.addAll(list);
                // The new entry is appended after the existing ones with order equal to the old
                // size: with three archived contacts (orders 0 to 2), it gets order 3.
                PrivacyItem newPItem = new PrivacyItem(PrivacyItem.Type.jid,jid.asBareJid(),false,list.size());
                newList.add(new PrivacyItemWithLastMessage(newPItem,lastMessageDbContent, lastMessageDate, XTPrivateStorage.PrivateStorageType.archived, null));
                XTChatPrivateStorageHandler.getInstance().updateArchivePrivateDataFromList(true, newList, new XTChatPrivateStorageHandler.OnPrivateStorageUpdate() {
                    @Override
                    public void onFinish() {
                        callback.onFinish();
                    }

                    @Override
                    public void onError() {
                        callback.onError();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        callback.onError(throwable);
                    }
                });
            } catch (IOException | SAXException | ParserConfigurationException | ItemAlreadyArchivedException | ParseException e) {
                e.printStackTrace();
                callback.onError();
            }
        });
    }

    /**
     * Removes the contact on the executor. shouldUpdateRemovePrivateData is passed through to the
     * storage update as its first argument, and the callback may be null.
     */
    public void unarchiveContact(final Jid jid, final XTChatPrivateStorageHandler.OnPrivateStorageUpdate callback, boolean shouldUpdateRemovePrivateData) {
        serialExecutor.execute(() -> {
            List<PrivacyItemWithLastMessage> list = null;
            try {
                list = getArchivedList();
                // An empty list reports UserNotArchived and stops without touching storage.
                if(list.size()==0){
                    if (callback != null) {
                        callback.onError(new UserNotArchived());
                    }
                    return;
                }
                try {
                    for (PrivacyItemWithLastMessage item: list) {
                        if(item.getValue().contentEquals(jid.asBareJid())){
                            // The matched item is removed from the parsed list. The break after
                            // the storage call leaves the outer loop, so iteration never resumes
                            // on the changed list.
                            list.remove(item);

                            List<PrivacyItemWithLastMessage> newList = new ArrayList<>(list.size()>0?list.size()-1:0);
                            int i = 0;

                            // The remaining entries are rebuilt with consecutive order values from
                            // 0: removing the middle of orders 0, 1 and 2 leaves the other two as
                            // 0 and 1. Each entry's last-message id and date are read again from
                            // the database rather than carried over.
                            for (PrivacyItem itemNew: list) {
                                PrivacyItem currentPrivacyItem = new PrivacyItem(PrivacyItem.Type.jid,itemNew.getValue(),false,i);
                                String lastMessageDbContent = ChatDatabase.getInstance().getMostRecentMessageId(Client.getInstance().getUserId(), JidCreate.from(itemNew.getValue()).getLocalpartOrThrow().toString());
                                Date lastMessageDate = ChatDatabase.getInstance().getMostRecentMessageDate(Client.getInstance().getUserId(), JidCreate.from(itemNew.getValue()).getLocalpartOrThrow().toString());
                                newList.add(new PrivacyItemWithLastMessage(currentPrivacyItem, lastMessageDbContent, lastMessageDate, XTPrivateStorage.PrivateStorageType.archived, null));
                                i++;
                            }

                            XTChatPrivateStorageHandler.getInstance().updateArchivePrivateDataFromList(shouldUpdateRemovePrivateData, newList, new XTChatPrivateStorageHandler.OnPrivateStorageUpdate() {
                                @Override
                                public void onFinish() {
                                    if (callback != null) {
                                        callback.onFinish();
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (callback != null) {
                                        callback.onError();
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    if (callback != null) {
                                        callback.onError(new PersistentDataArchiveException());
                                    }
                                }
                            });
                            break;
                        }
                    }
                } catch (ConcurrentModificationException e) {
                    // The list was modified while iterating; start over with a fresh copy
                    unarchiveContact(jid, callback, shouldUpdateRemovePrivateData);
                }
            } catch (IOException | SAXException | ParserConfigurationException | ParseException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Runs on the calling thread, outside the executor, and throws instead of using a callback; an
     * empty list returns without any storage call.
     */
    public void unarchiveContactSync(final Jid jid) throws ParserConfigurationException, SAXException, IOException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException, SmackException.NoResponseException, ParseException {
        List<PrivacyItemWithLastMessage> list = getArchivedList();
        if(list.size()==0){
            return;
        }

        // Removal goes through the iterator so the list can shrink while it is walked; each match
        // persists the whole remaining list.
        Iterator<PrivacyItemWithLastMessage> listIt = list.iterator();
        while (listIt.hasNext()){
            PrivacyItemWithLastMessage item = listIt.next();
            if(item.getValue().contentEquals(jid.asBareJid())){
                listIt.remove();
                XTChatPrivateStorageHandler.getInstance().updateArchivePrivateDataFromListSync(list);
            }
        }
    }

    /**
     * Counts by parsing the stored list, so each call reads the database.
     */
    public int archivedCount() throws ParserConfigurationException, SAXException, IOException, ParseException {
        List<PrivacyItemWithLastMessage> list = getArchivedList();
        return list.size();
    }

    /**
     * Uses the same bare-JID match as the archive and unarchive paths.
     */
    public boolean isArchived(Jid jid) throws ParserConfigurationException, SAXException, IOException, ParseException {
        List<PrivacyItemWithLastMessage> list = getArchivedList();
        for (PrivacyItemWithLastMessage privacyItem : list) {
            if(privacyItem.getValue().contentEquals(jid.asBareJid())){
                return true;
            }
        }
        return false;
    }

    /**
     * Stands in for the original storage failure toward unarchiveContact's caller and carries no
     * message.
     */
    class PersistentDataArchiveException extends Throwable {
        public PersistentDataArchiveException() {
            super();
        }
    }
}
