/*
 * Declares the queries on the `roster` table. Every lookup filters by `user_jid`, and most also
 * filter by `roster_user` to address one row. Several pick the newest entry by sorting `date` in
 * descending order. `getIdOfRecentlyMessage` and `getDateOfRecentlyMessage` are each overloaded:
 * without `user` they scan all rows for the `jid`, and with it they read one row's column.
 */
package com.nordabex.velvetor.chat.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface RosterDao {

    /**
     * Newest first by `date`.
     */
    @Query("SELECT * FROM roster WHERE user_jid=:user_jid ORDER BY date DESC")
    List<RosterItem> getRoster(String user_jid);

    @Query("SELECT * FROM roster WHERE user_jid=:jid AND roster_user=:user")
    RosterItem getItemWithRosterUser(String jid, String user);

    /**
     * Returns the `message_id` of the row with the largest `date` for this `jid`.
     */
    @Query("SELECT message_id FROM roster WHERE user_jid=:jid  ORDER BY date DESC LIMIT 1")
    String getIdOfRecentlyMessage(String jid);

    @Query("SELECT url_photo FROM roster WHERE user_jid=:jid AND roster_user=:user ")
    String getPhoto(String jid, String user);

    @Query("SELECT last_message FROM roster WHERE user_jid=:jid AND roster_user=:user ")
    String getBodyOfMostRecentMessage(String jid, String user);

    @Query("SELECT date FROM roster WHERE user_jid=:jid  AND roster_user=:user ")
    long getDateOfRecentlyMessage(String jid, String user);

    /**
     * Same row choice as the one-argument `getIdOfRecentlyMessage`, but it reads `date` instead.
     */
    @Query("SELECT date FROM roster WHERE user_jid=:jid  ORDER BY date DESC LIMIT 1")
    long getDateOfRecentlyMessage(String jid);

    @Query("SELECT message_id FROM roster WHERE user_jid=:jid  AND roster_user=:user ")
    String getIdOfRecentlyMessage(String jid, String user);

    @Insert
    void addRoster(RosterItem rosterItem);

    @Update
    void updateItem(RosterItem rosterItem);


}
