/*
 * Persists the player's settings in one private SharedPreferences file. Numbers, flags and single
 * strings are stored as primitives under fixed keys, while sets, lists and maps are turned into
 * JSON with Gson and parsed back through a TypeToken. Each getter returns a fixed default when its
 * key was never written. Each save goes through the KTX edit block, which applies the change in
 * memory at once, so a following get already sees it.
 */
package com.example.iptvplayer

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class AppPreferences(context: Context) {
    /**
     * Renaming this file starts every setting over from its default, because nothing here reads
     * any other file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("iptv_prefs_v3", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun savePlaylists(playlists: List<Playlist>) {
        // Written as a JSON array; getPlaylists treats the text "[]" as if nothing were stored.
        prefs.edit { putString("PLAYLISTS", gson.toJson(playlists)) }
    }

    fun getActivePlaylistId(): String? {
        return prefs.getString("ACTIVE_PLAYLIST_ID", null)
    }

    fun saveActivePlaylistId(id: String) {
        prefs.edit { putString("ACTIVE_PLAYLIST_ID", id) }
    }

    fun getFavoriteChannelUrls(): Set<String> {
        val json = prefs.getString("FAVORITE_URLS", null)
        // An absent key yields an empty set rather than null, so callers need no null check.
        return if (json != null) {
            val type = object : TypeToken<MutableSet<String>>() {}.type
            gson.fromJson(json, type)
        } else {
            mutableSetOf()
        }
    }

    fun saveFavoriteChannelUrls(urls: Set<String>) {
        prefs.edit { putString("FAVORITE_URLS", gson.toJson(urls)) }
    }

    fun getOverlayTimeout(): Int {
        // Defaults to 5; the save method names the unit seconds.
        return prefs.getInt("OVERLAY_TIMEOUT", 5)
    }

    fun saveOverlayTimeout(seconds: Int) {
        prefs.edit { putInt("OVERLAY_TIMEOUT", seconds) }
    }

    fun getNotificationTime(): Int {
        // Defaults to 5; the save method names the unit minutes.
        return prefs.getInt("NOTIFICATION_TIME", 5)
    }

    fun saveNotificationTime(minutes: Int) {
        prefs.edit { putInt("NOTIFICATION_TIME", minutes) }
    }

    fun isBackgroundPlaybackEnabled(): Boolean {
        return prefs.getBoolean("BG_PLAYBACK_ENABLED", false)
    }

    fun setBackgroundPlaybackEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("BG_PLAYBACK_ENABLED", enabled) }
    }

    fun getRetryCount(): Int {
        return prefs.getInt("RETRY_COUNT", 5)
    }

    fun saveRetryCount(count: Int) {
        prefs.edit { putInt("RETRY_COUNT", count) }
    }

    fun getRecentChannelUrls(): List<String> {
        val json = prefs.getString("RECENT_CHANNELS", null)
        // The list keeps the order it was saved in, since it travels as a JSON array; an absent
        // key means an empty list.
        return if (json != null) {
            val type = object : TypeToken<MutableList<String>>() {}.type
            gson.fromJson(json, type)
        } else {
            emptyList()
        }
    }

    fun saveRecentChannelUrls(urls: List<String>) {
        prefs.edit { putString("RECENT_CHANNELS", gson.toJson(urls)) }
    }

    fun getEpgUpdateInterval(): Int {
        // Default: 12 hours
        return prefs.getInt("EPG_UPDATE_INTERVAL_HOURS", 12)
    }

    fun saveEpgUpdateInterval(hours: Int) {
        prefs.edit { putInt("EPG_UPDATE_INTERVAL_HOURS", hours) }
    }

    fun isAudioKeepScreenOnEnabled(): Boolean {
        return prefs.getBoolean(AUDIO_KEEP_SCREEN_ON, false)
    }

    fun setAudioKeepScreenOnEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(AUDIO_KEEP_SCREEN_ON, enabled) }
    }

    /**
     * An instance property rather than a companion constant, yet it names the same entry in the
     * shared file for every instance.
     */
    private val GLOBAL_EPG_KEY = "LAST_EPG_UPDATE_GLOBAL"

    fun getLastEpgUpdateTime(): Long {
        return prefs.getLong(GLOBAL_EPG_KEY, 0L)
    }

    fun saveLastEpgUpdateTime(timestamp: Long) {
        prefs.edit { putLong(GLOBAL_EPG_KEY, timestamp) }
    }

    /**
     * Reads the EPG source URLs. A stored non-empty list is returned as is. Otherwise the older
     * GLOBAL_EPG_URL value goes into the first of three slots. If neither key is set, the result
     * is three empty strings. For example, an old value "a" with no list gives "a", "", "".
     */
    fun getEpgUrls(): MutableList<String> {
        val json = prefs.getString("EPG_URLS", null)
        // Gson writes an empty list as exactly "[]", so saving an empty list brings back the
        // fallback below instead of an empty result.
        if (json != null && json != "[]") {
            val type = object : TypeToken<MutableList<String>>() {}.type
            return gson.fromJson(json, type)
        }
        
        // Migration logic for old single EPG URL
        val oldUrl = prefs.getString("GLOBAL_EPG_URL", null)
        // The old key is read but never removed, so it stays in effect whenever EPG_URLS is
        // missing or empty.
        if (oldUrl != null) {
            return mutableListOf(oldUrl, "", "")
        }

        val defaultUrl = ""
        return if (defaultUrl.isNotEmpty()) {
            mutableListOf(defaultUrl, "", "")
        } else {
            mutableListOf("", "", "")
        }
    }

    fun saveEpgUrls(urls: List<String>) {
        // Saved at whatever length it is given; only the fallback in getEpgUrls builds three
        // slots.
        prefs.edit { putString("EPG_URLS", gson.toJson(urls)) }
    }

    fun getEpgChannelMappings(): MutableMap<String, Int> {
        val json = prefs.getString("EPG_CHANNEL_MAPPINGS", null)
        // The TypeToken names Int, so Gson parses the stored numbers back as Int; an absent key
        // yields an empty map.
        return if (json != null) {
            val type = object : TypeToken<MutableMap<String, Int>>() {}.type
            gson.fromJson(json, type)
        } else {
            mutableMapOf()
        }
    }

    fun saveEpgChannelMappings(mappings: Map<String, Int>) {
        prefs.edit { putString("EPG_CHANNEL_MAPPINGS", gson.toJson(mappings)) }
    }

    fun getPlaylists(): MutableList<Playlist> {
        val json = prefs.getString("PLAYLISTS", null)
        
        // An empty saved list counts as nothing stored, the same as in getEpgUrls.
        if (json != null && json != "[]") {
            val type = object : TypeToken<MutableList<Playlist>>() {}.type
            return gson.fromJson(json, type)
        }
        
        val defaultUrl = ""
        
        return if (defaultUrl.isNotEmpty()) {
            mutableListOf(Playlist("default_playlist_id_001", DEFAULT_PLAYLIST_NAME, defaultUrl))
        } else {
            ArrayList()
        }
    }

    // 오디오 모드 시계 설정 관련
    fun isAudioClockEnabled(): Boolean {
        // Unlike the other flags here, this one defaults to on.
        return prefs.getBoolean(AUDIO_CLOCK_ENABLED, true) // 기본값 true
    }

    fun setAudioClockEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(AUDIO_CLOCK_ENABLED, enabled) }
    }

    fun getAudioClockSize(): Int {
        // Stores an index, not a size; returns 2 when never saved.
        return prefs.getInt(AUDIO_CLOCK_SIZE_INDEX, 2) // 기본값 2
    }

    fun saveAudioClockSize(index: Int) {
        prefs.edit { putInt(AUDIO_CLOCK_SIZE_INDEX, index) }
    }

    // 시작 시 자동 재생 관련
    fun isAutoPlayEnabled(): Boolean {
        return prefs.getBoolean("AUTO_PLAY_ENABLED", false) // 기본값: 비활성화
    }

    fun setAutoPlayEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("AUTO_PLAY_ENABLED", enabled) }
    }

    fun getAutoPlayChannelUrl(): String? {
        return prefs.getString("AUTO_PLAY_CHANNEL_URL", null)
    }

    fun saveAutoPlayChannelUrl(url: String?) {
        // Putting null removes the key, so getAutoPlayChannelUrl then returns null again.
        prefs.edit { putString("AUTO_PLAY_CHANNEL_URL", url) }
    }

    /**
     * 마지막으로 재생한 채널 URL
     */
    fun getLastPlayedChannelUrl(): String? {
        return prefs.getString("LAST_PLAYED_CHANNEL_URL", null)
    }

    fun saveLastPlayedChannelUrl(url: String?) {
        prefs.edit { putString("LAST_PLAYED_CHANNEL_URL", url) }
    }

    // 블루투스 연결 시 자동 실행 장치 설정 관련
    fun getAutoPlayBluetoothDeviceAddresses(): Set<String> {
        val json = prefs.getString("AUTO_PLAY_BT_DEVICE_ADDRESSES", null)
        return if (json != null) {
            val type = object : TypeToken<Set<String>>() {}.type
            gson.fromJson(json, type)
        } else {
            mutableSetOf()
        }
    }

    fun saveAutoPlayBluetoothDeviceAddresses(addresses: Set<String>) {
        prefs.edit { putString("AUTO_PLAY_BT_DEVICE_ADDRESSES", gson.toJson(addresses)) }
    }

    /**
     * These constants sit alongside inline key literals, and both kinds name entries in the same
     * file, so every key must stay unique across both.
     */
    companion object {
        private const val DEFAULT_PLAYLIST_NAME = "기본 재생목록"
        private const val AUDIO_CLOCK_ENABLED = "AUDIO_CLOCK_ENABLED"
        private const val AUDIO_CLOCK_SIZE_INDEX = "AUDIO_CLOCK_SIZE_INDEX"
        private const val AUDIO_KEEP_SCREEN_ON = "AUDIO_KEEP_SCREEN_ON"
    }
}
