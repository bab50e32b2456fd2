/*
 * Tests playlist management through MainActivity under Robolectric: adding from a picked file or a
 * URL, editing, refreshing and deleting, the retry and error states of failed loads, switching
 * playlists, cancelling overlapping loads, and moving playlists from AppPreferences into Room.
 * Sources are temp files or a local HttpServer whose bodies a test may change between loads. A
 * second MainViewModel built with MainViewModelFactory stands in for a restart, so whatever it
 * shows must have been read from storage.
 */
package com.example.iptvplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    @get:Rule(order = 0)
    val fresh = FreshDatabase()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Leaves the add dialog open with the name typed; callers choose the source and save.
     */
    private fun openAddDialog(name: String) {
        rule.onNodeWithText("설정").performClick()
        rule.onNodeWithText("플레이리스트 추가").performClick()
        rule.onNode(hasSetTextAction() and hasText("이름")).performTextInput(name)
    }

    @Test
    fun filePickedPlaylistLoadsChannelsAndSurvivesRestart() {
        val file = tempFile(".m3u", SAMPLE_M3U)
        openAddDialog("내 파일")
        rule.onNodeWithText("저장된 파일").performClick()
        rule.onNodeWithText("파일 선택").performClick()
        // Robolectric records the picker launch, and receiveResult returns the temp file's URI as
        // if the user had picked it.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.onNodeWithText("저장").performClick()

        rule.onNodeWithText("채널").performClick()
        rule.waitForText("스포츠 채널")
        rule.onNodeWithText("뉴스 채널").assertExists()

        // A new start reads the playlist, the active id and the channels back from storage.
        file.delete()
        val restarted = MainViewModelFactory(rule.activity).create(MainViewModel::class.java)
        rule.await { restarted.channels.size == 3 }
        assertEquals("내 파일", restarted.activePlaylist?.name)
        assertEquals(Uri.fromFile(file).toString(), restarted.activePlaylist?.m3uUrl)
    }

    @Test
    fun urlPlaylistIsEditedRefreshedAndDeleted() {
        val bodies = mutableMapOf<String, Any>("/list.m3u" to SAMPLE_M3U)
        val server = serve(bodies)
        try {
            openAddDialog("서버")
            rule.onNode(hasSetTextAction() and hasText("M3U URL")).performTextInput(server.url("/list.m3u"))
            rule.onNodeWithText("저장").performClick()
            rule.await { rule.viewModel().channels.size == 3 }

            rule.onNodeWithText("수정").performClick()
            // The name field is found by its current text.
            rule.onNode(hasSetTextAction() and hasText("서버")).performTextReplacement("새 이름")
            // The server's body gains a fourth channel before the edit is saved.
            bodies["/list.m3u"] = SAMPLE_M3U + "#EXTINF:-1,추가 채널\nhttp://127.0.0.1:9/new.ts\n"
            rule.onNodeWithText("저장").performClick()
            // Saving the active playlist reloads it from its URL.
            rule.await { rule.viewModel().channels.size == 4 }
            rule.onNodeWithText("새 이름").assertExists()

            bodies["/list.m3u"] = SAMPLE_M3U
            // refreshData fetches the URL again, which now lists three channels.
            rule.runOnIdle { rule.viewModel().refreshData() }
            rule.await { rule.viewModel().channels.size == 3 }

            rule.onNodeWithText("수정").performClick()
            // Deleting the only playlist leaves none and brings the empty-state prompt back to the
            // channel tab.
            rule.onNodeWithText("삭제").performClick()
            rule.await { rule.viewModel().playlists.isEmpty() }
            rule.onNodeWithText("채널").performClick()
            rule.onNodeWithText("설정 탭에서 플레이리스트를 추가하고 선택해주세요.").assertExists()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun unreachableUrlShowsFirstStageRetry() {
        openAddDialog("닫힌 서버")
        // Port 1 on localhost refuses the connection, so the load goes into its retries.
        rule.onNode(hasSetTextAction() and hasText("M3U URL")).performTextInput("http://127.0.0.1:1/list.m3u")
        rule.onNodeWithText("저장").performClick()
        rule.onNodeWithText("채널").performClick()
        // First stage, first attempt out of five.
        rule.waitForText("M3U 로딩 시도... (1단계: 1/5)")
        assertTrue(rule.viewModel().isRetrying)
    }

    @Test
    fun missingLocalFileShowsErrorWithRetryButton() {
        // Created and deleted at once to get a file URI with nothing behind it.
        val file = tempFile(".m3u", SAMPLE_M3U).apply { delete() }
        openAddDialog("없는 파일")
        rule.onNode(hasSetTextAction() and hasText("M3U URL")).performTextInput(Uri.fromFile(file).toString())
        rule.onNodeWithText("저장").performClick()
        rule.onNodeWithText("채널").performClick()
        rule.await { rule.onAllNodesWithText("로컬 파일을 불러오는데 실패했습니다", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("로컬 파일을 불러오는데 실패했습니다", substring = true).assertIsDisplayed()
        // The button shows and reloads: the file is there now.
        file.writeText(SAMPLE_M3U)
        rule.onNodeWithText("다시 시도").assertIsDisplayed().performClick()
        rule.waitForText("뉴스 채널")
    }

    @Test
    fun channelInTwoPlaylistsStaysInBoth() {
        val vm = rule.loadPlaylist(SAMPLE_M3U)
        val first = vm.activePlaylist!!
        // The second holds only the first playlist's 뉴스 channel.
        val second = Playlist(name = "둘째", m3uUrl = Uri.fromFile(tempFile(".m3u", SAMPLE_M3U.lines().take(3).joinToString("\n"))).toString())
        // Loads the one-channel second playlist and then the first again, which must still have
        // all three channels.
        rule.runOnIdle { vm.selectPlaylist(second) }
        rule.await { vm.channels.size == 1 && !vm.isLoading }
        rule.runOnIdle { vm.selectPlaylist(first) }
        rule.await { vm.channels.size == 3 && !vm.isLoading }
    }

    @Test
    fun selectingAPlaylistCancelsARefreshStartedAfterAnEarlierOne() {
        // Each request waits for a permit, in the order the requests came.
        val gate = java.util.concurrent.Semaphore(1, true)
        val requests = java.util.concurrent.atomic.AtomicInteger()
        // The body object counts each request in toString before taking a permit.
        val server = serve(mutableMapOf("/list.m3u" to object {
            override fun toString(): String { requests.incrementAndGet(); gate.acquire(); return SAMPLE_M3U }
        }))
        try {
            val vm = rule.viewModel()
            rule.runOnIdle { vm.selectPlaylist(Playlist(name = "느린 서버", m3uUrl = server.url("/list.m3u"))) }
            // The initial load took the only permit, so every later request blocks.
            rule.await { vm.channels.size == 3 && !vm.isLoading }
            val first = rule.runOnIdle { vm.refreshData() }
            // Waits until the first refresh's request is blocked at the server before starting the
            // second refresh.
            rule.await { requests.get() == 2 }
            val second = rule.runOnIdle { vm.refreshData() }
            rule.await { requests.get() == 3 }
            // The cancelled first refresh ends while the second still waits for the server.
            gate.release()
            rule.await { first.isCompleted }
            val oneChannel = Uri.fromFile(tempFile(".m3u", SAMPLE_M3U.lines().take(3).joinToString("\n"))).toString()
            // Selecting a local file loads without the server.
            rule.runOnIdle { vm.selectPlaylist(Playlist(name = "파일", m3uUrl = oneChannel)) }
            rule.await { vm.channels.size == 1 && !vm.isLoading }
            // The selection cancelled the second refresh, so its late answer changes nothing.
            gate.release()
            rule.await { second.isCompleted }
            // Still one channel after request 3 has been answered.
            assertEquals(1, vm.channels.size)
        } finally {
            // Extra permits make sure no server thread stays blocked when the server stops.
            gate.release(10)
            server.stop(0)
        }
    }

    @Test
    fun playlistsSavedInPreferencesMoveToRoomOnce() {
        // A playlist with id "old", stored the old way, in preferences.
        AppPreferences(rule.activity).savePlaylists(listOf(Playlist("old", "예전 목록", "file:///no/list.m3u")))
        val started = MainViewModelFactory(rule.activity).create(MainViewModel::class.java)
        rule.await { started.activePlaylist?.id == "old" }
        // Reads Room directly through the DAO: it holds exactly this playlist.
        val stored = kotlinx.coroutines.runBlocking { AppDatabase.getDatabase(rule.activity).playlistDao().getAll() }
        assertEquals(listOf("예전 목록"), stored.map { it.name })
    }
}
