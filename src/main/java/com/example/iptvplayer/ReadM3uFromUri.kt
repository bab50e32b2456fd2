/*
 * Reads a content URI's stream fully as text, or null without a stream.
 */
package com.example.iptvplayer

import android.net.Uri

fun readM3uFromUri(model: MainViewModel, m3uUrl: String): String? {
    return model.context.contentResolver.openInputStream(Uri.parse(m3uUrl))?.use { it.reader().readText() }
}
