/*
 * Maps a lazy-list row index to the key that key computes for the item there.
 */
package com.example.iptvplayer

class WatchReservationItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
