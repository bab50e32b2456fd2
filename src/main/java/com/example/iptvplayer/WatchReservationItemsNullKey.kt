/*
 * A key function that ignores its argument and always returns null; one shared instance is exposed
 * as INSTANCE.
 */
package com.example.iptvplayer

class WatchReservationItemsNullKey : (Any?) -> Any? {
    override fun invoke(type: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = WatchReservationItemsNullKey()
    }
}
