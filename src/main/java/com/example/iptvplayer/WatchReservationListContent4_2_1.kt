package com.example.iptvplayer

/**
 * Cancels this row's reservation, with its alarm. The scheduled (4_4_1) and past (4_7_1) rows
 * cancel the same way.
 */
class WatchReservationListContent4_2_1(
    private val viewModel: MainViewModel,
    private val reservation: WatchReservation,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeWatchReservation(reservation)
    }
}

typealias WatchReservationListContent4_4_1 = WatchReservationListContent4_2_1

typealias WatchReservationListContent4_7_1 = WatchReservationListContent4_2_1
