/*
 * Exercises EPG loading, the per-channel choice of EPG source, the WorkManager update chain and
 * watch reservations through MainActivity's UI under Robolectric. A local HttpServer from serve
 * answers with XMLTV bodies built around the moment the test object was created, so each programme
 * is either airing or upcoming relative to now. FreshDatabase is the outer rule (order 0), so it
 * is in place before the compose rule starts the activity. Assertions read MainViewModel state,
 * the files from EpgCacheManager, unique work infos, the shadow AlarmManager and the posted
 * notifications.
 */
package com.example.iptvplayer

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.sun.net.httpserver.HttpServer
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class EpgTest {
    @get:Rule(order = 0)
    val fresh = FreshDatabase()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Maps a request path to the body serve answers with; tests set entries before the requests
     * that need them.
     */
    private val bodies = mutableMapOf<String, Any>()
    private lateinit var server: HttpServer
    /**
     * Captured once per test, so every programme time and the expected alarm time share one
     * reference point.
     */
    private val now = System.currentTimeMillis()
    private val minute = 60_000L

    @Before
    fun start() {
        server = serve(bodies)
        // Source 0 lists two channels with three programmes. Source 1 lists only news1, with a
        // different title for the slot airing now, so a channel's current title shows which source
        // it uses.
        bodies["/epg.xml"] = xmltv()
        bodies["/epg2.xml"] = """<tv>${programme("news1", -30, 30, "두번째 뉴스")}</tv>"""
        // Makes the shadow AlarmManager report that exact alarms may be scheduled, so reservation
        // alarms are expected in scheduledAlarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Formats XMLTV start and stop values. The formatter is pinned to UTC because the pattern
     * writes a literal +0000 offset.
     */
    private fun time(ms: Long) = SimpleDateFormat("yyyyMMddHHmmss +0000", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    /**
     * from and to are minutes relative to now, so (-30, 30) is airing and (30, 90) starts half an
     * hour from now.
     */
    private fun programme(channel: String, from: Long, to: Long, title: String) =
        """<programme start="${time(now + from * minute)}" stop="${time(now + to * minute)}" channel="$channel"><title>$title</title></programme>"""

    /** news1 matches by tvg-id, "기타 채널" by its normalised name "기타채널". */
    private fun xmltv() = """<tv><channel id="news1"><display-name>뉴스</display-name></channel>
        <channel id="etc"><display-name>기타채널</display-name></channel>
        ${programme("news1", -30, 30, "뉴스 특보")}${programme("news1", 30, 90, "저녁 뉴스")}
        ${programme("etc", -30, 30, "기타 방송")}</tv>"""

    /** The first load with an EPG source downloads it (no cached file yet) and matches it. */
    private fun loadWithEpg(): MainViewModel {
        // Saves the URLs in viewModelScope before loadPlaylist; only the first slot is filled and
        // the other two are left empty.
        rule.viewModel().let { vm -> vm.viewModelScope.launch { vm.saveEpgUrls(listOf(server.url("/epg.xml"), "", "")) } }
        val vm = rule.loadPlaylist(SAMPLE_M3U)
        // Waits for both the guide channels and the first channel's programmes, because download,
        // parsing and matching finish asynchronously.
        rule.await(30_000) { vm.tvGuideChannels.isNotEmpty() && vm.getEpgForChannel(vm.channels[0]) != null }
        return vm
    }

    @Test
    fun epgUpdateNowFillsChannelRowsAndSearch() {
        val vm = rule.loadPlaylist(SAMPLE_M3U)
        rule.onNodeWithText("설정").performClick()
        rule.onNode(hasSetTextAction() and hasText("EPG URL 1")).performTextInput(server.url("/epg.xml"))
        rule.onNode(hasSetTextAction() and hasText("EPG URL 2")).performTextInput(server.url("/epg2.xml"))
        rule.onNodeWithText("EPG URL 저장").performScrollTo().performClick()
        // More than one button has this label; the test uses the first one.
        rule.onAllNodesWithText("지금 업데이트")[0].performScrollTo().performClick()
        // The update reloads the playlist, whose EPG load fetches the source not cached yet.
        rule.await(30_000) { EpgCacheManager.getEpgFile(rule.activity, 1).exists() && vm.epgUpdateStatus == "2번 EPG 업데이트 성공." }
        // Source 0 was cached as well, and AppPreferences recorded an update time.
        assertTrue(EpgCacheManager.getEpgFile(rule.activity, 0).exists())
        assertTrue(AppPreferences(rule.activity).getLastEpgUpdateTime() > 0)

        rule.onNodeWithText("채널").performClick()
        rule.waitForText("뉴스 특보")
        rule.onNodeWithText("기타 방송").assertExists()
        // Search matches the programme airing now too.
        rule.onNode(hasSetTextAction()).performTextInput("특보")
        // 뉴스 채널 matches because its airing programme, 뉴스 특보, contains the query; 기타 채널 airs 기타 방송,
        // which does not.
        rule.onNodeWithText("뉴스 채널").assertExists()
        rule.onNodeWithText("기타 채널").assertDoesNotExist()

        // The first source wins, unless the channel is forced to another.
        rule.runOnIdle { vm.setEpgSourceForChannel("news1", 1) }
        rule.onNodeWithText("뉴스 채널").assertDoesNotExist()
        assertEquals("두번째 뉴스", vm.getEpgForChannel(vm.channels[0])!!.single().title)

        // Each source has its update chain waiting for the interval; a run of it downloads and
        // enqueues the next one.
        val workManager = WorkManager.getInstance(rule.activity)
        // Each source has a unique work name that ends in its index; this one is source 1's.
        fun states() = workManager.getWorkInfosForUniqueWork("epg_update_global.1").get().map { it.state }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states())
        // Deleting the cached file lets its return prove that the run below downloaded the source.
        EpgCacheManager.getEpgFile(rule.activity, 1).delete()
        // REPLACE swaps the waiting request for one that runs at once, with the input keys a chain
        // run receives.
        workManager.enqueueUniqueWork("epg_update_global.1", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<EpgUpdateWorker>().setInputData(workDataOf(
                "playlist_id" to "global_epg", "epg_url" to server.url("/epg2.xml"), "epg_index" to 1, "force_update" to false
            )).build())
        // A finished run leaves its SUCCEEDED info next to the ENQUEUED follow-up. Sorting by enum
        // order makes the check independent of the order in which the infos are returned.
        rule.await(30_000) { states().sorted() == listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.SUCCEEDED) }
        assertTrue(EpgCacheManager.getEpgFile(rule.activity, 1).exists())
    }

    @Test
    fun reservationAlarmNotificationOpensTheChannel() {
        val context = rule.activity
        val vm = loadWithEpg()

        // Reserve the next programme from the channel's programme list.
        rule.onNodeWithText("뉴스 채널").performTouchInput { longClick() }
        rule.onNodeWithText("편성표 보기").performClick()
        rule.onNodeWithText("저녁 뉴스").assertExists()
        // Reserves 저녁 뉴스, which starts at now + 30 minutes.
        rule.onNodeWithText("예약").performClick()
        rule.waitForText("예약됨")
        rule.onNodeWithText("닫기").performClick()

        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.scheduledAlarms.single()
        // The alarm fires notificationTimeMinutes before the start; with 10 minutes that is now +
        // 20 minutes. The 1000 ms tolerance covers XMLTV times being written in whole seconds.
        assertEquals((now + 30 * minute - vm.notificationTimeMinutes * minute).toDouble(), alarm.triggerAtMs.toDouble(), 1000.0)

        // Delivers the alarm's PendingIntent. The notification is posted asynchronously, so the
        // test waits for it.
        alarms.fireAlarm(alarm)
        rule.await {
            shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty()
        }
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("뉴스 채널 시청 예약", notification.extras.getString("android.title"))
        assertTrue(notification.extras.getString("android.text")!!.contains("저녁 뉴스"))

        // Tapping it starts the app on that channel, marked as launched from a notification.
        val opened = shadowOf(notification.contentIntent).savedIntent
        // A PlayerService is bound for the launched activity and destroyed after the check.
        val service = bindPlayerService(context)
        ActivityScenario.launch<MainActivity>(opened).use { it.onActivity { activity ->
            val started = androidx.lifecycle.ViewModelProvider(activity, MainViewModelFactory(activity))[MainViewModel::class.java]
            rule.await { started.selectedChannel?.name == "뉴스 채널" }
            assertTrue(started.isLaunchedFromNotification)
        } }
        service.destroy()
    }

    @Test
    fun tvGuideAndReservationList() {
        val vm = loadWithEpg()
        val news = vm.channels.first { it.name == "뉴스 채널" }
        rule.runOnIdle {
            // Three reservations: one began 120 minutes ago, one began 10 minutes ago and is
            // airing, and one began 200 minutes ago.
            vm.addWatchReservation(news, Programme("지난 방송", null, now - 120 * minute, now - 60 * minute))
            vm.addWatchReservation(news, Programme("지금 방송", null, now - 10 * minute, now + 10 * minute))
            vm.addWatchReservation(news, Programme("옛날 방송", null, now - 200 * minute, now - 190 * minute))
        }
        rule.await { vm.watchReservations.size == 3 }
        // At start, reservations that began more than an hour ago are removed.
        val restarted = MainViewModelFactory(rule.activity).create(MainViewModel::class.java)
        // The fresh instance reads the database; the ones that began 120 and 200 minutes ago are
        // gone.
        rule.await { restarted.watchReservations.map { it.programmeTitle } == listOf("지금 방송") }

        rule.onNodeWithText("방송 정보").performClick()
        rule.onNodeWithText("다음: ", substring = true).assertExists()
        // The first reservation icon on the EPG tab belongs to the upcoming 저녁 뉴스.
        rule.onAllNodesWithContentDescription("시청 예약")[0].performClick()
        rule.await { vm.watchReservations.any { it.programmeTitle == "저녁 뉴스" } }

        // Opens the reservation list, which shows airing and scheduled reservations under separate
        // headings.
        rule.onNodeWithText("시청 예약").performClick()
        rule.onNodeWithText("지금 방송 중").assertExists()
        rule.onNodeWithText("예약된 방송").assertExists()
        rule.onNodeWithText("저녁 뉴스").performScrollTo().assertExists()
        // Cancelling a scheduled one also cancels its alarm.
        rule.onAllNodesWithContentDescription("예약 취소")[1].performClick()
        rule.await { vm.watchReservations.none { it.programmeTitle == "저녁 뉴스" } }
        assertTrue(shadowOf(rule.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())

        // Clears the ended reservations after the confirmation dialog; the airing one has not
        // ended and stays.
        rule.onNodeWithText("전체 삭제").performScrollTo().performClick()
        rule.onNodeWithText("종료된 예약을 모두 지우시겠습니까?").assertExists()
        rule.onNodeWithText("삭제").performClick()
        rule.await { vm.watchReservations.map { it.programmeTitle } == listOf("지금 방송") }
        // The database deletes the same ones: the airing one is still there on the next start.
        val again = MainViewModelFactory(rule.activity).create(MainViewModel::class.java)
        rule.await { again.watchReservations.map { it.programmeTitle } == listOf("지금 방송") }

        // Tapping an airing reservation plays its channel.
        rule.onNodeWithText("지금 방송").performClick()
        rule.await { vm.selectedChannel == news }
    }
}
