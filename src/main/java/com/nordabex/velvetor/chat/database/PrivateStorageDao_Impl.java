/*
 * Implements `PrivateStorageDao` against the database passed to the constructor. Writes go through
 * two reusable adapters, one per statement, each run inside its own transaction. Reads acquire a
 * pooled `RoomSQLiteQuery`, bind the arguments in the order they appear in the SQL, map cursor
 * rows into `XTPrivateStorage` objects, and close the cursor and release the statement in
 * `finally`.
 */
package com.nordabex.velvetor.chat.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class PrivateStorageDao_Impl implements PrivateStorageDao {
  private final RoomDatabase __db;

  /**
   * Holds the compiled insert statement for reuse across calls.
   */
  private final EntityInsertionAdapter __insertionAdapterOfXTPrivateStorage;

  /**
   * Holds the compiled update statement for reuse across calls.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfXTPrivateStorage;

  public PrivateStorageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfXTPrivateStorage = new EntityInsertionAdapter<XTPrivateStorage>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` turns an `id` of 0 into NULL, so AUTOINCREMENT assigns the next key. For
        // example, an unsaved item with `id` 0 gets a fresh row id, while `id` 5 is inserted as 5
        // and aborts if that key exists.
        return "INSERT OR ABORT INTO `xt_private_storage`(`id`,`jid`,`namespace`,`value`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, XTPrivateStorage value) {
        stmt.bindLong(1, value.id);
        // A null field is bound as NULL, but every column is NOT NULL, so the insert then fails
        // with a constraint error rather than storing an empty value.
        if (value.jid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.jid);
        }
        if (value.namespace == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.namespace);
        }
        if (value.value == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.value);
        }
      }
    };
    this.__updateAdapterOfXTPrivateStorage = new EntityDeletionOrUpdateAdapter<XTPrivateStorage>(__db) {
      @Override
      public String createQuery() {
        // `id` is both set and matched, so the row keyed by the item's `id` is rewritten in place.
        // If no row has that `id`, nothing changes and no error is raised.
        return "UPDATE OR ABORT `xt_private_storage` SET `id` = ?,`jid` = ?,`namespace` = ?,`value` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, XTPrivateStorage value) {
        stmt.bindLong(1, value.id);
        if (value.jid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.jid);
        }
        if (value.namespace == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.namespace);
        }
        if (value.value == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.value);
        }
        // The fifth placeholder is the WHERE clause, bound to the same `id` as the first.
        stmt.bindLong(5, value.id);
      }
    };
  }

  @Override
  public void addPrivateStorageItem(XTPrivateStorage privacyItem) {
    // If the adapter throws, `setTransactionSuccessful` is skipped and `endTransaction` rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfXTPrivateStorage.insert(privacyItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePrivateStorageItem(XTPrivateStorage privacyItem) {
    __db.beginTransaction();
    try {
      // The affected-row count returned by `handle` is discarded, so callers cannot tell whether a
      // row matched.
      __updateAdapterOfXTPrivateStorage.handle(privacyItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<XTPrivateStorage> getPrivacyItemsList(String jid) {
    final String _sql = "select * from xt_private_storage where jid == ? order by namespace";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null `jid` binds NULL, and `jid == NULL` is never true in SQL, so the result is then an
    // empty list.
    if (jid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once, outside the loop; a missing column throws instead of
      // reading the wrong field.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
      final int _cursorIndexOfNamespace = _cursor.getColumnIndexOrThrow("namespace");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      final List<XTPrivateStorage> _result = new ArrayList<XTPrivateStorage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final XTPrivateStorage _item;
        _item = new XTPrivateStorage();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.jid = _cursor.getString(_cursorIndexOfJid);
        _item.namespace = _cursor.getString(_cursorIndexOfNamespace);
        _item.value = _cursor.getString(_cursorIndexOfValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement returns to the shared pool only after the cursor that used it is closed.
      _statement.release();
    }
  }

  @Override
  public String getValue(String jid, String namespace) {
    final String _sql = "select value from xt_private_storage where namespace == ? and jid == ? order by id limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // The method takes `jid` first, but `namespace` is bound to placeholder 1 because that is its
    // position in the SQL.
    int _argIndex = 1;
    if (namespace == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, namespace);
    }
    _argIndex = 2;
    if (jid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        // Index 0 is the only selected column, `value`. With no matching row the method returns
        // null.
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
  public XTPrivateStorage getItem(String jid, String namespace, String value) {
    // There is no LIMIT or ORDER BY, so if several rows match, which one is returned depends on
    // SQLite's scan order.
    final String _sql = "select * from xt_private_storage where namespace == ? and value == ? and jid == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (namespace == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, namespace);
    }
    _argIndex = 2;
    if (value == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, value);
    }
    _argIndex = 3;
    if (jid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
      final int _cursorIndexOfNamespace = _cursor.getColumnIndexOrThrow("namespace");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      final XTPrivateStorage _result;
      // Only the first cursor row is mapped; null means nothing matched.
      if(_cursor.moveToFirst()) {
        _result = new XTPrivateStorage();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.jid = _cursor.getString(_cursorIndexOfJid);
        _result.namespace = _cursor.getString(_cursorIndexOfNamespace);
        _result.value = _cursor.getString(_cursorIndexOfValue);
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
