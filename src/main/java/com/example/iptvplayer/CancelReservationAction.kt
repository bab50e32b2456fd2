package com.example.iptvplayer

/**
 * Cancels this row's reservation, with its alarm. Airing, scheduled and past rows cancel the same
 * way.
 */
class CancelReservationAction(
    private val viewModel: MainViewModel,
    private val reservation: WatchReservation,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeWatchReservation(reservation)
    }
}
