/*
 * Reads and writes rows of the roster table through Room. Two insertion adapters bind a
 * RosterItem's nine fields to an INSERT statement: one aborts on conflict and the other replaces
 * the conflicting row. Each write runs inside its own transaction. Each read acquires a pooled
 * RoomSQLiteQuery, binds the jids by position and runs the query on the shared RoomDatabase. It
 * maps the cursor columns back into RosterItem fields or a single value, then closes the cursor
 * and releases the statement in a finally block. Lookups filter by user_jid, some also by
 * roster_user, and most order by date descending so the newest row comes first.
 */
package com.nordabex.velvetor.chat.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class RosterDao_Impl implements RosterDao {
    /**
     * Shared by both adapters and every query. The adapters are built against it in the
     * constructor, so it must be the database that holds the roster table.
     */
    private final RoomDatabase db;

    /**
     * Used by addRoster. With OR ABORT, a row whose id already exists fails the statement instead
     * of overwriting it.
     */
    private final EntityInsertionAdapter insertionAdapterOfRosterItem;

    /**
     * Used by updateItem. With OR REPLACE, a row whose id already exists is deleted and the new
     * values are inserted in its place.
     */
    private final EntityInsertionAdapter replaceInsertionAdapterOfRosterItem;

    public RosterDao_Impl(RoomDatabase db) {
        this.db = db;
        this.insertionAdapterOfRosterItem = new EntityInsertionAdapter<RosterItem>(db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh id. An item
                // made by RosterItem.Builder keeps id 0 and so gets a new row, while a non-zero id
                // is stored as given. The order of the column list fixes the bind positions 1 to 9
                // used below.
                return "INSERT OR ABORT INTO `roster`(`id`,`user_jid`,`username`,`roster_user`,`message_id`,`date`,`url_photo`,`last_message`,`unread_count`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RosterItem value) {
                // Position 1 is the id passed through nullif. The string fields below bind NULL
                // explicitly when the field is null, while date and unreadCount are primitives and
                // are always bound.
                stmt.bindLong(1, value.id);
                if (value.userJid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.userJid);
                }
                if (value.username == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.username);
                }
                if (value.jidRosterUser == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.jidRosterUser);
                }
                if (value.messageId == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.messageId);
                }
                stmt.bindLong(6, value.date);
                if (value.photoName == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.photoName);
                }
                if (value.lastMessage == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.lastMessage);
                }
                stmt.bindLong(9, value.unreadCount);
            }
        };
        this.replaceInsertionAdapterOfRosterItem = new EntityInsertionAdapter<RosterItem>(db) {
            @Override
            public String createQuery() {
                // Same statement as the aborting adapter except for OR REPLACE, so both bind
                // methods must stay in step with this column order.
                return "INSERT OR REPLACE INTO `roster`(`id`,`user_jid`,`username`,`roster_user`,`message_id`,`date`,`url_photo`,`last_message`,`unread_count`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RosterItem value) {
                stmt.bindLong(1, value.id);
                if (value.userJid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.userJid);
                }
                if (value.username == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.username);
                }
                if (value.jidRosterUser == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.jidRosterUser);
                }
                if (value.messageId == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.messageId);
                }
                stmt.bindLong(6, value.date);
                if (value.photoName == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.photoName);
                }
                if (value.lastMessage == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.lastMessage);
                }
                stmt.bindLong(9, value.unreadCount);
            }
        };
    }

    @Override
    public void addRoster(final RosterItem rosterItem) {
        // The insert runs in a transaction. If it throws, for example on a duplicate id under OR
        // ABORT, setTransactionSuccessful is skipped and endTransaction rolls the insert back.
        db.beginTransaction();
        try {
            insertionAdapterOfRosterItem.insert(rosterItem);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void updateItem(RosterItem item) {
        // Updating is done by replace-insert. An item read back from getRoster or
        // getItemWithRosterUser carries its id and overwrites that row, but an item with id 0 is
        // added as a new row rather than matched to an existing one.
        db.beginTransaction();
        try {
            replaceInsertionAdapterOfRosterItem.insert(item);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<RosterItem> getRoster(String currentUser) {
        // Returns the rows for one owning account, newest date first.
        final String _sql = "select * from roster where user_jid == ? order by date desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null user binds NULL, and since user_jid == NULL is never true in SQL, the query then
        // returns an empty list rather than failing.
        if (currentUser == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, currentUser);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            // Column indexes are resolved once before the loop. getColumnIndexOrThrow throws if
            // the result lacks one of these columns.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUserJid = _cursor.getColumnIndexOrThrow("user_jid");
            final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
            final int _cursorIndexOfJidRosterUser = _cursor.getColumnIndexOrThrow("roster_user");
            final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfUrlPhoto = _cursor.getColumnIndexOrThrow("url_photo");
            final int _cursorIndexOfLastMessage = _cursor.getColumnIndexOrThrow("last_message");
            final int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unread_count");
            // getCount only presizes the list. Rows are added as moveToNext walks the cursor, so
            // an empty result gives an empty list, never null.
            final List<RosterItem> _result = new ArrayList<RosterItem>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final RosterItem _item = new RosterItem();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.userJid = _cursor.getString(_cursorIndexOfUserJid);
                _item.username = _cursor.getString(_cursorIndexOfUsername);
                _item.jidRosterUser = _cursor.getString(_cursorIndexOfJidRosterUser);
                _item.messageId = _cursor.getString(_cursorIndexOfMessageId);
                _item.date = _cursor.getLong(_cursorIndexOfDate);
                _item.photoName = _cursor.getString(_cursorIndexOfUrlPhoto);
                _item.lastMessage = _cursor.getString(_cursorIndexOfLastMessage);
                _item.unreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the statement is released back to Room's pool, both on
            // success and on exception.
            _cursor.close();
            _statement.release();
        }
    }


    @Override
    public RosterItem getItemWithRosterUser(final String currentJid, final String rosterJid) {
        // user_Jid matches the user_jid column because SQLite column names are not case-sensitive.
        final String _sql = "select * from roster where user_Jid == ? and roster_user == ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (currentJid == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, currentJid);
        }
        // Sets the second position explicitly; after the first bind the counter already holds 2.
        _argIndex = 2;
        if (rosterJid == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, rosterJid);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUserJid = _cursor.getColumnIndexOrThrow("user_jid");
            final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
            final int _cursorIndexOfJidRosterItem = _cursor.getColumnIndexOrThrow("roster_user");
            final int _cursorIndexOfIdMessage = _cursor.getColumnIndexOrThrow("message_id");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfUrlPhoto = _cursor.getColumnIndexOrThrow("url_photo");
            final int _cursorIndexOfLastMessage = _cursor.getColumnIndexOrThrow("last_message");
            final int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unread_count");
            final RosterItem _result;
            // Only the first matching row is read. With no match, or with either jid null, the
            // method returns null.
            if(_cursor.moveToFirst()) {
                _result = new RosterItem();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.userJid = _cursor.getString(_cursorIndexOfUserJid);
                _result.username = _cursor.getString(_cursorIndexOfUsername);
                _result.jidRosterUser = _cursor.getString(_cursorIndexOfJidRosterItem);
                _result.messageId = _cursor.getString(_cursorIndexOfIdMessage);
                _result.date = _cursor.getLong(_cursorIndexOfDate);
                _result.photoName = _cursor.getString(_cursorIndexOfUrlPhoto);
                _result.lastMessage = _cursor.getString(_cursorIndexOfLastMessage);
                _result.unreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long getDateOfRecentlyMessage(String currentUser) {
        // Selects only the date column of the newest row for this account, so getLong(0) reads
        // column 0 of the result.
        final String _sql = "select date from roster where user_jid == ? order by date desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (currentUser == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, currentUser);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            final long _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                // No row yields 0, which the caller cannot tell apart from a stored date of 0.
                _result = 0L;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long getDateOfRecentlyMessage(String user1, String user2) {
        // Narrows the newest-date lookup to one account and one roster contact. A null for either
        // argument matches nothing, so the method returns 0.
        final String _sql = "select date from roster where user_jid == ? and roster_user == ? order by date desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (user1 == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, user1);
        }
        _argIndex = 2;
        if (user2 == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, user2);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            final long _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0L;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public String getIdOfRecentlyMessage(String user) {
        // Gets the message id of the newest row for the account. It orders by date like
        // getDateOfRecentlyMessage, so the two agree on which row is newest when the dates differ.
        final String _sql = "select message_id from roster where user_jid == ? order by date desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (user == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, user);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            final String _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getString(0);
            } else {
                // Null here means no row matched. A row whose message_id column is NULL also
                // yields null from getString, so the two cases look the same.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public String getIdOfRecentlyMessage(String user1, String user2) {
        // Pair variant that returns the newest message id for one account and one contact.
        final String _sql = "select message_id from roster where user_jid == ? and roster_user==? order by date desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (user1 == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, user1);
        }
        _argIndex = 2;
        if (user2 == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, user2);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            final String _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getString(0);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public String getPhoto(String currentUser, String user) {
        // Unlike the other pair lookups, this query has no ORDER BY. When several rows match the
        // pair, the query does not fix which row's url_photo is returned.
        final String _sql = "select url_photo from roster where user_jid == ? and roster_user == ? limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (currentUser == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, currentUser);
        }
        _argIndex = 2;
        if (user == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, user);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            final String _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getString(0);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public String getBodyOfMostRecentMessage(String user1, String user2) {
        // Returns the body of the newest row for the pair, using the same date ordering as the
        // other recent-message lookups. The result is null when no row matches or when the stored
        // body is null.
        final String _sql = "select last_message from roster where user_jid == ? and roster_user == ? order by date desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (user1 == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, user1);
        }
        _argIndex = 2;
        if (user2 == null) {
            _statement.bindNull(_argIndex++);
        } else {
            _statement.bindString(_argIndex++, user2);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            final String _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getString(0);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

}
