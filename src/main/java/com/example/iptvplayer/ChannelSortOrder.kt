package com.example.iptvplayer

/**
 * Numbered channels first, by number ("9" before "10"), then the rest; ties by name.
 */
class ChannelSortOrder : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int =
        compareBy<Channel, Int?>(nullsLast()) { it.channelNumber?.trim()?.toIntOrNull() }
            .thenBy { it.name }
            .compare(a, b)
}
