/*
 * Runs playback as a MediaSessionService. On create, it takes the shared ExoPlayer from
 * ExoPlayerHelper, wraps it in ChannelChangingPlayer, and exposes it through a MediaSession whose
 * session activity reopens MainActivity. A receiver registered in onCreate watches A2DP connection
 * changes and stops playback when a device disconnects while playing. onGetSession builds a new
 * wrapper whenever ExoPlayerHelper returns a different player instance than the one the session
 * holds. onDestroy releases the session's player, then the session, then the shared player, and
 * unregisters the receiver; removing the task stops playback and the service.
 */
package com.example.iptvplayer

import android.app.PendingIntent
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlayerService : MediaSessionService() {

    /**
     * Null before onCreate and after onDestroy, so every reader goes through a safe call.
     */
    private var mediaSession: MediaSession? = null
    private var wasPausedByBluetoothDisconnect = false

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) {
                // Broadcasts arriving before the session exists are ignored.
                val player = mediaSession?.player ?: return
                // A broadcast without EXTRA_STATE falls back to STATE_DISCONNECTED, so it is
                // treated as a disconnect.
                val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)

                when (state) {
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        if (player.isPlaying) {
                            player.stop() // Stop playback on disconnect
                            wasPausedByBluetoothDisconnect = false // Don't auto-resume if we stopped
                        }
                    }
                    BluetoothProfile.STATE_CONNECTED -> {
                        if (wasPausedByBluetoothDisconnect) {
                            player.play() // Resume playback on reconnect
                            wasPausedByBluetoothDisconnect = false
                        }
                    }
                }
            }
        }
    }

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        val exoPlayer = ExoPlayerHelper.getPlayer(this)

        // Wrap the player to intercept "next/previous" commands.
        val channelChangingPlayer = ChannelChangingPlayer(exoPlayer, this)

        val intent = Intent(this, MainActivity::class.java).apply {
            // With these flags, a MainActivity already at the top is reused rather than stacked as
            // a second copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // FLAG_IMMUTABLE is mandatory for PendingIntents from Android 12 onward.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Use the wrapper player for the MediaSession
        mediaSession = MediaSession.Builder(this, channelChangingPlayer)
            .setId("iptv_player_session")
            .setSessionActivity(pendingIntent)
            .build()

        // Register the receiver to catch Bluetooth connection changes.
        val filter = IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        registerReceiver(bluetoothReceiver, filter)
    }

    override fun onDestroy() {
        mediaSession?.run {
            player.release() // Releases the wrapped player.
            release()
            mediaSession = null
        }
        ExoPlayerHelper.releasePlayer()
        try { unregisterReceiver(bluetoothReceiver) } catch (e: IllegalArgumentException) { /* Already unregistered */ }
        super.onDestroy()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        // A retry-count change released the shared player: the session takes the new one.
        mediaSession?.run {
            val current = ExoPlayerHelper.getPlayer(this@PlayerService)
            // The identity check makes a new wrapper only when the helper hands back a different
            // instance. The cast relies on the session player always being a
            // ChannelChangingPlayer, as set in onCreate and here.
            if ((player as ChannelChangingPlayer).wrappedPlayer !== current) player = ChannelChangingPlayer(current, this@PlayerService)
        }
        return mediaSession
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // If the app is removed from recents, stop playback and the service.
        val player = mediaSession?.player
        // Checking playWhenReady rather than isPlaying also stops a player that is buffering or
        // paused for focus but meant to play.
        if (player != null && player.playWhenReady) {
            player.stop()
        }
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    companion object {
        const val EXTRA_CHANNEL_DIRECTION = "com.example.iptvplayer.EXTRA_CHANNEL_DIRECTION"
        const val DIRECTION_NEXT = "NEXT"
        const val DIRECTION_PREVIOUS = "PREVIOUS"
        const val ACTION_CHANGE_CHANNEL = "com.example.iptvplayer.ACTION_CHANGE_CHANNEL"
    }
}
