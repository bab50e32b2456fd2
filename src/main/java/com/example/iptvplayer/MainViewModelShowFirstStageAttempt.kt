/*
 * Shows the current attempt out of five for the first retry stage.
 */
package com.example.iptvplayer

fun MainViewModel.showFirstStageAttempt(
    currentAttempt: Int
) {
    retryAttemptMessage =
        "M3U 로딩 시도... (1단계: $currentAttempt/5)"
}
