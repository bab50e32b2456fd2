/*
 * Checks ChannelSortOrder: numeric channel numbers sort first by value, so "9" precedes "10", then
 * channels with no or a non-numeric number follow by name.
 */
package com.example.iptvplayer

import org.junit.Assert.assertEquals
import org.junit.Test

class ChannelSortOrderTest {
    private fun ch(name: String, number: String?) = Channel(name, name, null, "u/$name", number, null, null, null, null)

    @Test
    fun numbersNumericallyThenUnnumberedByName() {
        val sorted = listOf(ch("b", null), ch("ten", "10"), ch("a", "x"), ch("nine", "9"), ch("nine2", "9"))
            .sortedWith(ChannelSortOrder())
        assertEquals(listOf("nine", "nine2", "ten", "a", "b"), sorted.map { it.name })
    }
}
