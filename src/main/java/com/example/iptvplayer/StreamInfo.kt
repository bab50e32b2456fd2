package com.example.iptvplayer

/**
 * The JSON an /api/ channel URL answers with. Field names match the JSON keys.
 */
data class StreamInfo(
    val uri: String,
    val drm_scheme: String?,
    val drm_license_uri: String?,
    val drm_key_request_properties: Map<String, String>?
)
