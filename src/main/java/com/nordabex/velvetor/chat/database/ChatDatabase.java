package com.nordabex.velvetor.chat.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.gson.internal.bind.util.ISO8601Utils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.chat.model.PrivacyItemWithLastMessage;
import com.nordabex.velvetor.chat.model.XTRosterItem;
import com.nordabex.velvetor.chat.utils.ParseUtils;
import com.nordabex.velvetor.model.XTChatMessage;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.network.Client;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jxmpp.jid.impl.JidCreate;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Any change to these entities needs a version bump and a matching migration added in
 * getInstance(), or opening an existing install fails.
 */
@Database(entities = {RosterItem.class, XTPrivateStorage.class}, version = 2, exportSchema = false)
public abstract class ChatDatabase extends RoomDatabase {
    // Room instantiates a generated subclass, so this tag is that subclass's simple name, not
    // "ChatDatabase".
    private final String TAG = this.getClass().getSimpleName();
    private static ChatDatabase instance;
    private static Context context;
    private static String userLocalPart;
    private static final String CHAT_DATABASE_SHARED_PREFERENCE_KEY = "_chat_database";
    private static final String MIGRATION_NAMESPACE_SHARED_PREFERENCE_KEY = "_migration_namespace";

    public static void setPreInstance(Context context) {
        ChatDatabase.context = context;
    }

    public static synchronized ChatDatabase getInstance() {
        // setPreInstance must have been called first. The application context is taken from it
        // when building.
        if (context == null) throw new NullPointerException("Context is null");
        // A closed instance is rebuilt, and the cached local part is cleared so it is read again
        // from the live connection for the new instance.
        if (instance == null || !instance.isOpen()) {
            instance = Room.databaseBuilder(context.getApplicationContext(),
                    ChatDatabase.class, "chat_database")
                    .addMigrations(MIGRATION_1_2)
                    .build();
            userLocalPart = null;
        }
        return instance;
    }

    public static boolean hasContext() {
        return context != null;
    }

    // The static reference is cleared before closing, so the next getInstance() builds a fresh
    // database instead of returning this closed one.
    public void closeDb() {
        instance = null;
        userLocalPart = null;
        close();
    }

    public abstract RosterDao rosterDao();
    public abstract PrivateStorageDao privacyItemDao();

    // Adds only the private storage table; roster rows are kept as they are. The columns must
    // match the XTPrivateStorage entity exactly, because Room checks the schema after migrating.
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE `xt_private_storage` (`id` INTEGER NOT NULL, "
                    + "`jid` TEXT NOT NULL,"
                    + "`namespace` TEXT NOT NULL,"
                    + "`value` TEXT NOT NULL,"
                    + "PRIMARY KEY(`id`))");
        }
    };

    private String getUserLocalPart() {
        // The value is only cached while connected. When offline this returns null and is retried
        // on the next call.
        if (userLocalPart == null && XTChatConnectionManager.getInstance().isConnected()) {
            userLocalPart = XTChatConnectionManager.getInstance().getConnection().getUser().getLocalpart().toString();
        }
        return userLocalPart;
    }

    public List<XTRosterItem> getRosterWithoutDeletedAndArchived(@Nullable String userLocalPart) throws IOException, SAXException, ParserConfigurationException, ParseException {
        if (userLocalPart == null) {
            userLocalPart = getUserLocalPart();
        }
        Log.i(TAG, "getRosterWithoutDeletedAndArchived called");
        List<RosterItem> entities = rosterDao().getRoster(userLocalPart);
        List<XTRosterItem> result = new ArrayList<>();
        List<PrivacyItemWithLastMessage> archivedList = getPrivacyListFromString(getPrivateStorageListValue(XTPrivateStorage.PrivateStorageType.archived.getType()));

        for (RosterItem item : entities) {
            // Rows whose last message is the deleted marker are left out of the result.
            if (item.lastMessage.equals("xmpp:app:velvetor:deleted")) continue;
            boolean isArchived = false;
            for (PrivacyItemWithLastMessage privacy : archivedList) {
                // Archived entries are matched on the local part of the privacy value. A value
                // with no local part makes getLocalpartOrThrow throw.
                if (item.jidRosterUser.equals(JidCreate.from(privacy.getValue()).getLocalpartOrThrow().toString())) {
                    isArchived = true;
                    break;
                }
            }
            if (isArchived) continue;
            Date lastItemDate = new Date(item.date);
            List<XTChatUser> users = new ArrayList<>(1);
            XTChatUser user = new XTChatUser(item.jidRosterUser, item.username);
            // An empty stored photo name means "no avatar" and clears it explicitly. A null name
            // falls through to the string overload.
            if (item.photoName != null && item.photoName.length() == 0) {
                user.setVelvetorAvatar((URL) null);
            } else {
                user.setVelvetorAvatar(item.photoName);
            }
            users.add(user);
            XTRosterItem chatItem = new XTRosterItem(users, item.username);
            // Mirrors the avatar rule above: an empty name gives an empty photo string, not the
            // user's avatar.
            if (item.photoName != null && item.photoName.length() == 0) {
                chatItem.setPhotoByString("");
            } else {
                chatItem.setPhotoByString(user.getAvatar());
            }
            chatItem.setLastMessageDate(lastItemDate);
            XTChatMessage last = new XTChatMessage(item.messageId, ParseUtils.parseVelvetorNamespace(item.lastMessage), user);
            last.setDate(lastItemDate);
            chatItem.setLastMessage(last);
            chatItem.setUnreadMessageCount(item.unreadCount);
            result.add(chatItem);
        }
        return result;
    }

    public List<XTRosterItem> getRoster(@Nullable String userLocalPart) throws IOException, SAXException, ParserConfigurationException, ParseException {
        if (userLocalPart == null) {
            userLocalPart = getUserLocalPart();
        }
        Log.i(TAG, "getRoster called");
        List<RosterItem> entities = rosterDao().getRoster(userLocalPart);
        List<XTRosterItem> result = new ArrayList<>();
        getPrivacyListFromString(getPrivateStorageListValue(XTPrivateStorage.PrivateStorageType.archived.getType()));

        for (RosterItem item : entities) {
            Date lastItemDate = new Date(item.date);
            List<XTChatUser> users = new ArrayList<>(1);
            XTChatUser user = new XTChatUser(item.jidRosterUser, item.username);
            if (item.photoName != null && item.photoName.length() == 0) {
                user.setVelvetorAvatar((URL) null);
            } else {
                user.setVelvetorAvatar(item.photoName);
            }
            users.add(user);
            XTRosterItem chatItem = new XTRosterItem(users, item.username);
            if (item.photoName != null && item.photoName.length() == 0) {
                chatItem.setPhotoByString("");
            } else {
                chatItem.setPhotoByString(user.getAvatar());
            }
            chatItem.setLastMessageDate(lastItemDate);
            XTChatMessage last = new XTChatMessage(item.messageId, ParseUtils.parseVelvetorNamespace(item.lastMessage), user);
            last.setDate(lastItemDate);
            chatItem.setLastMessage(last);
            chatItem.setUnreadMessageCount(item.unreadCount);
            result.add(chatItem);
        }
        return result;
    }

    public XTRosterItem getRosterItem(String userLocalPart, String rosterUserLocalPart) throws EmptyDatabaseException {
        RosterItem item = rosterDao().getItemWithRosterUser(userLocalPart, rosterUserLocalPart);
        // A missing row is reported by throwing, never by returning null.
        if (item == null) throw new EmptyDatabaseException();
        List<XTChatUser> users = new ArrayList<>(1);
        XTChatUser user = new XTChatUser(item.jidRosterUser, item.username);
        users.add(user);
        XTRosterItem chatItem = new XTRosterItem(users, item.username);
        chatItem.setLastMessageDate(new Date(item.date));
        XTChatMessage last = new XTChatMessage(item.messageId, ParseUtils.parseVelvetorNamespace(item.lastMessage), user);
        last.setDate(new Date(item.date));
        if (item.photoName != null && item.photoName.length() == 0) {
            user.setVelvetorAvatar((URL) null);
        } else {
            user.setVelvetorAvatar(item.photoName);
        }
        chatItem.setLastMessage(last);
        chatItem.setLastMessageDate(last.getCreatedAt());
        if (item.photoName != null && item.photoName.length() == 0) {
            chatItem.setPhotoByString("");
        } else {
            chatItem.setPhotoByString(user.getAvatar());
        }
        return chatItem;
    }

    public void updateRosterFromXTRosterItemList(List<XTRosterItem> list) {
        boolean migrated = false;
        for (XTRosterItem item : list) {
            RosterItem roster = getItem(item);
            if (roster == null) {
                rosterDao().addRoster(createRosterItem(item));
            } else {
                basicRosterItemSetup(roster, item);
                // The namespace rewrite runs only for existing rows whose last message equals the
                // localized image or location text.
                if (hasLastMessageImage(roster) || hasLastMessageLocation(roster)) {
                    migrationNamespace(roster);
                    migrated |= !hasLastMessageImage(roster) && !hasLastMessageLocation(roster);
                }
                rosterDao().updateItem(roster);
            }
        }
        if (migrated) {
            context.getSharedPreferences(CHAT_DATABASE_SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE).edit()
                    .putBoolean(MIGRATION_NAMESPACE_SHARED_PREFERENCE_KEY, true).apply();
        }
    }

    public void updateItemFromXTRosterItem(XTRosterItem item) {
        RosterItem roster = getItem(item);
        if (roster == null) {
            rosterDao().addRoster(createRosterItem(item));
        } else {
            basicRosterItemSetup(roster, item);
            rosterDao().updateItem(roster);
        }
    }
    
    // Upsert keyed on namespace. The existing row's id is reused so the update replaces that row.
    // With no match, or a null list, a new row is inserted.
    private void updateXTPrivateStorage(XTPrivateStorage item) {
        String userJid = XTChatConnectionManager.getInstance().getConnection().getUser().asBareJid().getLocalpartOrThrow().toString();
        List<XTPrivateStorage> entities = privacyItemDao().getPrivacyItemsList(userJid);
        if (entities != null) {
            for (XTPrivateStorage storage : entities) {
                if (storage.namespace.equals(item.namespace)) {
                    item.id = storage.id;
                    privacyItemDao().updatePrivateStorageItem(item);
                    return;
                }
            }
        }
        privacyItemDao().addPrivateStorageItem(item);
    }

    public String getItemPhoto(String user, String receiver) {
        return rosterDao().getPhoto(user, receiver);
    }

    public void updateItemUnreadCount(XTRosterItem item, int unread) {
        RosterItem roster = getItem(item);
        if(roster == null) {
            roster = createRosterItem(item);
            updateUnreadCount(roster, unread);
            rosterDao().addRoster(roster);
            return;
        }
        updateUnreadCount(roster, unread);
        rosterDao().updateItem(roster);
    }

    public Date getMostRecentMessageDate(String jidUser) {
        return new Date(rosterDao().getDateOfRecentlyMessage(jidUser));
    }

    public Date getMostRecentMessageDate(String jidUser, String rosterJidUser) {
        return new Date(rosterDao().getDateOfRecentlyMessage(jidUser, rosterJidUser));
    }

    public String getMostRecentMessageId(String jidUser) {
        return rosterDao().getIdOfRecentlyMessage(jidUser);
    }

    public String getMostRecentMessageId(String jidUser, String rosterJidUser) {
        return rosterDao().getIdOfRecentlyMessage(jidUser, rosterJidUser);
    }

    public String getMostRecentMessageBody(String jidUser, String rosterJidUser) {
        return rosterDao().getBodyOfMostRecentMessage(jidUser, rosterJidUser);
    }

    public int getUnreadCount(XTRosterItem item) {
        RosterItem roster = getItem(item);
        // Requires a stored row. getItem returns null when there is none, and this line then
        // throws NullPointerException.
        return roster.unreadCount;
    }

    private RosterItem getItem(XTRosterItem item) {
        return rosterDao().getItemWithRosterUser(getUserLocalPart(), JidCreate.bareFromOrThrowUnchecked(item.getId()).getLocalpartOrThrow().toString());
    }

    private XTPrivateStorage getPrivacyStorageItem(XTPrivateStorage item) {
        return privacyItemDao().getItem(item.jid, item.namespace, item.value);
    }

    // When the item has no last message, it is filled from the stored row first. If no row exists,
    // the exception is thrown before any field is assigned, so the row is left unchanged.
    private void basicRosterItemSetup(RosterItem rosterItem, XTRosterItem xtRosterItem) {
        try {
            if (xtRosterItem.getLastMessage() == null) {
                setItemWithDatabaseItem(xtRosterItem);
            }
            rosterItem.lastMessage = xtRosterItem.getLastMessage().getText();
            // The photo is replaced only when the dialog photo is a valid URL, and only its file
            // name is kept. A URL whose path ends in avatar.jpg stores "avatar.jpg". Otherwise the
            // stored name stays.
            rosterItem.photoName =
                    URLUtil.isValidUrl(xtRosterItem.getDialogPhoto()) ? FilenameUtils.getName(xtRosterItem.getDialogPhoto()) : rosterItem.photoName;
            rosterItem.messageId = xtRosterItem.getLastMessage().getId();
            rosterItem.date = xtRosterItem.getLastMessageDate().getTime();
            rosterItem.username = xtRosterItem.getDialogName();
        } catch (ExceptionDatabaseElement e) {
            e.printStackTrace();
        }
    }

    private void updateUnreadCount(RosterItem rosterItem, int unread) {
        rosterItem.unreadCount = unread;
    }

    private RosterItem createRosterItem(XTRosterItem xtRosterItem) {
        RosterItem rosterItem;
        Objects.requireNonNull(xtRosterItem);
        try {
            if (xtRosterItem.getLastMessage() == null) {
                setItemWithDatabaseItem(xtRosterItem);
            }
            rosterItem = RosterItem.builder()
                    .setUserJid(getUserLocalPart())
                    .setUsername(xtRosterItem.getDialogName())
                    .setJidRosterItem(JidCreate.bareFromOrThrowUnchecked(xtRosterItem.getId()).getLocalpartOrThrow().toString())
                    .setDate(xtRosterItem.getLastMessage().getCreatedAt().getTime())
                    .setUrlPhoto(
                            URLUtil.isValidUrl(xtRosterItem.getDialogPhoto()) ? FilenameUtils.getName(xtRosterItem.getDialogPhoto()) : "")
                    .setLastMessage(xtRosterItem.getLastMessage().getText())
                    .setIdMessage(xtRosterItem.getLastMessage().getId())
                    .build();
        } catch (ExceptionDatabaseElement e) {
            // Fallback when there is no last message and no stored row. The text is empty, the id
            // is EMPTY_ID, and the date is the item's last message date or, if that is null, the
            // current time.
            e.printStackTrace();
            rosterItem = RosterItem.builder()
                    .setUserJid(getUserLocalPart())
                    .setUsername(xtRosterItem.getDialogName())
                    .setJidRosterItem(
                            JidCreate.bareFromOrThrowUnchecked(xtRosterItem.getId()).getLocalpartOrThrow().toString())
                    .setDate(
                            (xtRosterItem.getLastMessageDate() != null ? xtRosterItem.getLastMessageDate() : new Date()).getTime())
                    .setUrlPhoto(
                            URLUtil.isValidUrl(xtRosterItem.getDialogPhoto()) ? FilenameUtils.getName(xtRosterItem.getDialogPhoto()) : "")
                    .setLastMessage("")
                    .setIdMessage(XTChatMessage.EMPTY_ID)
                    .build();
        }

        return rosterItem;
    }

    private XTPrivateStorage createPrivacyItem(XTPrivateStorage storage) {
        Objects.requireNonNull(storage);
        String userJid = XTChatConnectionManager.getInstance().getConnection().getUser().asBareJid().getLocalpartOrThrow().toString();
        return XTPrivateStorage.builder()
                .setNameSpace(storage.namespace)
                .setValue(storage.value)
                .setJid(userJid)
                .build();
    }

    // Copies the stored text as is, without the namespace parsing done when rows are read back as
    // roster items.
    private void setItemWithDatabaseItem(XTRosterItem xtRosterItem) throws ExceptionDatabaseElement {
        RosterItem item = getItem(xtRosterItem);
        if (item == null) throw new ExceptionDatabaseElement();
        XTChatUser user = new XTChatUser(xtRosterItem.getId(), xtRosterItem.getDialogName());
        XTChatMessage last = new XTChatMessage(item.messageId, item.lastMessage, user);
        last.setDate(new Date(item.date));
        xtRosterItem.setLastMessage(last);
        xtRosterItem.setLastMessageDate(new Date(item.date));
    }

    private List<XTPrivateStorage> getPrivacyStorageList() {
        String userJid = Client.getInstance().getUserId();
        return privacyItemDao().getPrivacyItemsList(userJid);
    }

    public String getPrivateStorageListValue(String name) {
        // Reads are keyed by Client's user id. Writes in this class use the connection's local
        // part.
        String userJid = Client.getInstance().getUserId();
        return privacyItemDao().getValue(userJid, name);
    }

    public List<PrivacyItemWithLastMessage> getPrivacyListFromString(String list) throws ParserConfigurationException, IOException, SAXException, ParseException {
        // A null or empty string gives an empty list and is never parsed.
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        List<PrivacyItemWithLastMessage> privacyItems = new ArrayList<>();
        if (list == null || list.length() == 0) {
            return privacyItems;
        }
        InputSource is = new InputSource(new StringReader(list));
        Document doc = db.parse(is);
        NodeList items = doc.getElementsByTagName("item");

        for (int i = 0; i < items.getLength(); i++) {
            // The first child node of each item must be an element carrying "id" and "timestamp"
            // attributes. Otherwise this line throws.
            String jid = items.item(i).getChildNodes().item(0).getAttributes().getNamedItem("id").getNodeValue();
            String dateString = items.item(i).getChildNodes().item(0).getAttributes().getNamedItem("timestamp").getNodeValue();
            // A timestamp that is not ISO 8601 throws ParseException out of this method.
            Date timestamp = ISO8601Utils.parse(dateString, new ParsePosition(0));
            String nickname = null;
            if (items.item(i).getAttributes().getNamedItem("nickname") != null) {
                nickname = items.item(i).getAttributes().getNamedItem("nickname").getNodeValue();
            }
            PrivacyItem.Type type = PrivacyItem.Type.valueOf(items.item(i).getAttributes().getNamedItem("type").getNodeValue());
            String value = items.item(i).getAttributes().getNamedItem("value").getNodeValue();
            // An item is allowed only when an action attribute exists and is not "deny". A missing
            // action counts as deny.
            boolean isAllow = items.item(i).getAttributes().getNamedItem("action") != null && !items.item(i).getAttributes().getNamedItem("action").getNodeValue().equals("deny");
            // The order defaults to 0 only when action is absent. With an action present, "order"
            // must exist and be numeric, or parsing throws.
            long order = items.item(i).getAttributes().getNamedItem("action") == null ? 0 : Long.parseLong(items.item(i).getAttributes().getNamedItem("order").getNodeValue());
            PrivacyItem item = new PrivacyItem(type, value, isAllow, order);
            // The type is decided once from the whole string, so every item in one list gets the
            // same type: blocked if the blocked type appears anywhere, archived otherwise.
            XTPrivateStorage.PrivateStorageType storageType = list.contains(XTPrivateStorage.PrivateStorageType.blocked.getType()) ? XTPrivateStorage.PrivateStorageType.blocked : XTPrivateStorage.PrivateStorageType.archived;
            PrivacyItemWithLastMessage privacyItem = new PrivacyItemWithLastMessage(item, jid, timestamp, storageType, nickname);
            privacyItems.add(privacyItem);
        }

        return privacyItems;
    }

    public void savePrivateStorage(List<PrivacyItemWithLastMessage> listToSave, String namespace) {
        if (listToSave == null) return;
        // Builds a <list name='namespace'> element around each item's XML. A null list returns
        // early and leaves storage unchanged.
        StringBuilder r = new StringBuilder("<list name='" + namespace + "'>");
        for (PrivacyItemWithLastMessage privacyItem : listToSave) {
            r.append(privacyItem.toXML());
        }
        r.append("</list>");
        String userJid = XTChatConnectionManager.getInstance().getConnection().getUser().asBareJid().getLocalpartOrThrow().toString();
        updateXTPrivateStorage(XTPrivateStorage.builder().setNameSpace(namespace).setValue(r.toString()).setJid(userJid).build());
    }

    private class ExceptionDatabaseElement extends Exception {
        ExceptionDatabaseElement() {
            super("Database element error");
        }
    }

    // This extends Throwable, not Exception, so a catch (Exception) block will not catch it.
    // Callers must catch it by name or as Throwable.
    public class EmptyDatabaseException extends Throwable {
        EmptyDatabaseException() {}
    }
    
    // One-time rewrite of localized image/location previews into namespace markers
    private void migrationNamespace(RosterItem item) {
        android.content.Context context = VelveTorApplication.getAppContext();

        android.content.pm.PackageManager manager = context.getPackageManager();

        try {
            android.content.pm.PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);

            long version;
            // getLongVersionCode exists from API 28. Older releases only offer the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = info.getLongVersionCode();
            } else {
                //noinspection deprecation
                version = info.versionCode;
            }

            SharedPreferences preferences = ChatDatabase.context.getSharedPreferences(CHAT_DATABASE_SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
            boolean isMigrated = preferences.getBoolean(MIGRATION_NAMESPACE_SHARED_PREFERENCE_KEY, false);

            // The flag lives in a shared preference file, not on the row, and is set by the
            // caller once the whole list has been processed. Every matching item that reaches
            // this point while the package name lacks ".betatest" and the version code is above
            // 60 is rewritten. Calls after the flag is set leave their item as it is.
            if (!info.packageName.contains(".betatest") && version > 60 && !isMigrated) {
                // Location is tested before image. The caller only gets here when one of the two
                // localized strings matched, so one branch normally applies.
                if (hasLastMessageLocation(item)) {
                    String namespace = "xmpp:app:velvetor:location";
                    item.lastMessage = namespace;
                } else if (hasLastMessageImage(item)) {
                    String namespace = "xmpp:app:velvetor:photo";
                    item.lastMessage = namespace;
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private boolean hasLastMessageLocation(RosterItem item) {
        return item.lastMessage.equals(context.getResources().getString(R.string.location));
    }
    
    private boolean hasLastMessageImage(RosterItem item) {
        return item.lastMessage.equals(context.getResources().getString(R.string.image));
    }
}
