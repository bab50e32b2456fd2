/*
 * Ends the retry state by clearing the retrying flag and attempt message.
 */
package com.example.iptvplayer

fun MainViewModel.clearRetry() {
    isRetrying = false
    retryAttemptMessage = null
}
