/*
 * Extends a Smack PrivacyItem with a last message's id and date, a nickname and a private storage
 * type, and writes them all as one item element. The constructor copies type, value, allow flag
 * and order from the given PrivacyItem. Filter flags are not copied, so the filter children that
 * toXML writes come from this object's own settings. The storage type decides which attributes
 * appear, and the constants name the elements and attributes used in the output.
 */
package com.nordabex.velvetor.chat.model;

import android.text.TextUtils;

import com.google.gson.internal.bind.util.ISO8601Utils;
import com.nordabex.velvetor.chat.database.XTPrivateStorage;

import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

public class PrivacyItemWithLastMessage extends PrivacyItem{
    public static final String ITEM_NAME = "item";
    public static final String IQ_FILTER_NAME = "iq";
    public static final String MESSAGE_FILTER_NAME = "message";
    public static final String PRESENCE_IN_FILTER_NAME = "presence-in";
    public static final String PRESENCE_OUT_FILTER_NAME = "presence-out";
    public static final String ACTION_ATTR_NAME = "action";
    public static final String TYPE_ATTR_NAME = "type";
    public static final String VALUE_ATTR_NAME = "value";
    public static final String ORDER_ATTR_NAME = "order";

    public static final String NICKNAME_ATTR_NAME = "nickname";
    public static final String LAST_MESSAGE_NAME = "lastMessage";
    public static final String ID_ATTR_NAME = "id";
    public static final String TIMESTAMP_ATTR_NAME = "timestamp";

    private final String messageId;
    private final Date messageDate;
    private final String nickname;
    /**
     * Only archived and blocked change the output of toXML; any other value gives the default
     * attribute set.
     */
    private XTPrivateStorage.PrivateStorageType privateStorageType;

    /**
     * The suffixes are appended to this base, for example "xmpp:app:velvetor:storage:archive".
     */
    public static final String PRIVATE_STORAGE_VELVETOR = "xmpp:app:velvetor:storage";
    public static final String PRIVATE_STORAGE_ARCHIVE_CONC = ":archive";
    public static final String PRIVATE_STORAGE_BLOCK_CONC = ":block";

    public PrivacyItemWithLastMessage(PrivacyItem privacyItem, String messageId, Date messageDate, XTPrivateStorage.PrivateStorageType privateStorageType, String nickname){
        super(privacyItem.getType(),
        privacyItem.getValue(),
        privacyItem.isAllow(),
        privacyItem.getOrder());
        this.messageId = messageId;
        this.messageDate = messageDate;
        this.privateStorageType = privateStorageType;
        this.nickname = nickname;
    }

    public Date getMessageDate() {
        return messageDate;
    }

    public String getNickname() {
        return nickname;
    }

    public String getMessageId() {
        return messageId;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        // Example: a blocked deny item with order 1, type jid, value a@b and nickname Ann starts
        // as <item action="deny" order="1" type="jid" value="a@b" nickname="Ann"><lastMessage
        // id=... and ends with </item>.
        buf.append('<').append(ITEM_NAME);
        // Archived items leave out action and order, keeping only type, value, the lastMessage
        // child and any filter children.
        if(this.privateStorageType != XTPrivateStorage.PrivateStorageType.archived){
            if (isAllow()) {
                buf.append(' ').append(ACTION_ATTR_NAME).append("=\"allow\"");
            } else {
                buf.append(' ').append(ACTION_ATTR_NAME).append("=\"deny\"");
            }
            buf.append(' ').append(ORDER_ATTR_NAME).append("=\"").append(getOrder()).append('\"');
        }
        //Optional
        if (getType() != null) {
            // Type and value are written without escaping, unlike the nickname and the message id.
            buf.append(' ').append(TYPE_ATTR_NAME).append("=\"").append(getType()).append('\"');
        }
        //Optional
        if (getValue() != null) {
            buf.append(' ').append(VALUE_ATTR_NAME).append("=\"").append(getValue()).append('\"');
        }
        if(this.privateStorageType == XTPrivateStorage.PrivateStorageType.blocked) {
            // Only blocked items carry the nickname. It is HTML-encoded so quotes and ampersands
            // cannot break the attribute; for example, A&B is written as A&amp;B.
            buf.append(' ').append(NICKNAME_ATTR_NAME).append("=\"").append(TextUtils.htmlEncode(nickname)).append('\"');
        }

        buf.append('>');
        buf.append('<').append(LAST_MESSAGE_NAME);
        // A null id is written as an empty id attribute rather than being left out.
        String messageIdToSet = messageId;
        if(messageId == null){
            messageIdToSet = "";
        }
        buf.append(' ').append(ID_ATTR_NAME).append("=\"").append(TextUtils.htmlEncode(messageIdToSet)).append('\"');
        // The date is written in UTC with milliseconds, in the ISO 8601 form ending in Z.
        String creationDate = ISO8601Utils.format(messageDate, true, TimeZone.getTimeZone("UTC"));
        buf.append(' ').append(TIMESTAMP_ATTR_NAME).append("=\"").append(creationDate).append('\"');
        buf.append("/>");

        // Filter elements follow lastMessage inside the item, in the order iq, message,
        // presence-in, presence-out.
        if (isFilterIQ()) {
            buf.append('<').append(IQ_FILTER_NAME).append("/>");
        }
        if (isFilterMessage()) {
            buf.append('<').append(MESSAGE_FILTER_NAME).append("/>");
        }
        if (isFilterPresenceIn()) {
            buf.append('<').append(PRESENCE_IN_FILTER_NAME).append("/>");
        }
        if (isFilterPresenceOut()) {
            buf.append('<').append(PRESENCE_OUT_FILTER_NAME).append("/>");
        }

        buf.append("</").append(ITEM_NAME).append('>');
        return buf.toString();
    }

}
