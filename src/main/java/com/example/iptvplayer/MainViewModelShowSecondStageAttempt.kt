/*
 * Shows the current attempt out of ten for the second retry stage; the text cites 30-second
 * intervals.
 */
package com.example.iptvplayer

fun MainViewModel.showSecondStageAttempt(
    currentAttempt: Int
) {
    retryAttemptMessage =
        "M3U 로딩 시도... (2단계: $currentAttempt/10, 30초 간격)"
}
