/*
 * Declares the key/value style queries on `xt_private_storage`, scoped by `jid` and `namespace`;
 * `PrivateStorageDao_Impl` supplies the SQL-backed bodies for insert, update and the three
 * lookups.
 */
package com.nordabex.velvetor.chat.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface PrivateStorageDao {
    @Insert
    void addPrivateStorageItem(XTPrivateStorage privacyItem);

    @Update
    void updatePrivateStorageItem(XTPrivateStorage privacyItem);

    @Query("select * from xt_private_storage where jid == :jid order by namespace")
    List<XTPrivateStorage> getPrivacyItemsList(String jid);

    /**
     * Among several rows for the same `jid` and `namespace`, the one with the lowest `id` wins.
     */
    @Query("select value from xt_private_storage where namespace == :namespace and jid == :jid order by id limit 1")
    String getValue(String jid, String namespace);

    @Query("select * from xt_private_storage where namespace == :namespace and value == :value and jid == :jid")
    XTPrivateStorage getItem(String jid, String namespace, String value);


}
