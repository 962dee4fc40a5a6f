/*
 * Maps one row of the roster table: an owning account jid (user_jid) paired with a contact jid
 * (roster_user), plus the latest message's id, body and date, a photo name and an unread count.
 * RosterDao_Impl fills the public fields directly through the no-arg constructor when reading
 * rows. New items come from the Builder, which requires both jids and leaves id and unreadCount at
 * 0.
 */
package com.nordabex.velvetor.chat.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "roster",
        indices = {@Index(value = {"user_jid"})})
public class RosterItem {

    // 0 means the item is not yet stored: the insert statements turn id 0 into NULL so SQLite
    // generates the key.
    @PrimaryKey(autoGenerate = true)
    @NonNull
    public long id;

    @ColumnInfo(name = "user_jid", index = true)
    public String userJid;

    @ColumnInfo(name = "username")
    public String username;

    @ColumnInfo(name = "roster_user")
    public String jidRosterUser;

    @ColumnInfo(name = "message_id")
    public String messageId;

    @ColumnInfo(name = "date")
    public long date;

    @ColumnInfo(name = "url_photo")
    public String photoName;

    @ColumnInfo(name = "last_message")
    public String lastMessage;

    @ColumnInfo(name = "unread_count")
    public int unreadCount;

    // Used when reading rows. Every field starts at its default and is then set from the cursor.
    public RosterItem() {
    }

    // Has no unreadCount or id parameter, so built items start with both at 0.
    private RosterItem(String userJid, final String username, String jidRosterItem, long date, final String urlPhoto, final String lastMessage, final String messageId) {
        this.userJid = userJid;
        this.username = username;
        this.jidRosterUser = jidRosterItem;
        this.date = date;
        this.photoName = urlPhoto;
        this.lastMessage = lastMessage;
        this.messageId = messageId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String userJid;
        private String username;
        private String jidRosterItem;
        private long date;
        private String urlPhoto;
        private String lastMessage;
        private String messageId;

        public final Builder setUserJid(final String mJid) {
            userJid = mJid;
            return this;
        }

        public final Builder setUsername(final String username) {
            this.username = username;
            return this;
        }

        public final Builder setJidRosterItem(final String mJid) {
            this.jidRosterItem = mJid;
            return this;
        }

        public final Builder setDate(final long time) {
            date = time;
            return this;
        }

        public final Builder setUrlPhoto(final String urlPhoto) {
            this.urlPhoto = urlPhoto;
            return this;
        }

        public final Builder setLastMessage(final String message) {
            lastMessage = message;
            return this;
        }

        public final Builder setIdMessage(final String idMessage) {
            this.messageId = idMessage;
            return this;
        }

        /**
         * Throws NullPointerException if either jid is missing. Username, photo and message fields
         * may stay null, and date defaults to 0.
         */
        public final RosterItem build() {
            if (userJid != null && jidRosterItem != null) {
                return new RosterItem(userJid, username, jidRosterItem, date, urlPhoto, lastMessage, messageId);
            } else {
                throw new NullPointerException("jid or roster item is null");
            }
        }
    }
}
