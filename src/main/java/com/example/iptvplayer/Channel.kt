package com.example.iptvplayer

import androidx.room.Entity

/**
 * playlistId is part of the key, so each playlist keeps its own rows of a shared channel.
 */
@Entity(tableName = "channels", primaryKeys = ["id", "url", "uid", "playlistId"])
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
