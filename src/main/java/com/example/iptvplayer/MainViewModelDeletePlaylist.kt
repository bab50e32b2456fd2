/*
 * Deletes a playlist from storage and memory; if it was active, matched by id, its channels and
 * EPG data are cleared too.
 */
package com.example.iptvplayer

suspend fun MainViewModel.deletePlaylist(playlist: Playlist) {
    database.playlistDao().delete(playlist)

    playlists.remove(playlist)

    if (activePlaylist?.id == playlist.id) {
        activePlaylist = null
        channels.clear()
        epgDataList.clear()
        epgChannelInfoList.clear()
    }
}
