/*
 * Starts MainActivity with FreshDatabase applied and checks that the four tab labels and the
 * prompt to add and select a playlist in the settings tab are shown.
 */
package com.example.iptvplayer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val fresh = FreshDatabase()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTabsAndEmptyState() {
        for (tab in listOf("채널", "채널 관리", "방송 정보", "설정")) rule.onNodeWithText(tab).assertExists()
        rule.onNodeWithText("설정 탭에서 플레이리스트를 추가하고 선택해주세요.").assertExists()
    }
}
