package com.example.iptvplayer

/**
 * Deletes the reservation from the database and from memory, then cancels its notification.
 */
internal suspend fun MainViewModel.runRemoveWatchReservation(
    reservation: WatchReservation
) {
    database.watchReservationDao().delete(reservation)
    watchReservations.remove(reservation)
    cancelNotification(reservation)
}
