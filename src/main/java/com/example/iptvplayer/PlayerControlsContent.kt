/*
 * Wires the PlayerControls UI to the player screen's shared Compose state and the host Activity.
 * State values are read on each recomposition and passed down as plain values, while the callbacks
 * write back through the state holders. Most callbacks finish by calling resetHideTimer with the
 * last-interaction and controls-visibility states. Locking and opening the channel list instead
 * hide the controls without resetting the timer, and locking also shows the lock icon. The resize
 * toggle flips between FIT and ZOOM, and any other current mode goes to FIT.
 */
package com.example.iptvplayer

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.util.Rational

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.navigation.NavController

/**
 * The UnstableApi opt-in covers the AspectRatioFrameLayout resize-mode constants used by the
 * resize toggle.
 */
@OptIn(UnstableApi::class)
@Composable
internal fun PlayerControlsContent(
    channel: Channel,
    lastInteractionTimeState: MutableLongState,
    isFullscreenState: MutableState<Boolean>,
    activity: Activity,
    resizeModeState: MutableIntState,
    currentTimeState: MutableLongState,
    controllerState: MutableState<MediaController?>,
    isRadioStreamState: MutableState<Boolean>,
    isScreenLockedState: MutableState<Boolean>,
    lockIconVisibleState: MutableState<Boolean>,
    controlsVisibleState: MutableState<Boolean>,
    videoHeightState: MutableIntState,
    navController: NavController,
    viewModel: MainViewModel,
    showChannelListOverlayState: MutableState<Boolean>
) {
    PlayerControls(
        navController = navController,
        viewModel = viewModel,
        channel = channel,
        controller = controllerState.value,
        isFullscreen = isFullscreenState.value,
        onToggleFullscreen = { 
            isFullscreenState.value = !isFullscreenState.value
            resetHideTimer(lastInteractionTimeState, controlsVisibleState)
        },
        onToggleOrientation = {
            // Cycle landscape -> reverse landscape -> portrait -> landscape
            val newOrientation = when (activity.requestedOrientation) {
                // From landscape, one tap gives reverse landscape, the next gives portrait, and
                // the next gives landscape again. Any other current value, such as unspecified,
                // also goes to landscape. Fullscreen becomes true exactly when the new orientation
                // is one of the two landscapes.
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            // Update fullscreen state to match orientation
            isFullscreenState.value = newOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                                      newOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            
            activity.requestedOrientation = newOrientation
            resetHideTimer(lastInteractionTimeState, controlsVisibleState)
        },
        onEnterPip = {
            if (!isRadioStreamState.value) {
                // Radio streams skip PiP, but the hide timer is still reset. For a 1920x1080 video
                // the ratio is Rational(1920, 1080). With no controller, or with a zero width or
                // height, 16:9 is used.
                val videoSize = controllerState.value?.videoSize
                val ratio = if (videoSize != null && videoSize.width > 0 && videoSize.height > 0) {
                    Rational(videoSize.width, videoSize.height)
                } else {
                    Rational(16, 9)
                }
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(ratio)
                    .build()
                activity.enterPictureInPictureMode(params)
            }
            resetHideTimer(lastInteractionTimeState, controlsVisibleState)
        },
        onInteract = { resetHideTimer(lastInteractionTimeState, controlsVisibleState) },
        onLock = {
            isScreenLockedState.value = true
            lockIconVisibleState.value = true
            controlsVisibleState.value = false
        },
        onToggleChannelList = {
            controlsVisibleState.value = false
            showChannelListOverlayState.value = true
        },
        currentTime = currentTimeState.longValue,
        videoHeight = videoHeightState.intValue,
        resizeMode = resizeModeState.intValue,
        onToggleResizeMode = { 
            resizeModeState.intValue = if (resizeModeState.intValue == AspectRatioFrameLayout.RESIZE_MODE_FIT) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
            resetHideTimer(lastInteractionTimeState, controlsVisibleState)
        }
    )
}
