/*
 * Stores enriched block and archive lists as XMPP private data under two app namespaces, and
 * mirrors each list into the local chat database. Each writer builds a VelvetorPrivateData for its
 * namespace, attaches the entries as a VelvetorPrivacyListExtension, sends it, and then saves the
 * same entries locally. A failed server write therefore leaves the local copy unchanged.
 * initPrivateData reads both namespaces back from the server and overwrites the local copies. init
 * must run first, because it stores the PrivateDataManager and registers the parsers that the
 * reads depend on.
 */
package com.nordabex.velvetor.chat.handlers;

import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.database.XTPrivateStorage;
import com.nordabex.velvetor.chat.model.PrivacyItemWithLastMessage;
import com.nordabex.velvetor.chat.model.XTRosterItem;
import com.nordabex.velvetor.chat.model.VelvetorPrivacyListExtension;
import com.nordabex.velvetor.chat.model.VelvetorPrivateData;
import com.nordabex.velvetor.chat.providers.XTChatPrivateDataProvider;
import com.nordabex.velvetor.network.Client;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jivesoftware.smackx.iqprivate.packet.PrivateData;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xml.sax.SAXException;

public class XTChatPrivateStorageHandler {
    private static volatile XTChatPrivateStorageHandler mInstance;
    private final String STORAGE_NAMESPACE = ":storage";
    /**
     * These give "xmpp:app:velvetor:storage:block" and "xmpp:app:velvetor:storage:archive". They must
     * match the providers registered in init and the namespaces passed to getPrivateData.
     */
    private final String BLOCK_NAMESPACE = "xmpp:app:velvetor" + STORAGE_NAMESPACE + ":block";
    private final String ARCHIVE_NAMESPACE = "xmpp:app:velvetor" + STORAGE_NAMESPACE + ":archive";
    /**
     * Null until init is called.
     */
    private PrivateDataManager privateDataManager;

    private XTChatPrivateStorageHandler() {

    }

    public static XTChatPrivateStorageHandler getInstance(){
        if (mInstance == null) {
            synchronized (XTChatPrivateStorageHandler.class) {
                if (mInstance == null) {
                    mInstance = new XTChatPrivateStorageHandler();
                }
            }
        }
        return mInstance;
    }

    /**
     * Registers the parser for both namespaces under the element "velvetor". Without it, server
     * replies to getPrivateData are not parsed by XTChatPrivateDataProvider.
     */
    public void init(PrivateDataManager privateDataManager){
        this.privateDataManager = privateDataManager;
        PrivateDataManager.addPrivateDataProvider("velvetor", BLOCK_NAMESPACE, new XTChatPrivateDataProvider());
        PrivateDataManager.addPrivateDataProvider("velvetor", ARCHIVE_NAMESPACE, new XTChatPrivateDataProvider());
    }

    public interface OnPrivateStorageUpdate {
        void onFinish();
        void onError(Throwable e);
        void onError();
    }

    /**
     * Gets the block list through the privacy handler, so this runs on that handler's executor
     * thread, and the callback does too. If the server has no list or loading fails, neither
     * callback method is called.
     */
    public void updatePrivateData(OnPrivateStorageUpdate callback) {
        XTChatPrivacyListHandler.getInstance().getBlockList(new XTChatPrivacyListHandler.OnBlockListListener() {
            @Override
            public void onFinish(List<PrivacyItem> privacyList) {
                if (privacyList == null) {
                    return;
                }
                VelvetorPrivateData privateData = new VelvetorPrivateData(BLOCK_NAMESPACE);
                List<PrivacyItemWithLastMessage> privacyItemWithLastMessage = new ArrayList<>(privacyList.size());
                for (PrivacyItem privacyItem : privacyList) {
                   try {
                       // The roster item is looked up by the current user id and the JID's local
                       // part. An item whose lookup throws one of the caught exceptions is logged
                       // and left out.
                       XTRosterItem rosterItem = ChatDatabase.getInstance().getRosterItem(Client.getInstance().getUserId(), JidCreate.from(privacyItem.getValue()).getLocalpartOrThrow().toString());
                       privacyItemWithLastMessage.add(new PrivacyItemWithLastMessage(privacyItem, rosterItem.getLastMessage().getId(), rosterItem.getLastMessageDate(), XTPrivateStorage.PrivateStorageType.blocked, rosterItem.getDialogName()));
                   } catch (XmppStringprepException | ChatDatabase.EmptyDatabaseException e) {
                       e.printStackTrace();
                   }
                }
                privateData.addExtension(new VelvetorPrivacyListExtension(privacyItemWithLastMessage));
                try {
                    // The server is written first, then the database. On a server error, the
                    // database is not touched and onError() is called without an argument.
                    privateDataManager.setPrivateData(privateData);
                    ChatDatabase.getInstance().savePrivateStorage(privacyItemWithLastMessage, XTPrivateStorage.PrivateStorageType.blocked.getType());
                    callback.onFinish();
                } catch (SmackException.NoResponseException | SmackException.NotConnectedException | XMPPException.XMPPErrorException | InterruptedException e) {
                    e.printStackTrace();
                    callback.onError();
                }
            }

            @Override
            public void onFailed(Throwable e) {

            }
        });
    }

    /**
     * A null list counts as nothing to store and is reported as success. The privacy handler calls
     * this from its database-update thread with a null callback.
     */
    public void updateBlockPrivateDataFromList(List<PrivacyItemWithLastMessage> privacyList, @Nullable OnPrivateStorageUpdate callback) {
        if (privacyList == null) {
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        try {
            VelvetorPrivateData privateData = new VelvetorPrivateData(BLOCK_NAMESPACE);
            privateData.addExtension(new VelvetorPrivacyListExtension(privacyList));
            privateDataManager.setPrivateData(privateData);
            ChatDatabase.getInstance().savePrivateStorage(privacyList, XTPrivateStorage.PrivateStorageType.blocked.getType());
            if (callback != null) {
                callback.onFinish();
            }
        } catch (InterruptedException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | SmackException.NoResponseException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
        }
    }

    /**
     * With updateToServer false, the list is saved only to the local database, for example for
     * data that came from the server.
     */
    public void updateArchivePrivateDataFromList(boolean updateToServer, List<PrivacyItemWithLastMessage> privacyList, OnPrivateStorageUpdate callback) {
        if (privacyList == null) {
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        try {
            if (updateToServer) {
                VelvetorPrivateData privateData = new VelvetorPrivateData(ARCHIVE_NAMESPACE);
                privateData.addExtension(new VelvetorPrivacyListExtension(privacyList));
                privateDataManager.setPrivateData(privateData);
            }
            ChatDatabase.getInstance().savePrivateStorage(privacyList, XTPrivateStorage.PrivateStorageType.archived.getType());
            if (callback != null) {
                callback.onFinish();
            }
        } catch (InterruptedException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | SmackException.NoResponseException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
        }
    }
    /**
     * Same steps as the archive writer with updateToServer true, but errors propagate to the
     * caller. A null list returns without any change.
     */
    public void updateArchivePrivateDataFromListSync(List<PrivacyItemWithLastMessage> privacyList) throws InterruptedException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, SmackException.NoResponseException {
        if (privacyList == null) {
            return;

        }

            VelvetorPrivateData privateData = new VelvetorPrivateData(ARCHIVE_NAMESPACE);
            privateData.addExtension(new VelvetorPrivacyListExtension(privacyList));
            privateDataManager.setPrivateData(privateData);
            ChatDatabase.getInstance().savePrivateStorage(privacyList, XTPrivateStorage.PrivateStorageType.archived.getType());

    }

    /**
     * Blocks the calling thread while both namespaces are read in turn. If the block read fails,
     * nothing is saved. If the archive read fails, the block data has already been saved. Each
     * reply is serialized back to XML and parsed into entries by getPrivacyListFromString.
     */
    void initPrivateData(OnPrivateStorageUpdate callback) {
        try {
            // The element name "velvetor" and the namespace must match a provider registered in
            // init, or the reply is not parsed by XTChatPrivateDataProvider.
            PrivateData privateData = privateDataManager.getPrivateData("velvetor", BLOCK_NAMESPACE);
            var blockedPrivacyListWithLastMessage = ChatDatabase.getInstance().getPrivacyListFromString(privateData.toXML().toString());
            ChatDatabase.getInstance().savePrivateStorage(blockedPrivacyListWithLastMessage, XTPrivateStorage.PrivateStorageType.blocked.getType());

            privateData = privateDataManager.getPrivateData("velvetor", ARCHIVE_NAMESPACE);
            var archivedPrivacyListWithLastMessage = ChatDatabase.getInstance().getPrivacyListFromString(privateData.toXML().toString());
            ChatDatabase.getInstance().savePrivateStorage(archivedPrivacyListWithLastMessage, XTPrivateStorage.PrivateStorageType.archived.getType());

            callback.onFinish();
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException | ParserConfigurationException | IOException | ParseException | SAXException e) {
            e.printStackTrace();
            callback.onError();
        }
    }

}
