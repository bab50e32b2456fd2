/*
 * Clears the retrying flag and attempt message, leaving any error untouched.
 */
package com.example.iptvplayer

fun MainViewModel.resetRetry() {
    isRetrying = false
    retryAttemptMessage = null
}
