/*
 * Room data access for channel rows, which are read and deleted one playlist at a time.
 */
package com.example.iptvplayer

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChannelDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(channels: List<Channel>)

    /**
     * Sorts numerically, so "2" comes before "12"; text that is not a number casts to 0, and ties
     * fall back to the name.
     */
    @Query("SELECT * FROM channels WHERE playlistId = :playlistId ORDER BY CAST(channelNumber AS INTEGER), name")
    suspend fun getChannelsForPlaylist(playlistId: String): List<Channel>

    @Query("DELETE FROM channels WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: String)
    
    @Query("DELETE FROM channels")
    suspend fun clearAll()
}
