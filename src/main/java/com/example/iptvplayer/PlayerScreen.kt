package com.example.iptvplayer

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows the controls again and restarts their hide countdown.
 */
internal fun resetHideTimer(lastInteractionTime: MutableLongState, controlsVisible: MutableState<Boolean>) {
    lastInteractionTime.longValue = System.currentTimeMillis()
    controlsVisible.value = true
}

/**
 * The list that next and previous step through, and the neighbours of channel in it (wrapping, as
 * changeChannel does).
 */
internal fun neighbours(viewModel: MainViewModel, channel: Channel): Pair<Channel?, Channel?> {
    val list = viewModel.currentChannelList.takeIf { channel in it } ?: viewModel.channels
    val index = list.indexOf(channel)
    if (index == -1 || list.isEmpty()) return null to null
    return list[(index + 1) % list.size] to list[(index - 1 + list.size) % list.size]
}

/**
 * Plays viewModel.selectedChannel through a MediaController connected to PlayerService.
 */
@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(navController: NavController, viewModel: MainViewModel) {
    val context = LocalContext.current
    val activity = context as Activity
    val channel = viewModel.selectedChannel ?: return
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    val controllerState = remember { mutableStateOf<MediaController?>(null) }
    val restartKeyState = remember { mutableIntStateOf(0) }
    val isFullscreenState = remember { mutableStateOf(false) }
    val resizeModeState = remember { mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    val currentTimeState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val lastInteractionTimeState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val isRadioStreamState = remember { mutableStateOf(false) }
    val isScreenLockedState = remember { mutableStateOf(false) }
    val lockIconVisibleState = remember { mutableStateOf(false) }
    val controlsVisibleState = remember { mutableStateOf(true) }
    val videoHeightState = remember { mutableIntStateOf(0) }
    val showChannelListOverlayState = remember { mutableStateOf(false) }
    // Gesture state, see playerScreenDragGestures.
    val scale = remember { mutableFloatStateOf(1f) }
    val dragDirectionLocked = remember { mutableStateOf<DragDirection?>(null) }
    val verticalDragStartPos = remember { mutableFloatStateOf(0f) }
    val initialBrightness = remember { mutableStateOf(0.5f) }
    val initialVolume = remember { mutableStateOf(0) }
    val horizontalDragAccumulator = remember { mutableFloatStateOf(0f) }
    val showBrightnessIndicator = remember { mutableStateOf(false) }
    val showVolumeIndicator = remember { mutableStateOf(false) }
    val indicatorValue = remember { mutableFloatStateOf(0f) }

    // (Re)connects to PlayerService; restartPlayerCollector bumps the key after tearing down.
    DisposableEffect(restartKeyState.intValue) {
        val token = SessionToken(context, ComponentName(context, PlayerService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener({
            if (!future.isCancelled) controllerState.value = future.get()
        }, ContextCompat.getMainExecutor(context))
        onDispose {
            MediaController.releaseFuture(future)
            controllerState.value = null
        }
    }
    LaunchedEffect(Unit) {
        viewModel.restartPlayerRequest.collect(restartPlayerCollector(context, controllerState, restartKeyState))
    }

    val controller = controllerState.value
    LaunchedEffect(controller, channel) {
        if (controller == null) return@LaunchedEffect
        viewModel.addChannelToRecents(channel)
        isRadioStreamState.value = false
        val metadata = MediaMetadata.Builder().setTitle(channel.name).setDisplayTitle(channel.name).build()
        // loadMediaItem may block on the network (/api/ URLs); the controller takes calls on Main.
        val mediaItem = withContext(Dispatchers.IO) { loadMediaItem(channel, metadata) }
        withContext(Dispatchers.Main) {
            controller.setMediaItem(mediaItem)
            controller.prepare()
            controller.play()
        }
    }
    DisposableEffect(controller) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                // A stream whose tracks hold audio but no video is played as radio.
                isRadioStreamState.value = tracks.containsType(C.TRACK_TYPE_AUDIO) && !tracks.containsType(C.TRACK_TYPE_VIDEO)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                videoHeightState.intValue = videoSize.height
            }
        }
        controller?.addListener(listener)
        onDispose { controller?.removeListener(listener) }
    }

    // Leaving the app stops playback unless background playback is on; coming back resumes.
    // A lifecycle observer, since composition pauses while the activity is stopped.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, controller) {
        val observer = LifecycleEventObserver { _, event ->
            if (controller == null) return@LifecycleEventObserver
            if (event == Lifecycle.Event.ON_STOP) {
                if (!viewModel.backgroundPlaybackEnabled && !activity.isInPictureInPictureMode) controller.stop()
            } else if (event == Lifecycle.Event.ON_START && controller.playbackState == Player.STATE_IDLE && controller.mediaItemCount > 0) {
                controller.prepare()
                controller.play()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val view = LocalView.current
    LaunchedEffect(isFullscreenState.value) {
        val insetsController = WindowCompat.getInsetsController(activity.window, view)
        if (isFullscreenState.value) insetsController.hide(WindowInsetsCompat.Type.systemBars())
        else insetsController.show(WindowInsetsCompat.Type.systemBars())
    }
    val keepScreenOn = !isRadioStreamState.value || viewModel.audioKeepScreenOnEnabled
    DisposableEffect(keepScreenOn) {
        view.keepScreenOn = keepScreenOn
        onDispose { view.keepScreenOn = false }
    }

    // The controls hide overlayTimeoutSeconds after the last interaction.
    LaunchedEffect(lastInteractionTimeState.longValue, controlsVisibleState.value) {
        if (controlsVisibleState.value) {
            delay(viewModel.overlayTimeoutSeconds * 1000L)
            controlsVisibleState.value = false
        }
    }
    // The controls' clock ticks while they show.
    LaunchedEffect(controlsVisibleState.value) {
        while (controlsVisibleState.value) {
            currentTimeState.longValue = System.currentTimeMillis()
            delay(1000L)
        }
    }
    LaunchedEffect(lockIconVisibleState.value) {
        if (lockIconVisibleState.value) {
            delay(viewModel.overlayTimeoutSeconds * 1000L)
            lockIconVisibleState.value = false
        }
    }

    val (nextChannel, previousChannel) = neighbours(viewModel, channel)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // A tap shows or hides the controls; while locked it only shows the unlock icon.
                detectTapGestures {
                    if (isScreenLockedState.value) {
                        lockIconVisibleState.value = true
                    } else {
                        showChannelListOverlayState.value = false
                        if (controlsVisibleState.value) controlsVisibleState.value = false
                        else resetHideTimer(lastInteractionTimeState, controlsVisibleState)
                    }
                }
            }
            .pointerInput(channel, isScreenLockedState.value, nextChannel, previousChannel) {
                if (isScreenLockedState.value) return@pointerInput
                awaitEachGesture {
                    playerScreenDragGestures(
                        activity, audioManager, scope, density, nextChannel, previousChannel, scale,
                        isRadioStreamState, dragDirectionLocked, verticalDragStartPos, initialBrightness,
                        initialVolume, horizontalDragAccumulator, controlsVisibleState, showBrightnessIndicator,
                        showVolumeIndicator, indicatorValue, lastInteractionTimeState, viewModel
                    )
                }
            }
    ) {
        AndroidView(
            factory = { PlayerView(it).apply { useController = false } },
            update = {
                it.player = controller
                it.resizeMode = resizeModeState.intValue
            },
            modifier = Modifier.fillMaxSize()
        )
        if (isRadioStreamState.value && viewModel.audioClockEnabled) {
            ClockDisplay(sizeIndex = viewModel.audioClockSizeIndex, modifier = Modifier.align(Alignment.Center))
        }
        if (showBrightnessIndicator.value || showVolumeIndicator.value) {
            Column(modifier = Modifier.align(Alignment.TopCenter).padding(top = 48.dp).width(200.dp)) {
                Text(if (showBrightnessIndicator.value) "밝기" else "볼륨", color = Color.White)
                LinearProgressIndicator(progress = { indicatorValue.floatValue }, modifier = Modifier.fillMaxWidth())
            }
        }
        if (isScreenLockedState.value) {
            if (lockIconVisibleState.value) {
                IconButton(
                    onClick = {
                        isScreenLockedState.value = false
                        lockIconVisibleState.value = false
                        resetHideTimer(lastInteractionTimeState, controlsVisibleState)
                    },
                    modifier = Modifier.align(Alignment.CenterStart).padding(16.dp)
                ) { LockScreenIcon() }
            }
        } else if (controlsVisibleState.value) {
            PlayerControlsContent(
                channel, lastInteractionTimeState, isFullscreenState, activity, resizeModeState, currentTimeState,
                controllerState, isRadioStreamState, isScreenLockedState, lockIconVisibleState, controlsVisibleState,
                videoHeightState, navController, viewModel, showChannelListOverlayState
            )
        }
        if (showChannelListOverlayState.value && !isScreenLockedState.value) {
            val items = viewModel.currentChannelList.takeIf { channel in it } ?: viewModel.channels
            val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
            val listState = rememberLazyListState(initialFirstVisibleItemIndex = items.indexOf(channel).coerceAtLeast(0))
            LazyColumn(
                state = listState,
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(320.dp).background(Color.Black.copy(alpha = 0.8f))
            ) {
                items(items.size) { index ->
                    ChannelListOverlayItem(items, viewModel, channel, { selected ->
                        viewModel.selectedChannel = selected
                        showChannelListOverlayState.value = false
                    }, timeFormat).invoke(this, index)
                }
            }
        }
    }
}

/**
 * The player's overlay: back, channel and programme on top; the control buttons below.
 */
@Composable
fun PlayerControls(
    navController: NavController,
    viewModel: MainViewModel,
    channel: Channel,
    controller: MediaController?,
    isFullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    onToggleOrientation: () -> Unit,
    onEnterPip: () -> Unit,
    onInteract: () -> Unit,
    onLock: () -> Unit,
    onToggleChannelList: () -> Unit,
    currentTime: Long,
    videoHeight: Int,
    resizeMode: Int,
    onToggleResizeMode: () -> Unit
) {
    val programme = viewModel.getEpgForChannel(channel)?.firstOrNull { it.start <= currentTime && it.stop > currentTime }
    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .pointerInput(Unit) { awaitEachGesture { awaitFirstDown(requireUnconsumed = false); onInteract() } }
    ) {
        Row(modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { controller?.stop(); navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로", tint = Color.White)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(channel.name, color = Color.White)
                Text(
                    programme?.let { "${timeFormat.format(Date(it.start))}~${timeFormat.format(Date(it.stop))} ${it.title}" } ?: "방송 정보 없음",
                    color = Color.LightGray
                )
            }
            Text(
                timeFormat.format(Date(currentTime)) + if (videoHeight > 0) "  ${videoHeight}p" else "",
                color = Color.White
            )
        }
        Row(modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp)) {
            IconButton(onClick = onLock) { Icon(Icons.Default.Lock, contentDescription = "잠금", tint = Color.White) }
            IconButton(onClick = onToggleResizeMode) {
                Icon(Icons.Default.AspectRatio, contentDescription = if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) "화면 채우기" else "원본 비율", tint = Color.White)
            }
            IconButton(onClick = onEnterPip) { Icon(Icons.Default.PictureInPictureAlt, contentDescription = "PIP", tint = Color.White) }
            IconButton(onClick = onToggleOrientation) { ScreenRotationIcon() }
            IconButton(onClick = onToggleChannelList) { ChannelListIcon() }
            IconButton(onClick = onToggleFullscreen) {
                Icon(if (isFullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, contentDescription = "전체 화면", tint = Color.White)
            }
        }
    }
}
