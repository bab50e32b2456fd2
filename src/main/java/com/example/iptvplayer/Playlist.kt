/*
 * A Room row in the playlists table, keyed by a random UUID string unless an id is given.
 */
package com.example.iptvplayer

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "playlists")
data class Playlist(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var m3uUrl: String
)
