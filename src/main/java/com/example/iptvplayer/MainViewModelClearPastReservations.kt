package com.example.iptvplayer

suspend fun MainViewModel.clearPastReservations(currentTime: Long) {
    // A reservation ending exactly at currentTime counts as past and is removed, from the list and
    // from the database alike.
    val reservationsToRemove = watchReservations
        .filter { it.stopTime <= currentTime }

    if (reservationsToRemove.isNotEmpty()) {
        reservationsToRemove.forEach { reservation ->
            database.watchReservationDao().delete(reservation)
            cancelNotification(reservation)
        }

        watchReservations.removeAll(reservationsToRemove.toSet())
    }
}
