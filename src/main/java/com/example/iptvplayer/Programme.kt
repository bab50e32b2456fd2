package com.example.iptvplayer

/**
 * One EPG entry. start and stop are epoch milliseconds.
 */
data class Programme(
    val title: String,
    val description: String?,
    val start: Long,
    val stop: Long
)
