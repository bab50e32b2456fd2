package com.example.iptvplayer

/**
 * Returns null for any item and keeps no state, so one shared INSTANCE is reused.
 */
class WatchReservationItemsNullKey9 : (Any?) -> Any? {
    override fun invoke(type: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = WatchReservationItemsNullKey9()
    }
}
