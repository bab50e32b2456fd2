package com.example.iptvplayer

/**
 * Replaces the in-memory reservation list with all database rows.
 */
internal suspend fun MainViewModel.runLoadWatchReservations() {
    val list = database.watchReservationDao().getAll()
    watchReservations.clear()
    watchReservations.addAll(list)
}
