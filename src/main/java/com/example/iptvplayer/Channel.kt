package com.example.iptvplayer

import androidx.room.Entity

/**
 * playlistId is not part of the key. Rows matching on id, url and uid share one row across
 * playlists.
 */
@Entity(tableName = "channels", primaryKeys = ["id", "url", "uid"])
data class Channel(
    val id: String,
    val name: String,
    val logo: String?,
    val url: String,
    val channelNumber: String?,
    val groupTitle: String?,
    val drmScheme: String?,
    val drmLicenseUrl: String?,
    val drmHeaders: Map<String, String>?,
    val playlistId: String = "",
    val uid: Long = 0
)
