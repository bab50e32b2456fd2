/*
 * Tests playback through MainActivity and PlayerService under Robolectric. Channels tapped in the
 * list reach the shared ExoPlayer with their URL, DRM settings or /api/-resolved stream, and HLS
 * and WAV bodies from a local HttpServer actually play. Session controllers, swipes and the
 * channel overlay change channel. A Bluetooth disconnect, leaving the app and removing the task
 * stop playback, and the controls toggle, lock and hide. start binds a PlayerService after
 * starting the server, and stop tears both down. Some tests expect a new player after a
 * retry-count change; the player property picks it up because it asks ExoPlayerHelper on every
 * read.
 */
package com.example.iptvplayer

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import android.content.ComponentName
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertTrue
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule(order = 0)
    val fresh = FreshDatabase()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var server: HttpServer
    /**
     * Reassigned whenever the service is rebound, so stop destroys the current one.
     */
    private lateinit var service: ServiceController<PlayerService>
    private val bodies = mutableMapOf<String, Any>()

    @Before
    fun start() {
        server = serve(bodies)
        bindPlayerService()
    }

    private fun bindPlayerService() {
        service = bindPlayerService(rule.activity)
    }

    @After
    fun stop() {
        service.destroy()
        server.stop(0)
    }

    private val player: ExoPlayer get() = ExoPlayerHelper.getPlayer(rule.activity)

    private fun play(name: String) {
        rule.onNodeWithText(name).performClick()
        // The player's media item carries the channel name as its title, which marks the tapped
        // channel as current.
        rule.await { player.currentMediaItem?.mediaMetadata?.title == name }
    }

    @Test
    fun channelsReachThePlayerWithTheirDrmAndApiStreams() {
        // The JSON answer names the real stream, a Widevine scheme, its license URI and its key
        // request properties.
        bodies["/api/live"] = """{"uri":"http://127.0.0.1:9/real.ts","drm_scheme":"com.widevine.alpha",
            "drm_license_uri":"https://lic.test/wv","drm_key_request_properties":{"X-Key":"1"}}"""
        // tvg-chno fixes the channel numbers; the third channel's URL is the /api/ endpoint, not a
        // stream.
        val vm = rule.loadPlaylist(
            """
            #EXTINF:-1 tvg-chno="1",Plain
            http://127.0.0.1:9/plain.ts
            #EXTINF:-1 tvg-chno="2" drm_scheme="clearkey" drm_headers='{"A":"b"}' drm_license_url="https://lic.test/ck",Drm
            http://127.0.0.1:9/drm.mpd
            #EXTINF:-1 tvg-chno="3",Api
            ${server.url("/api/live")}
            """.trimIndent()
        )
        play("Plain")
        assertEquals("http://127.0.0.1:9/plain.ts", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals("Plain", vm.recentChannels.first().name)

        // Back leaves the player for the channel list so the next channel can be tapped.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        play("Drm")
        val drm = player.currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        // The clearkey scheme maps to C.CLEARKEY_UUID, and drm_headers become the license request
        // headers.
        assertEquals(C.CLEARKEY_UUID, drm.scheme)
        assertEquals("https://lic.test/ck", drm.licenseUri.toString())
        assertEquals(mapOf("A" to "b"), drm.licenseRequestHeaders)

        rule.activity.onBackPressedDispatcher.onBackPressed()
        play("Api")
        val api = player.currentMediaItem!!.localConfiguration!!
        // The stream URI and DRM settings come from the endpoint's JSON, with
        // drm_key_request_properties as the license headers.
        assertEquals("http://127.0.0.1:9/real.ts", api.uri.toString())
        assertEquals(C.WIDEVINE_UUID, api.drmConfiguration!!.scheme)
        assertEquals(mapOf("X-Key" to "1"), api.drmConfiguration!!.licenseRequestHeaders)

        // A new retry count restarts the player, which plays again; the /api/ answer failing now
        // falls back to the channel's own URL.
        bodies.remove("/api/live")
        // With the clock held, one frame lets the retry-count change take effect before the
        // service is rebound.
        rule.mainClock.autoAdvance = false
        rule.runOnIdle { vm.saveRetryCount(3) }
        rule.mainClock.advanceTimeByFrame()
        // The collector has stopped the service; Android would start a new one on the next bind.
        service.destroy()
        bindPlayerService()
        rule.mainClock.autoAdvance = true
        // With the endpoint's body removed, the media item keeps the /api/ URL itself.
        rule.await { player.currentMediaItem?.localConfiguration?.uri.toString() == server.url("/api/live") }
    }

    @Test
    fun hlsChannelPlays() {
        // An HLS media playlist of two one-second segments of silent MP3 frames.
        val frame = ByteArray(417).apply { this[0] = 0xFF.toByte(); this[1] = 0xFB.toByte(); this[2] = 0x90.toByte(); this[3] = 0xC0.toByte() }
        val segment = ByteArray(417 * 38).also { for (i in 0 until 38) frame.copyInto(it, i * 417) }
        bodies["/seg0.mp3"] = segment
        bodies["/seg1.mp3"] = segment
        // The playlist ends with EXT-X-ENDLIST and names its segments relative to its own URL,
        // which resolves to the two bodies above.
        bodies["/live.m3u8"] = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n" +
            "#EXTINF:1.0,\nseg0.mp3\n#EXTINF:1.0,\nseg1.mp3\n#EXT-X-ENDLIST\n"
        rule.loadPlaylist("#EXTINF:-1,HLS\n${server.url("/live.m3u8")}\n")
        play("HLS")
        // Reaching READY is not enough: an audio/mpeg track must also have been found in the
        // segments.
        rule.await {
            player.playbackState == androidx.media3.common.Player.STATE_READY &&
                player.currentTracks.groups.any { it.getTrackFormat(0).sampleMimeType == "audio/mpeg" }
        }
    }

    @Test
    fun retryCountChangedAfterPlayingLetsTheNextChannelPlay() {
        rule.loadPlaylist(SAMPLE_M3U)
        play("뉴스 채널")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("설정").performClick()
        // The third slider on the settings tab is used as the retry count; 3 differs from the
        // default.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[2]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(3f) } // default 5
        rule.onNodeWithText("채널").performClick()
        // The new player (built with the new count) gets the channel.
        play("스포츠 채널")
    }

    @Test
    fun outsideControllerChangesChannelEveryTime() {
        // Playing streams change the player's own commands; next stays available to controllers.
        for (path in listOf("/news.ts", "/sport.ts", "/etc.ts")) bodies[path] = silentWav()
        rule.loadPlaylist(SAMPLE_M3U.replace("http://127.0.0.1:9", server.url("")))
        play("뉴스 채널")
        // An outside controller connects to PlayerService's session. Building it is asynchronous,
        // so the test awaits the future before calling get.
        val future = MediaController.Builder(rule.activity, SessionToken(rule.activity, ComponentName(rule.activity, PlayerService::class.java))).buildAsync()
        rule.await { future.isDone }
        val controller = future.get()
        // Channels step in number order: 2 뉴스, 9 기타, 10 스포츠.
        rule.runOnIdle { controller.seekToNext() }
        // Also waiting for seekable ensures the stream has loaded, and the commands have changed,
        // before next is tried again.
        rule.await { player.currentMediaItem?.mediaMetadata?.title == "기타 채널" && player.isCurrentMediaItemSeekable }
        rule.runOnIdle { controller.seekToNext() }
        rule.await { player.currentMediaItem?.mediaMetadata?.title == "스포츠 채널" }
        rule.runOnIdle { controller.release() }
    }

    @Test
    fun sessionNextPreviousAndSwipesChangeChannel() {
        val vm = rule.loadPlaylist(SAMPLE_M3U)
        play("뉴스 채널")
        // The media session's next/previous reach MainActivity as ACTION_CHANGE_CHANNEL.
        rule.runOnIdle { ChannelChangingPlayer(player, rule.activity).seekToNext() }
        // Channels step in number order: 2 뉴스, 9 기타, 10 스포츠.
        rule.await { player.currentMediaItem?.mediaMetadata?.title == "기타 채널" }
        rule.runOnIdle { ChannelChangingPlayer(player, rule.activity).seekToPrevious() }
        rule.await { vm.selectedChannel?.name == "뉴스 채널" }
        // Wraps at the start of the list.
        rule.runOnIdle { vm.changeChannel(PlayerService.DIRECTION_PREVIOUS) }
        rule.await { player.currentMediaItem?.mediaMetadata?.title == "스포츠 채널" }

        // A swipe shorter than 100dp changes nothing; right is next, left is previous.
        rule.onRoot().performTouchInput { swipeRight(startX = centerX, endX = centerX + 50f) }
        rule.waitForIdle()
        assertEquals("스포츠 채널", vm.selectedChannel?.name)
        // A full right swipe means next: from 스포츠, the last channel, it wraps to 뉴스, and the left
        // swipe after it goes back to 스포츠.
        rule.onRoot().performTouchInput { swipeRight() }
        rule.await { vm.selectedChannel?.name == "뉴스 채널" }
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.await { vm.selectedChannel?.name == "스포츠 채널" }

        // Up on the left half brightens the window, up on the right half raises the volume.
        val audio = rule.activity.getSystemService(android.media.AudioManager::class.java)!!
        // Starts from zero so that any raise shows.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 0, 0)
        // From 90% to 50% of the height at 10% of the width, which is an upward swipe on the left
        // half.
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.1f, height * 0.9f), Offset(width * 0.1f, height * 0.5f)) }
        rule.runOnIdle { assertTrue(rule.activity.window.attributes.screenBrightness > 0.5f) }
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.9f, height * 0.9f), Offset(width * 0.9f, height * 0.5f)) }
        rule.runOnIdle { assertTrue(audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) > 0) }

        // Choosing a channel in the channel-list overlay plays it.
        rule.mainClock.autoAdvance = false
        if (rule.onAllNodesWithContentDescription("채널 목록").fetchSemanticsNodes().isEmpty()) {
            rule.onRoot().performClick()
            rule.mainClock.advanceTimeByFrame()
        }
        rule.onNodeWithContentDescription("채널 목록").performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("기타 채널").performClick()
        rule.mainClock.autoAdvance = true
        rule.await { player.currentMediaItem?.mediaMetadata?.title == "기타 채널" }
    }

    @Test
    fun audioStreamShowsClockAndStopsOnBluetoothDisconnect() {
        bodies["/radio.wav"] = silentWav()
        rule.loadPlaylist("#EXTINF:-1,Radio\n${server.url("/radio.wav")}\n")
        // A radio stream does not end; the short test file repeats instead.
        rule.runOnIdle { player.repeatMode = androidx.media3.common.Player.REPEAT_MODE_ONE }
        play("Radio")
        rule.await { player.isPlaying }
        // Audio only: the clock (HH:mm:ss) shows.
        val clock = SemanticsMatcher("clock") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d\\d:\\d\\d:\\d\\d").matches(it.text) }
        }
        rule.waitUntil(10_000) { rule.onAllNodes(clock).fetchSemanticsNodes().isNotEmpty() }
        // After an A2DP disconnect broadcast the player ends idle, not just paused.
        rule.activity.sendBroadcast(
            Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
        )
        rule.await { !player.isPlaying && player.playbackState == androidx.media3.common.Player.STATE_IDLE }

        // Coming back to the app resumes; leaving it stops (background playback is off by default).
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.await { player.isPlaying }
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.await { player.playbackState == androidx.media3.common.Player.STATE_IDLE }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.await { player.isPlaying }
        // Removing the task stops playback too.
        service.get().onTaskRemoved(null)
        rule.await { !player.isPlaying }
    }

    @Test
    fun controlsToggleResizeAndLock() {
        rule.loadPlaylist(SAMPLE_M3U)
        play("뉴스 채널")
        // The clock stands still so that the controls' hide timer runs only when advanced.
        rule.mainClock.autoAdvance = false
        // Each click advances one frame, so the UI updates without the hide timer moving further.
        fun click(description: String) {
            rule.onNodeWithContentDescription(description).performClick()
            rule.mainClock.advanceTimeByFrame()
        }
        // The resize button toggles: its description swaps between 화면 채우기 and 원본 비율.
        click("화면 채우기")
        click("원본 비율")
        rule.onNodeWithContentDescription("화면 채우기").assertExists()
        // Locking hides the other controls; the 화면 잠금 button unlocks them and brings them back.
        click("잠금")
        rule.onNodeWithContentDescription("화면 채우기").assertDoesNotExist()
        click("화면 잠금")
        rule.onNodeWithContentDescription("화면 채우기").assertExists()
        // The controls hide overlayTimeoutSeconds after the last touch.
        rule.mainClock.advanceTimeBy(rule.viewModel().overlayTimeoutSeconds * 1000L + 100)
        rule.onNodeWithContentDescription("화면 채우기").assertDoesNotExist()
    }

    /** 20 seconds of 8 kHz 8-bit mono silence. */
    private fun silentWav(): ByteArray {
        // 8000 one-byte samples per second for 20 seconds gives 160000 data bytes.
        val data = 8000 * 20
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The 44-byte RIFF header holds the chunk size (36 + data), then a 16-byte fmt chunk
            // (PCM format 1, one channel, 8000 Hz, byte rate 8000, block align 1, 8 bits), then
            // the data chunk header.
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(data)
            // 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silent.
            repeat(data) { put(0x80.toByte()) }
        }.array()
    }
}
