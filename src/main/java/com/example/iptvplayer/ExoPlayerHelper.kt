package com.example.iptvplayer

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy

/**
 * Holds the one ExoPlayer the app plays through. It is built with the retry count saved in the
 * settings, so releasing it lets the next getPlayer use a changed count.
 */
object ExoPlayerHelper {
    private var player: ExoPlayer? = null

    @OptIn(UnstableApi::class)
    fun getPlayer(context: Context): ExoPlayer {
        player?.let { return it }
        val appContext = context.applicationContext
        val retryCount = AppPreferences(appContext).getRetryCount()
        val mediaSourceFactory = DefaultMediaSourceFactory(appContext)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(retryCount))
        return ExoPlayer.Builder(appContext)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .also { player = it }
    }

    fun releasePlayer() {
        player?.release()
        player = null
    }
}
