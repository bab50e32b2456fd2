/*
 * Handles one touch gesture per call on the player surface. Vertical movement sets window
 * brightness on the left half of the width and music-stream volume on the right half; horizontal
 * movement picks the next or previous channel once the finger lifts. The per-gesture state lives
 * in caller-owned Compose holders, which are reset at each new down so that every move is measured
 * from where the gesture started. The call returns early when the view is zoomed, when a radio
 * stream is playing, or when a second pointer appears. After a real drag it launches
 * hideIndicatorsAfterDelay and calls resetHideTimer.
 */
package com.example.iptvplayer

import android.app.Activity
import android.media.AudioManager
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

// Single-finger drag on the player: vertical on the left half sets brightness,
// vertical on the right half sets volume, horizontal switches channel.
internal suspend fun AwaitPointerEventScope.playerScreenDragGestures(
                        activity: Activity,
                        audioManager: AudioManager,
                        coroutineScope: CoroutineScope,
                        density: Density,
                        nextChannel: Channel?,
                        previousChannel: Channel?,
                        scale: MutableFloatState,
                        isRadioStream: MutableState<Boolean>,
                        dragDirectionLocked: MutableState<DragDirection?>,
                        verticalDragStartPos: MutableFloatState,
                        initialBrightness: MutableState<Float>,
                        initialVolume: MutableState<Int>,
                        horizontalDragAccumulator: MutableFloatState,
                        controlsVisible: MutableState<Boolean>,
                        showBrightnessIndicator: MutableState<Boolean>,
                        showVolumeIndicator: MutableState<Boolean>,
                        indicatorValue: MutableFloatState,
                        lastInteractionTime: MutableLongState,
                        viewModel: MainViewModel
                    ) {
                        // With requireUnconsumed = false, a down that another pointer handler
                        // already consumed still starts this gesture.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // This check runs after the down has been taken, so a zoomed view or a
                        // radio stream ignores this gesture without changing any state.
                        if (scale.floatValue > 1.0f || isRadioStream.value) return
                        dragDirectionLocked.value = null
                        // The starting y is stored so that each vertical step is computed from the
                        // original touch point rather than added up event by event.
                        verticalDragStartPos.floatValue = down.position.y
                        // A negative window brightness means "use system default"
                        initialBrightness.value = activity.window.attributes.screenBrightness.takeIf { brightness -> brightness >= 0 } ?: 0.5f
                        // Snapshot of the volume; each new volume is this starting value plus a
                        // change derived from the total distance from the start.
                        initialVolume.value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        horizontalDragAccumulator.floatValue = 0f
                        // Stays false until one event moves more than 10 px; until then nothing is
                        // consumed or changed.
                        var isDragging = false
                        var event = awaitPointerEvent()

                        while (true) {
                            // Multi-touch is left to other gestures (e.g. zoom); a drag already
                            // under way still hides its indicator and restarts the hide timer.
                            if (event.changes.size > 1) {
                                if (isDragging) {
                                    coroutineScope.launch { hideIndicatorsAfterDelay(showVolumeIndicator, showBrightnessIndicator) }
                                    resetHideTimer(lastInteractionTime, controlsVisible)
                                }
                                return
                            }

                            // Fewer than two changes remain at this point, so index 0 is the only
                            // pointer.
                            val pointerChange = event.changes[0]

                            if (pointerChange.pressed) {
                                val delta = pointerChange.positionChange()
                                // This is the movement within this one event, not the distance
                                // from the down, so a slow drag whose every step is 10 px or less
                                // never becomes a drag.
                                val stepDragPx = delta.getDistance()

                                if (!isDragging && stepDragPx > 10f) {
                                    // The first qualifying step hides the player controls while
                                    // the drag is in progress.
                                    controlsVisible.value = false
                                    isDragging = true
                                }

                                if (isDragging) {
                                    // Consuming the change marks this movement as handled for any
                                    // other pointer input handlers.
                                    pointerChange.consume()

                                    // The direction is fixed once from the first dragging step.
                                    // When the x and y movement are equal, it locks to vertical.
                                    // It is cleared again at the next down.
                                    if (dragDirectionLocked.value == null) {
                                        if (abs(delta.x) > abs(
                                                delta.y
                                            )
                                        ) {
                                            dragDirectionLocked.value = DragDirection.Horizontal
                                        } else {
                                            dragDirectionLocked.value = DragDirection.Vertical
                                        }
                                    }

                                    when (dragDirectionLocked.value) {
                                        DragDirection.Vertical -> {
                                            // The half is chosen on every event from the current
                                            // x. A drag that crosses the middle switches between
                                            // brightness and volume, and both use the same
                                            // starting y.
                                            if (pointerChange.position.x < size.width / 2) {
                                                showBrightnessIndicator.value = true
                                                showVolumeIndicator.value = false
                                                val deltaY =
                                                    verticalDragStartPos.floatValue - pointerChange.position.y
                                                // A drag upward by a quarter of the height gives
                                                // deltaY = height/4, so the delta is 0.25. Starting
                                                // from 0.5, that gives 0.75. The lower bound of 0.01
                                                // keeps the value from going negative, where it
                                                // would mean the system default.
                                                val brightnessDelta = (deltaY / size.height)
                                                val newBrightness =
                                                    (initialBrightness.value + brightnessDelta).coerceIn(
                                                        0.01f,
                                                        1f
                                                    )
                                                // Assigning the attributes back to the window is
                                                // what applies the new brightness. Changing the
                                                // field alone does not.
                                                activity.window.attributes =
                                                    activity.window.attributes.apply {
                                                        screenBrightness = newBrightness
                                                    }
                                                indicatorValue.floatValue = newBrightness
                                            } else {
                                                showVolumeIndicator.value = true
                                                showBrightnessIndicator.value = false
                                                val deltaY =
                                                    verticalDragStartPos.floatValue - pointerChange.position.y
                                                val maxV =
                                                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                                // Half the screen height spans the full volume range
                                                val volumeChange = (deltaY / (size.height / 2f)) * maxV
                                                // With maxV = 15 and a drag up a quarter of the
                                                // height, the change is (h/4)/(h/2)*15 = 7.5, which
                                                // rounds to 8. Starting from 5, that gives 13, which
                                                // is then clamped to the range 0..15.
                                                val newVolume =
                                                    (initialVolume.value + volumeChange.roundToInt()).coerceIn(
                                                        0,
                                                        maxV
                                                    )
                                                // Flags of 0 ask for no system volume UI, so only
                                                // this screen's indicator is shown.
                                                audioManager.setStreamVolume(
                                                    AudioManager.STREAM_MUSIC,
                                                    newVolume,
                                                    0
                                                )
                                                // The indicator shows a fraction from 0 to 1 of the
                                                // stream's maximum volume.
                                                indicatorValue.floatValue = newVolume.toFloat() / maxV
                                            }
                                        }

                                        DragDirection.Horizontal -> {
                                            // Rightward movement adds and leftward movement
                                            // subtracts; the sum is only checked after release.
                                            horizontalDragAccumulator.floatValue =
                                                horizontalDragAccumulator.floatValue + delta.x
                                        }

                                        // This branch cannot run because the direction was set
                                        // above, but `when` on a nullable value needs it to cover
                                        // every case.
                                        null -> {}
                                    }
                                }
                            }

                            // The loop ends once no pointer is pressed, which is the release of
                            // the single finger.
                            if (!event.changes.any { it.pressed }) {
                                break
                            }
                            event = awaitPointerEvent()
                        }

                        if (isDragging) {
                            coroutineScope.launch {
                                hideIndicatorsAfterDelay(
                                    showVolumeIndicator,
                                    showBrightnessIndicator
                                )
                            }
                            resetHideTimer(lastInteractionTime, controlsVisible)
                            if (dragDirectionLocked.value == DragDirection.Horizontal) {
                                // The 100 dp threshold is converted to pixels for this screen; at
                                // a density of 2.75 it is 275 px.
                                val threshold = with(density) { 100.dp.toPx() }
                                // A net rightward drag beyond the threshold selects nextChannel,
                                // and a net leftward drag selects previousChannel. A missing
                                // neighbour, a smaller drag or a vertical drag leaves the channel
                                // unchanged.
                                if (horizontalDragAccumulator.floatValue > threshold
                                ) nextChannel?.let {
                                    viewModel.selectedChannel = it
                                } else if (horizontalDragAccumulator.floatValue < -threshold
                                ) previousChannel?.let { viewModel.selectedChannel = it }
                            }
                        }
                    }
