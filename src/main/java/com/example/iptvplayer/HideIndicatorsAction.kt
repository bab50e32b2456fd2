/*
 * Waits 500 ms, then hides both the volume and brightness indicators by clearing their flags.
 */
package com.example.iptvplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideIndicatorsAfterDelay(
    showVolumeIndicator: MutableState<Boolean>,
    showBrightnessIndicator: MutableState<Boolean>
) {
    delay(500)
    showVolumeIndicator.value = false
    showBrightnessIndicator.value = false
}
