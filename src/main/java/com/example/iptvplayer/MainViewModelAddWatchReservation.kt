/*
 * Persists a new reservation, adds it to memory, then schedules its notification.
 */
package com.example.iptvplayer

suspend fun MainViewModel.addWatchReservation(newReservation: WatchReservation) {
    database.watchReservationDao().insert(newReservation)

    watchReservations.add(newReservation)

    scheduleNotification(newReservation)
}
