package com.example.iptvplayer

import android.content.Context
import android.content.Intent
import androidx.annotation.OptIn
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi

/**
 * The media session's player. Next and previous (notification, headset, Bluetooth) change the
 * channel: they are sent to MainActivity as ACTION_CHANGE_CHANNEL instead of seeking.
 */
@OptIn(UnstableApi::class)
class ChannelChangingPlayer(player: Player, private val context: Context) : ForwardingPlayer(player) {

    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands().buildUpon()
            .addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .build()

    override fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)

    override fun seekToNext() = changeChannel(PlayerService.DIRECTION_NEXT)

    override fun seekToNextMediaItem() = changeChannel(PlayerService.DIRECTION_NEXT)

    override fun seekToPrevious() = changeChannel(PlayerService.DIRECTION_PREVIOUS)

    override fun seekToPreviousMediaItem() = changeChannel(PlayerService.DIRECTION_PREVIOUS)

    private fun changeChannel(direction: String) {
        context.sendBroadcast(
            Intent(PlayerService.ACTION_CHANGE_CHANNEL)
                .setPackage(context.packageName)
                .putExtra(PlayerService.EXTRA_CHANNEL_DIRECTION, direction)
        )
    }
}
