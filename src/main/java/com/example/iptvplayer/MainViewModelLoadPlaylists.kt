/*
 * Fills the playlists list from the database, restores the saved active playlist or falls back to
 * the first one, then loads its channels and starts EPG updates. With no playlists, nothing is
 * loaded.
 */
package com.example.iptvplayer

internal suspend fun MainViewModel.runLoadPlaylists() {
    val dbPlaylists = database.playlistDao().getAll()
    playlists.clear()
    if (dbPlaylists.isNotEmpty()) {
        playlists.addAll(dbPlaylists)
    } else {
        // An empty database is seeded from the playlists kept in preferences.
        val prefsPlaylists = prefs.getPlaylists()
        if (prefsPlaylists.isNotEmpty()) {
            for (p in prefsPlaylists) {
                database.playlistDao().insert(p)
            }
            playlists.addAll(prefsPlaylists)
        }
    }

    val savedId = prefs.getActivePlaylistId()
    val matchedPlaylist = playlists.firstOrNull { it.id == savedId }
    activePlaylist = matchedPlaylist ?: playlists.firstOrNull()

    val currentPlaylist = activePlaylist
    if (currentPlaylist != null) {
        loadData(currentPlaylist, isRefresh = false)
        lastEpgUpdateTime = prefs.getLastEpgUpdateTime()
        startEpgUpdateChain()
    }
}
