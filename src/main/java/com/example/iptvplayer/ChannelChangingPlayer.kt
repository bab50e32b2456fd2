package com.example.iptvplayer

import android.content.Context
import android.content.Intent
import androidx.annotation.OptIn
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import java.lang.reflect.Proxy

/**
 * The media session's player. Next and previous (notification, headset, Bluetooth) change the
 * channel: they are sent to MainActivity as ACTION_CHANGE_CHANNEL instead of seeking.
 */
@OptIn(UnstableApi::class)
class ChannelChangingPlayer(player: Player, private val context: Context) : ForwardingPlayer(player) {

    override fun getAvailableCommands(): Player.Commands = withChannelCommands(super.getAvailableCommands())

    // Listeners (the session's among them) hear the same commands, so next/previous stay available
    // to every controller after the inner player changes its own.
    private val channelCommandListeners = HashMap<Player.Listener, Player.Listener>()

    override fun addListener(listener: Player.Listener) =
        super.addListener(channelCommandListeners.getOrPut(listener) { channelCommandsListener(listener) })

    override fun removeListener(listener: Player.Listener) =
        super.removeListener(channelCommandListeners.remove(listener) ?: listener)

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

private fun withChannelCommands(commands: Player.Commands): Player.Commands =
    commands.buildUpon()
        .addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
        .build()

/** Passes every call on to listener, with the channel commands added to any Player.Commands. */
private fun channelCommandsListener(listener: Player.Listener): Player.Listener =
    Proxy.newProxyInstance(Player.Listener::class.java.classLoader, arrayOf(Player.Listener::class.java)) { proxy, method, args ->
        if (method.name == "equals") return@newProxyInstance proxy === args[0]
        val arguments = args.orEmpty().map { if (it is Player.Commands) withChannelCommands(it) else it }
        method.invoke(listener, *arguments.toTypedArray())
    } as Player.Listener
