/*
 * Turns M3U playlist text into a list of Channel objects. parse reads lines in order. Each #EXTINF
 * line fills a set of pending attributes, and #KODIPROP license lines override its DRM scheme or
 * key. The next line not starting with "#" is the stream URL: it emits a Channel and clears the
 * pending state. Logo URLs pass through sanitizeUrl, DRM headers through parseDrmHeaders, and
 * repeated stream URLs are dropped at the end.
 */
package com.example.iptvplayer

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.net.URLDecoder

object M3uParser {

    private val gson = Gson()
    /**
     * Keeps the generic type so Gson returns a Map<String, String> rather than a raw map.
     */
    private val mapType = object : TypeToken<Map<String, String>>() {}.type

    private fun sanitizeUrl(rawUrl: String): String? {
        if (rawUrl.isBlank() || rawUrl.equals("None", ignoreCase = true)) return null
        val regex = "^https?://(https?(:|%3A).*)".toRegex(RegexOption.IGNORE_CASE)
        val matchResult = regex.find(rawUrl)
        var sanitized = matchResult?.groupValues?.get(1) ?: rawUrl
        // If decoding throws, the undecoded string is kept.
        try { if (sanitized.contains("%")) sanitized = URLDecoder.decode(sanitized, "UTF-8") } catch (e: Exception) { }
        if (sanitized.startsWith("https://http://", ignoreCase = true) || sanitized.startsWith("https://https://", ignoreCase = true)) sanitized = sanitized.substring(8)
        else if (sanitized.startsWith("http://http://", ignoreCase = true) || sanitized.startsWith("http://https://", ignoreCase = true)) sanitized = sanitized.substring(7)
        if (sanitized.startsWith("http://", ignoreCase = true)) sanitized = sanitized.replaceFirst("http://", "https://", ignoreCase = true)
        // Any result not starting with "http" yields null, so the channel gets no logo.
        return if (sanitized.startsWith("http", ignoreCase = true)) sanitized else null
    }

    private fun parseDrmHeaders(headerString: String): Map<String, String>? {
        if (headerString.isBlank()) return null
        return try {
            // Stripping single quotes lets a header value written as '{...}' parse. Malformed JSON
            // is logged and gives null.
            gson.fromJson<Map<String, String>>(headerString.trim().removeSurrounding("'"), mapType)
        } catch (e: JsonSyntaxException) {
            Log.e("M3uParser", "Failed to parse DRM headers JSON", e)
            null
        }
    }

    fun parse(content: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        
        var tvgId = ""
        var name = ""
        var logo: String? = null
        var channelNum: String? = null
        var groupTitle: String? = null
        var drmScheme: String? = null
        var drmLicenseUrl: String? = null
        var drmHeadersMap: Map<String, String>? = null
        
        // Gates URL lines. A URL with no #EXTINF before it is skipped, and only the first URL
        // after an #EXTINF is used.
        var isExtInf = false

        content.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            
            when {
                line.startsWith("#EXTINF:") -> {
                    isExtInf = true
                    // A missing attribute yields "", because substringAfter falls back to an empty
                    // string.
                    tvgId = line.substringAfter("tvg-id=\"", "").substringBefore("\"")
                    
                    name = line.substringAfter("tvg-name=\"", "").substringBefore("\"")
                    if (name.isEmpty()) {
                        // Falls back to the display text after the last comma.
                        name = line.substringAfterLast(",").trim()
                    }
                    
                    logo = line.substringAfter("tvg-logo=\"", "").substringBefore("\"").let { sanitizeUrl(it) }
                    channelNum = line.substringAfter("tvg-chno=\"", "").substringBefore("\"").ifEmpty { null }
                    groupTitle = line.substringAfter("group-title=\"", "").substringBefore("\"").ifEmpty { null }
                    drmScheme = line.substringAfter("drm_scheme=\"", "").substringBefore("\"").ifEmpty { null }
                    drmLicenseUrl = line.substringAfter("drm_license_url=\"", "").substringBefore("\"").ifEmpty { null }
                    // The headers value is unquoted, so it is cut at the next " drm_" or " group-"
                    // attribute.
                    val headersString = line.substringAfter("drm_headers=", "").substringBefore(" drm_").substringBefore(" group-").trim()
                    drmHeadersMap = parseDrmHeaders(headersString)
                }
                // Only takes effect after its #EXTINF. The #EXTINF line resets drmScheme, even to
                // null.
                line.startsWith("#KODIPROP:inputstream.adaptive.license_type=") -> {
                    drmScheme = line.substringAfter("=")
                }
                line.startsWith("#KODIPROP:inputstream.adaptive.license_key=") -> {
                    drmLicenseUrl = line.substringAfter("=")
                }
                line.startsWith("#") -> {
                    // Other directives and comments are ignored
                }
                else -> {
                    if (isExtInf) {
                        isExtInf = false
                        
                        var finalStreamUrl = line
                        if (finalStreamUrl.startsWith("pipe://")) {
                            finalStreamUrl = finalStreamUrl.substringAfter("-i \"").substringBefore("\"")
                        }

                        channels.add(Channel(
                            tvgId, name, logo, finalStreamUrl, channelNum, groupTitle, 
                            drmScheme, drmLicenseUrl, drmHeadersMap
                        ))
                        
                        // Clearing stops attributes from leaking into a later channel.
                        tvgId = ""
                        name = ""
                        logo = null
                        channelNum = null
                        groupTitle = null
                        drmScheme = null
                        drmLicenseUrl = null
                        drmHeadersMap = null
                    }
                }
            }
        }
        
        val seenUrls = mutableSetOf<String>()
        // add returns false for a URL already seen, so the first channel with each URL is kept.
        return channels.filter { seenUrls.add(it.url) }
    }
}
