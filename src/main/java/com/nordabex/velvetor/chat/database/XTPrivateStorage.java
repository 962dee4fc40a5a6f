/*
 * Room entity that holds one string value per jid and namespace. A unique index on the pair means
 * a second row with the same jid and namespace conflicts on insert. The nested enum names the two
 * known kinds of stored entry by their string ids, and the Builder creates rows only when all
 * three strings are set.
 */
package com.nordabex.velvetor.chat.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(
        indices = {@Index(value = {"jid", "namespace"}, unique = true)}
)
public class XTPrivateStorage {

    // Left at 0 by the Builder so Room generates it on insert.
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String jid;

    public String namespace;

    public String value;

    public XTPrivateStorage() {}

    private XTPrivateStorage(final String jid, final String namespace, final String value) {
        this.jid = jid;
        this.namespace = namespace;
        this.value = value;
    }

    public enum PrivateStorageType {
        blocked("block"),
        archived("archive");

        private String _id;

        PrivateStorageType(@NonNull String type) {
            _id = type;
        }

        public String getType() {
            return _id;
        }

        /**
         * Reverses getType: block and archive map back to their constants. Any other string throws
         * IllegalArgumentException, and a null string throws NullPointerException from the switch.
         */
        public PrivateStorageType fromId(String type) {
            switch (type) {
                case "block":
                    return blocked;

                case "archive":
                    return archived;

                default:
                    throw new IllegalArgumentException("Invalid PrivateStorage Type: " + type);
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String mJid;
        private String mNamespace;
        private String mValue;

        public final Builder setNameSpace(final String namespace) {
            mNamespace = namespace;
            return this;
        }

        public final Builder setValue(final String value) {
            mValue = value;
            return this;
        }

        public final Builder setJid(final String jid) {
            mJid = jid;
            return this;
        }

        /**
         * Jid, namespace and value must all be non-null; otherwise it throws NullPointerException.
         */
        public final XTPrivateStorage build() {
            if (mJid != null && mNamespace != null && mValue != null) return new XTPrivateStorage(mJid, mNamespace, mValue);
            else throw new NullPointerException("namespace or value is null");
        }
    }
}
