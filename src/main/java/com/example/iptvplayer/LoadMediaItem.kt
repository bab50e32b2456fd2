/*
 * Turns a Channel into a Media3 MediaItem. URLs containing "/api/" are fetched with the shared
 * OkHttp client, and the JSON body is parsed into StreamInfo, whose uri and DRM fields replace the
 * channel's. Any failure in that path falls back to playing the channel URL directly. Other
 * channels use their own URL and DRM fields. Both branches map the scheme name and build the
 * DrmConfiguration the same way.
 */
package com.example.iptvplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.Util

import com.google.gson.Gson

import java.io.IOException

import okhttp3.Request

// Builds the MediaItem for a channel, resolving API endpoints over the network first
internal suspend fun loadMediaItem(channel: Channel, initialMetadata: MediaMetadata): MediaItem {
    // Check if this is an API endpoint that needs fetching
    if (channel.url.contains("/api/")) {
        try {
            val request = Request.Builder().url(channel.url).build()
            // use closes the response on every exit, including the return from inside the block
            // and every exception thrown to the fallback.
            NetworkClient.okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")
                
                // A missing body throws here and, like the HTTP and JSON errors, is caught by the
                // outer catch, so the caller never sees a network failure.
                val responseBody = response.body!!.string()
                
                // Validate if it looks like JSON
                if (responseBody.trim().startsWith("{")) {
                    val gson = Gson()
                    // Only a body whose trimmed text starts with "{" reaches Gson. A malformed
                    // object still throws JsonSyntaxException, which the fallback also catches.
                    val streamInfo = gson.fromJson(responseBody, StreamInfo::class.java)
                    
                    // Build MediaItem with resolved URI
                    val builder = MediaItem.Builder()
                        .setMediaId(channel.url)
                        .setUri(streamInfo.uri)
                        .setMediaMetadata(initialMetadata)
                    
                    // Apply DRM if present
                    if (!streamInfo.drm_scheme.isNullOrBlank() && !streamInfo.drm_license_uri.isNullOrBlank()) {
                        // Util.getDrmUuid recognizes the short name "widevine", so the full
                        // key-system string is mapped to it. Any other value passes through
                        // unchanged.
                        val drmScheme = if (streamInfo.drm_scheme == "com.widevine.alpha") {
                            "widevine"
                        } else {
                            streamInfo.drm_scheme
                        }
                        
                        // getDrmUuid returns null for a scheme it does not recognize, and the item
                        // is then built without DRM instead of failing.
                        val drmConfig = Util.getDrmUuid(drmScheme)?.let { uuid ->
                            MediaItem.DrmConfiguration.Builder(uuid)
                                .setLicenseUri(streamInfo.drm_license_uri)
                                .setLicenseRequestHeaders(
                                    streamInfo.drm_key_request_properties ?: emptyMap()
                                )
                                .build()
                        }
                        drmConfig?.let { builder.setDrmConfiguration(it) }
                    }
                    
                    return builder.build()
                } else {
                    // If it's not JSON, throw exception to trigger fallback
                    throw IOException("Invalid JSON")
                }
            }
        } catch (e: Exception) {
            // Fall back to the original URL if the request or JSON parsing fails
            return MediaItem.Builder()
                .setUri(channel.url)
                .setMediaMetadata(initialMetadata)
                .build()
        }
    }
    
    // Non-API endpoint - build immediately
    val builder = MediaItem.Builder()
        .setMediaId(channel.url)
        .setUri(channel.url)
        .setMediaMetadata(initialMetadata)
    
    // Apply DRM if present
    if (!channel.drmScheme.isNullOrBlank() && !channel.drmLicenseUrl.isNullOrBlank()) {
        // Same scheme mapping as the API branch, applied to the channel's own fields.
        val drmScheme = if (channel.drmScheme == "com.widevine.alpha") {
            "widevine"
        } else {
            channel.drmScheme
        }
        
        val drmConfig = Util.getDrmUuid(drmScheme)?.let { uuid ->
            MediaItem.DrmConfiguration.Builder(uuid)
                .setLicenseUri(channel.drmLicenseUrl)
                .setLicenseRequestHeaders(channel.drmHeaders ?: emptyMap())
                .build()
        }
        drmConfig?.let { builder.setDrmConfiguration(it) }
    }
    
    return builder.build()
}
