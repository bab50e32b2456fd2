/*
 * Ends retrying, shows the manual retry button and reports the exception's localized message as
 * the error.
 */
package com.example.iptvplayer

fun MainViewModel.showLocalFileFailure(e: Exception) {
    isRetrying = false
    retryAttemptMessage = null
    showManualRetryButton = true
    error = "로컬 파일을 불러오는데 실패했습니다: ${e.localizedMessage}"
}
