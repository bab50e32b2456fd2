package com.example.iptvplayer

import androidx.navigation.NavController

/**
 * Plays the channel of an airing reservation, found by its URL in the loaded channels.
 */
class PlayReservedChannelAction(
    private val reservation: WatchReservation,
    private val viewModel: MainViewModel,
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        val channel = viewModel.channels.firstOrNull { it.url == reservation.channelUrl } ?: return
        playChannel(viewModel, navController, channel)
    }
}
