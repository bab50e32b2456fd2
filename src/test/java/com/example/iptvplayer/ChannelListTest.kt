/*
 * Robolectric UI tests that load SAMPLE_M3U into MainActivity and check the channel tab. The first
 * test covers grouping, ordering by channel number, group filters and search. The second covers
 * favourites, the long-press menu and the recent-channels list.
 */
package com.example.iptvplayer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelListTest {
    /**
     * Order 0 resets Room and WorkManager before the order-1 rule launches the activity, so
     * favourites and recents from another test cannot leak in.
     */
    @get:Rule(order = 0)
    val fresh = FreshDatabase()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Smaller values sit higher on screen; the lookup fails unless exactly one node has this text.
     */
    private fun top(text: String) = rule.onNodeWithText(text).getBoundsInRoot().top

    @Test
    fun channelTabGroupsSearchesAndSorts() {
        val vm = rule.loadPlaylist(SAMPLE_M3U)
        // Groups by name with "기타" last.
        assertEquals(listOf("뉴스", "스포츠", "기타"), vm.groupKeys)
        // Rows by number: 2, 9, 10; each with "방송 정보 없음" while no EPG is loaded.
        assertTrue(top("뉴스 채널") < top("기타 채널") && top("기타 채널") < top("스포츠 채널"))
        assertEquals(3, rule.onAllNodesWithText("방송 정보 없음").fetchSemanticsNodes().size)

        // Exact-text match picks the tab, not the row named 스포츠 채널.
        rule.onNodeWithText("스포츠").performClick()
        rule.onNodeWithText("스포츠 채널").assertExists()
        rule.onNodeWithText("뉴스 채널").assertDoesNotExist()
        // Channels without a group-title are the 기타 group.
        rule.onNodeWithText("기타").performClick()
        rule.onNodeWithText("기타 채널").assertExists()
        rule.onNodeWithText("스포츠 채널").assertDoesNotExist()

        // Back to the 전체 tab so the search runs over every group; the partial query matches one
        // name only.
        rule.onNodeWithText("전체").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("기타 채")
        rule.onNodeWithText("기타 채널").assertExists()
        rule.onNodeWithText("뉴스 채널").assertDoesNotExist()
    }

    @Test
    fun favouritesRecentsAndLongPressMenu() {
        val vm = rule.loadPlaylist(SAMPLE_M3U)
        // Rows are sorted by number, so the first star belongs to 뉴스 채널.
        rule.onAllNodesWithContentDescription("관심채널")[0].performClick()
        rule.onNodeWithText("채널 관리").performClick()
        rule.onNodeWithText("뉴스 채널").assertExists()
        rule.onNodeWithText("스포츠 채널").assertDoesNotExist()

        rule.onNodeWithText("뉴스 채널").performTouchInput { longClick() }
        rule.onNodeWithText("편성표 보기").assertExists()
        rule.onNodeWithText("닫기").performClick()

        // Added on the UI thread: channels[1] first, then channels[0], which the list must show on
        // top as the newer one.
        rule.runOnIdle {
            vm.addChannelToRecents(vm.channels[1])
            vm.addChannelToRecents(vm.channels[0])
        }
        rule.onNodeWithText("최근 채널").performClick()
        assertTrue(top(vm.channels[0].name) < top(vm.channels[1].name))
        // Clearing asks for confirmation before emptying the list.
        rule.onNodeWithText("전체 삭제").performClick()
        rule.onNodeWithText("최근 시청한 채널 목록을 모두 지우시겠습니까?").assertExists()
        rule.onNodeWithText("삭제").performClick()
        rule.onNodeWithText("최근 시청한 채널이 없습니다.").assertExists()
    }
}
