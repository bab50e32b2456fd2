/*
 * Fetches a URL's full contents into memory and returns them as UTF-8 text.
 */
package com.example.iptvplayer

import java.net.URL

fun downloadM3uFromUrl(m3uUrl: String): String {
    val url = URL(m3uUrl)
    val bytes = url.readBytes()
    return bytes.toString(Charsets.UTF_8)
}
