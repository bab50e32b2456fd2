/*
 * Drives MainActivity through the Compose test rule under Robolectric and checks three things:
 * that the 설정 tab saves each value, that autoplay settings pick the channel on the next start, and
 * that a pinned shortcut picks its channel on the next start. FreshDatabase runs first (order 0),
 * so each test begins with new Room and WorkManager instances before the activity starts. Saved
 * values are checked in one of two ways: through restarted, which builds a view model outside the
 * activity's provider, or through startWith, which launches a second MainActivity.
 */
package com.example.iptvplayer

import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0)
    val fresh = FreshDatabase()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Calls the factory directly instead of going through the activity's ViewModelProvider, so the
     * returned instance is not the one the screen wrote through.
     */
    private fun restarted() = MainViewModelFactory(rule.activity).create(MainViewModel::class.java)

    /** Starts MainActivity again with intent; check gets its view model once the first load has run. */
    private fun startWith(intent: Intent, check: (MainViewModel) -> Unit) {
        // Binds a fresh PlayerService before launching, because under Robolectric the host stands
        // in for Android when the new activity's MediaController binds. The service is destroyed
        // only after the scenario has closed.
        val service = bindPlayerService(rule.activity)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            scenario.onActivity { activity ->
                val vm = ViewModelProvider(activity, MainViewModelFactory(activity))[MainViewModel::class.java]
                // await idles the main looper on each poll, so the load's state writes actually
                // run while the test waits.
                rule.await { vm.initialLoadAttempted }
                // Lets pending composition and effects settle before check reads the view model.
                rule.waitForIdle()
                check(vm)
            }
        }
        service.destroy()
    }

    @Test
    fun settingsTabSavesEachValue() {
        rule.onNodeWithText("설정").performClick()
        // Sliders are found by their SetProgress action, in screen order, so the indices below
        // depend on the order described in the next comment.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // In order: EPG interval, overlay timeout, retry count, clock size, notification time.
        listOf(6f, 10f, 3f, 4f, 15f).forEachIndexed { index, value ->
            sliders[index].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        }
        // Each switch is clicked exactly once. The assertions below then expect the first two on
        // and the clock off, so one click flips each from its starting state.
        for (title in listOf("백그라운드 재생", "오디오 재생 시 화면 켜짐 유지", "오디오 재생 시 시계 표시")) {
            rule.onNodeWithText(title).performScrollTo().performClick()
        }
        // Reads the values back from a new view model, so passing means they were saved rather
        // than only held in memory.
        val vm = restarted()
        assertEquals(6, vm.epgUpdateIntervalHours)
        assertEquals(10, vm.overlayTimeoutSeconds)
        assertEquals(3, vm.retryCount)
        assertEquals(4, vm.audioClockSizeIndex)
        assertEquals(15, vm.notificationTimeMinutes)
        assertTrue(vm.backgroundPlaybackEnabled && vm.audioKeepScreenOnEnabled)
        assertFalse(vm.audioClockEnabled)

        // Missing permissions lead to the app's system settings.
        rule.onNodeWithText("알림 권한이 허용되지 않았습니다.").performScrollTo().assertExists()
        // The preceding text must exist, because the notification permission is not granted in
        // this run.
        rule.onNodeWithText("앱 설정 열기").performScrollTo().performClick()
        // nextStartedActivity returns the intent the click started.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity.application).nextStartedActivity.action)
    }

    @Test
    fun autoPlayDevicesAndChannel() {
        val vm = rule.viewModel()
        rule.onNodeWithText("설정").performClick()
        rule.onNodeWithText("시작 시 자동 재생").performScrollTo().performClick()
        rule.onNodeWithText("항상 허용").performScrollTo().performClick()
        // Choosing "항상 허용" stores the single ALWAYS_ALLOW_ADDRESS entry.
        assertEquals(listOf(MainViewModel.ALWAYS_ALLOW_ADDRESS), vm.autoPlayDeviceAddresses.toList())
        rule.runOnIdle {
            // A device replaces "always"; toggling it again removes it; "always" twice leaves none.
            vm.toggleAutoPlayBluetoothDevice("AA:BB")
            assertEquals(listOf("AA:BB"), vm.autoPlayDeviceAddresses.toList())
            vm.toggleAutoPlayBluetoothDevice("AA:BB")
            vm.toggleAutoPlayBluetoothDevice(MainViewModel.ALWAYS_ALLOW_ADDRESS)
            vm.toggleAutoPlayBluetoothDevice("CC:DD")
            vm.toggleAutoPlayBluetoothDevice(MainViewModel.ALWAYS_ALLOW_ADDRESS)
        }
        // Checks the stored preferences rather than the view model, so the final set {ALWAYS} must
        // have been persisted.
        assertEquals(setOf(MainViewModel.ALWAYS_ALLOW_ADDRESS), AppPreferences(rule.activity).getAutoPlayBluetoothDeviceAddresses())

        // The channel is chosen from a channel's long-press menu.
        rule.loadPlaylist(SAMPLE_M3U)
        rule.onNodeWithText("채널").performClick()
        rule.onNodeWithText("스포츠 채널").performTouchInput { longClick() }
        rule.onNodeWithText("시작 시 자동 재생 채널로 설정").performClick()
        // The long-press menu saves the chosen channel's URL, not its name.
        assertEquals(vm.channels.first { it.name == "스포츠 채널" }.url, vm.autoPlayChannelUrl)

        // The next start opens the player on it, but not when started from a notification.
        startWith(Intent(rule.activity, MainActivity::class.java)) { vm -> rule.await { vm.selectedChannel?.name == "스포츠 채널" } }
        // EXTRA_FROM_NOTIFICATION suppresses autoplay even though autoplay is on and a channel is
        // saved.
        startWith(Intent(rule.activity, MainActivity::class.java).putExtra(MainActivity.EXTRA_FROM_NOTIFICATION, true)) {
            assertNull(it.selectedChannel)
        }

        // Turning autoplay off forgets the channel.
        rule.runOnIdle { vm.saveAutoPlayEnabled(false) }
        // Disabling autoplay also clears the saved URL, so a new view model reads null.
        assertNull(restarted().autoPlayChannelUrl)
    }

    @Test
    fun pinnedShortcutOpensItsChannel() {
        val shortcuts = rule.activity.getSystemService(ShortcutManager::class.java)!!
        // The shadow ShortcutManager must report pin support, or the menu's pin request has
        // nothing to land in.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true)
        val vm = rule.loadPlaylist(SAMPLE_M3U)
        rule.onNodeWithText("기타 채널").performTouchInput { longClick() }
        rule.onNodeWithText("홈 화면에 바로가기 추가").performClick()
        // Pinning completes asynchronously, so the test polls until the shortcut appears.
        rule.await { shortcuts.pinnedShortcuts.isNotEmpty() }
        val shortcut = shortcuts.pinnedShortcuts.single()
        assertEquals("기타 채널", shortcut.shortLabel)
        // Autoplay of another channel does not take the shortcut's place.
        rule.runOnIdle {
            // Turns autoplay fully on for a different channel (enabled, always allowed, 스포츠 채널),
            // so the next start shows that the shortcut's channel wins over autoplay.
            vm.saveAutoPlayEnabled(true)
            vm.toggleAutoPlayBluetoothDevice(MainViewModel.ALWAYS_ALLOW_ADDRESS)
            vm.saveAutoPlayChannelUrl(vm.channels.first { it.name == "스포츠 채널" }.url)
        }
        startWith(shortcut.intent!!) { assertEquals("기타 채널", it.selectedChannel?.name) }

        // A channel the loaded list lacks ends the request: a playlist holding it opens nothing later.
        val gone = "http://127.0.0.1:9/gone.ts"
        // Same shortcut intent, but with channel_url pointing at a URL that SAMPLE_M3U does not
        // contain.
        startWith(Intent(shortcut.intent).putExtra("channel_url", gone)) { started ->
            started.selectPlaylist(Playlist(name = "다른", m3uUrl = Uri.fromFile(tempFile(".m3u", "#EXTINF:-1,다른 채널\n$gone\n")).toString()))
            // The second playlist does contain the missing URL. selectedChannel still stays null,
            // so the unmatched request was dropped rather than kept pending.
            rule.await { started.channels.any { it.url == gone } }
            // Gives any late selection a chance to run before the null check.
            rule.waitForIdle()
            assertNull(started.selectedChannel)
        }
    }
}
