/*
 * Room access to watch reservations, returned in ascending startTime order. Insert overwrites any
 * row whose primary key conflicts.
 */
package com.example.iptvplayer

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WatchReservationDao {
    @Query("SELECT * FROM watch_reservations ORDER BY startTime ASC")
    suspend fun getAll(): List<WatchReservation>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(reservation: WatchReservation)

    @Delete
    suspend fun delete(reservation: WatchReservation)

    /**
     * Removes rows whose startTime is strictly before now, so now must use the same unit and epoch
     * as the stored startTime values.
     */
    @Query("DELETE FROM watch_reservations WHERE startTime < :now")
    suspend fun deletePastReservations(now: Long)
}
