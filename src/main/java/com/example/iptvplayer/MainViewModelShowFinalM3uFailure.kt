/*
 * Ends retrying, shows the manual retry button and sets a final M3U failure error.
 */
package com.example.iptvplayer

fun MainViewModel.showFinalM3uFailure() {
    isRetrying = false
    retryAttemptMessage = null
    showManualRetryButton = true
    error = "M3U 파일을 불러오는 데 최종 실패했습니다."
}
