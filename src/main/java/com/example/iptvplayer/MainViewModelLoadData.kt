/*
 * Loads a playlist's channels, using the database copy unless a refresh is requested and otherwise
 * fetching and parsing the M3U source. Database and network work run on the caller's dispatcher.
 * View-model callbacks switch to Dispatchers.Main, between startLoadData and finishLoadData.
 */
package com.example.iptvplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.runLoadData(isRefresh: Boolean, playlistToLoad: Playlist) {
    withContext(Dispatchers.Main) { startLoadData() }

    var cachedChannels: List<Channel>? = null
    if (!isRefresh) {
        cachedChannels = database.channelDao().getChannelsForPlaylist(playlistToLoad.id)
        // An empty cached list counts as no cache, so the playlist is fetched again.
        if (cachedChannels.isEmpty()) {
            cachedChannels = null
        } else {
            withContext(Dispatchers.Main) { updateCachedChannels(cachedChannels) }
        }
    }

    if (cachedChannels == null) {
        try {
            val m3uContent = fetchM3uWithRetry(playlistToLoad.m3uUrl)
            if (m3uContent != null) {
                val parsedChannels = M3uParser.parse(m3uContent).map { it.copy(playlistId = playlistToLoad.id) }
                // Old rows are deleted before the insert so that repeated loads do not duplicate
                // channels. A null fetch result stores nothing.
                database.channelDao().deleteByPlaylist(playlistToLoad.id)
                database.channelDao().insertAll(parsedChannels)
                cachedChannels = parsedChannels
                withContext(Dispatchers.Main) { updateChannels(parsedChannels) }
            }
        } catch (e: Exception) {
            // Keep the first error if one is already set
            if (error == null) {
                withContext(Dispatchers.Main) { showLoadError(e) }
            }
        }
    }

    if (cachedChannels != null) {
        val filteredList = ArrayList<Channel>()
        val adultList = ArrayList<Channel>()
        val allTvList = ArrayList<Channel>()
        // coroutineScope returns only after every coroutine launched inside it finishes, so the
        // lists are complete when they are applied.
        coroutineScope {
            collectChannels(playlistToLoad, filteredList, adultList, allTvList)
        }
        withContext(Dispatchers.Main) { applyChannelLists(filteredList, adultList, allTvList) }
        // Auto-play is tried once, on the first load that yields channels. It needs a saved URL,
        // no notification launch and an exact URL match.
        if (!initialLoadAttempted) {
            initialLoadAttempted = true
            if (isAutoPlayEnabled) {
                val savedUrl = autoPlayChannelUrl
                val shouldAutoPlay = !savedUrl.isNullOrBlank() && !isLaunchedFromNotification && checkAutoPlayCondition()
                if (shouldAutoPlay) {
                    val matchedChannel = channels.firstOrNull { it.url == autoPlayChannelUrl }
                    if (matchedChannel != null) {
                        withContext(Dispatchers.Main) { selectAutoPlayChannel(matchedChannel) }
                    }
                }
            }
        }
    }
    withContext(Dispatchers.Main) { finishLoadData() }
}
