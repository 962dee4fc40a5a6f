/*
 * Defines the concrete database with two tables, `roster` and `xt_private_storage`, on top of
 * Room's `RoomDatabase`. `createOpenHelper` hands `RoomOpenHelper` a delegate that creates, drops
 * and checks the schema, plus the identity hash also written into `room_master_table`. The
 * invalidation tracker watches the same two tables. `clearAllTables` empties both in one
 * transaction and then compacts the file. The two DAO getters each build their implementation once
 * on first use and share it afterwards.
 */
package com.nordabex.velvetor.chat.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class ChatDatabase_Impl extends ChatDatabase {
  /**
   * Set once by `rosterDao()` under the instance lock. It is volatile so the unlocked fast-path
   * read sees a fully constructed object.
   */
  private volatile RosterDao _rosterDao;

  private volatile PrivateStorageDao _privateStorageDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 2. The first hash string must stay identical to the one inserted into
    // `room_master_table` in `createAllTables`, because the helper compares the two when the
    // database is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names, types and NOT NULL flags here must match the `TableInfo` built in
        // `validateMigration`, or opening after a migration throws.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `roster` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_jid` TEXT NOT NULL, `username` TEXT, `roster_user` TEXT NOT NULL, `message_id` TEXT, `date` INTEGER NOT NULL, `url_photo` TEXT, `last_message` TEXT, `unread_count` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `xt_private_storage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `jid` TEXT NOT NULL, `namespace` TEXT NOT NULL, `value` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps exactly one row in the master table however
        // often this runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"2f81a96dd3377ea269f7a36632e2b956\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; `room_master_table` is left in place and
        // rewritten by the next `createAllTables`.
        _db.execSQL("DROP TABLE IF EXISTS `roster`");
        _db.execSQL("DROP TABLE IF EXISTS `xt_private_storage`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // `mCallbacks` may be null when no callbacks were registered, so the loop is skipped then.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference and invalidation tracker are set up before user callbacks run, so
        // a callback that queries or observes tables finds them ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Builds the expected shape of each table and compares it with what SQLite reports. Any
      // difference in columns, nullability, primary key, foreign keys or indices throws
      // `IllegalStateException`, naming the table with both shapes.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsRoster = new HashMap<String, TableInfo.Column>(9);
        // The arguments are name, type, NOT NULL flag and primary-key position: 1 marks `id` as
        // the sole key column, and 0 means not part of the key.
        _columnsRoster.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRoster.put("user_jid", new TableInfo.Column("user_jid", "TEXT", true, 0));
        _columnsRoster.put("username", new TableInfo.Column("username", "TEXT", false, 0));
        _columnsRoster.put("roster_user", new TableInfo.Column("roster_user", "TEXT", true, 0));
        _columnsRoster.put("message_id", new TableInfo.Column("message_id", "TEXT", false, 0));
        _columnsRoster.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsRoster.put("url_photo", new TableInfo.Column("url_photo", "TEXT", false, 0));
        _columnsRoster.put("last_message", new TableInfo.Column("last_message", "TEXT", false, 0));
        _columnsRoster.put("unread_count", new TableInfo.Column("unread_count", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoster = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoster = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoster = new TableInfo("roster", _columnsRoster, _foreignKeysRoster, _indicesRoster);
        final TableInfo _existingRoster = TableInfo.read(_db, "roster");
        if (! _infoRoster.equals(_existingRoster)) {
          throw new IllegalStateException("Migration didn't properly handle roster(com.nordabex.velvetor.chat.database.RosterItem).\n"
                  + " Expected:\n" + _infoRoster + "\n"
                  + " Found:\n" + _existingRoster);
        }
        final HashMap<String, TableInfo.Column> _columnsXtPrivateStorage = new HashMap<String, TableInfo.Column>(4);
        _columnsXtPrivateStorage.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsXtPrivateStorage.put("jid", new TableInfo.Column("jid", "TEXT", true, 0));
        _columnsXtPrivateStorage.put("namespace", new TableInfo.Column("namespace", "TEXT", true, 0));
        _columnsXtPrivateStorage.put("value", new TableInfo.Column("value", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysXtPrivateStorage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesXtPrivateStorage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoXtPrivateStorage = new TableInfo("xt_private_storage", _columnsXtPrivateStorage, _foreignKeysXtPrivateStorage, _indicesXtPrivateStorage);
        final TableInfo _existingXtPrivateStorage = TableInfo.read(_db, "xt_private_storage");
        if (! _infoXtPrivateStorage.equals(_existingXtPrivateStorage)) {
          throw new IllegalStateException("Migration didn't properly handle xt_private_storage(com.nordabex.velvetor.chat.database.XTPrivateStorage).\n"
                  + " Expected:\n" + _infoXtPrivateStorage + "\n"
                  + " Found:\n" + _existingXtPrivateStorage);
        }
      }
    }, "2f81a96dd3377ea269f7a36632e2b956", "e47841e720366aa0426124013fd8ed4c");
    // A null `configuration.name` makes the platform helper open an in-memory database instead of
    // a file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Any write to either table notifies observers registered on that table name.
    return new InvalidationTracker(this, "roster","xt_private_storage");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the deletes and VACUUM below block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so a failure in either leaves both tables unchanged.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `roster`");
      _db.execSQL("DELETE FROM `xt_private_storage`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even when the deletes failed. The checkpoint cursor is closed at once because only
      // its side effect of copying the WAL into the main file is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RosterDao rosterDao() {
    // Double-checked locking: the unsynchronized read avoids locking once the DAO exists, and the
    // second check under the lock stops two threads from each building one.
    if (_rosterDao != null) {
      return _rosterDao;
    } else {
      synchronized(this) {
        if(_rosterDao == null) {
          _rosterDao = new RosterDao_Impl(this);
        }
        return _rosterDao;
      }
    }
  }

  @Override
  public PrivateStorageDao privacyItemDao() {
    if (_privateStorageDao != null) {
      return _privateStorageDao;
    } else {
      synchronized(this) {
        if(_privateStorageDao == null) {
          _privateStorageDao = new PrivateStorageDao_Impl(this);
        }
        return _privateStorageDao;
      }
    }
  }
}
