package com.example.iptvplayer

suspend fun MainViewModel.clearPastReservations(currentTime: Long) {
    database.watchReservationDao().deletePastReservations(currentTime)

    // A reservation ending exactly at currentTime counts as past and is removed.
    val reservationsToRemove = watchReservations
        .filter { it.stopTime <= currentTime }

    if (reservationsToRemove.isNotEmpty()) {
        reservationsToRemove.forEach { reservation ->
            cancelNotification(reservation)
        }

        watchReservations.removeAll(reservationsToRemove.toSet())
    }
}
