package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * The channels of tvGuideChannels with their current and next programmes. Tapping a row plays the
 * channel; the alarm button reserves the next programme, or cancels that reservation.
 */
@Composable
fun TvGuideScreen(navController: NavController, viewModel: MainViewModel) {
    // Read so that a new EPG load recomposes the guide.
    viewModel.epgDataVersion
    val channels = viewModel.tvGuideChannels
    if (channels.isEmpty()) {
        FullScreenMessage("방송 정보가 없습니다.")
        return
    }
    val now = System.currentTimeMillis()
    LazyColumn {
        items(channels.sortedWith(ChannelSortOrder()), key = { "guide-${it.url}" }) { channel ->
            val programmes = viewModel.getEpgForChannel(channel).orEmpty()
            val next = programmes.firstOrNull { it.start > now }
            ChannelItem(
                channel = channel,
                plannedProgram = next,
                allPrograms = programmes,
                isSelected = channel.url == viewModel.selectedChannel?.url,
                onFavoriteToggle = { viewModel.toggleFavorite(channel.url) },
                onPinToggle = {
                    val reserved = viewModel.watchReservations.firstOrNull {
                        next != null && it.channelUrl == channel.url && it.startTime == next.start
                    }
                    if (reserved != null) viewModel.removeWatchReservation(reserved)
                    else if (next != null) viewModel.addWatchReservation(channel, next)
                },
                onClick = { playChannel(viewModel, navController, channel, channels.sortedWith(ChannelSortOrder())) }
            )
        }
    }
}
