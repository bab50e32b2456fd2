package com.example.iptvplayer

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A reserved programme. startTime and stopTime are epoch milliseconds, like Programme's.
 */
@Entity(tableName = "watch_reservations")
data class WatchReservation(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val channelName: String,
    val channelUrl: String,
    val programmeTitle: String,
    val startTime: Long,
    val stopTime: Long
)
