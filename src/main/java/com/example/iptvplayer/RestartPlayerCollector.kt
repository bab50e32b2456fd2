/*
 * Returns a collector that tears down playback on each emitted value. It releases and clears the
 * MediaController, stops PlayerService, releases the shared ExoPlayer, waits 800 ms, then
 * increments restartKeyState.
 */
package com.example.iptvplayer

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Releases the current player, stops the playback service and bumps the restart key after a short pause
internal fun restartPlayerCollector(
    context: Context,
    controllerState: MutableState<MediaController?>,
    restartKeyState: MutableIntState
): FlowCollector<Unit> = FlowCollector {
    try {
        // A failing release is only logged, so the rest of the teardown still runs.
        controllerState.value?.release()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    controllerState.value = null
    val intent = Intent(context, PlayerService::class.java)
    context.stopService(intent)
    ExoPlayerHelper.releasePlayer()
    delay(800)
    restartKeyState.intValue = restartKeyState.intValue + 1
}
