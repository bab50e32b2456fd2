package com.example.iptvplayer

suspend fun MainViewModel.addOrUpdatePlaylist(
    playlist: Playlist
) {
    database.playlistDao().insert(playlist)

    // Matched by id, so an edited playlist replaces its old entry in place.
    val index = playlists.indexOfFirst { it.id == playlist.id }

    if (index >= 0) {
        // 기존 playlist 수정
        playlists[index] = playlist
    } else {
        // 신규 playlist 추가
        playlists.add(playlist)
    }

    // With no active playlist, the saved one becomes active; if already active, the edited one
    // replaces it and data reloads.
    if (activePlaylist == null) {
        selectPlaylist(playlist)
    } else if (activePlaylist?.id == playlist.id) {
        activePlaylist = playlist
        loadData(playlist, true)
    }
}
