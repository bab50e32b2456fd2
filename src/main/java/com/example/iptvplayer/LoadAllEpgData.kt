/*
 * Loads every EPG source of the view model in parallel on the IO dispatcher and appends each
 * parsed result to three caller-owned lists.
 */
package com.example.iptvplayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.loadAllEpgData(
    model: MainViewModel,
    playlistToLoad: Playlist,
    tempEpgDataList: MutableList<Map<String, List<Programme>>>,
    tempEpgIdMaps: MutableList<Map<String, String>>,
    tempEpgChannelInfoList: MutableList<Map<String, XmlTvParser.EpgChannelInfo>>
) {
    // awaitAll keeps results in epgUrls order, so position i in each list belongs to EPG index i.
    model.epgUrls.mapIndexed { index, url ->
        async(Dispatchers.IO) {
            loadEpgForIndex(url, model, index, playlistToLoad)
        }
    }.awaitAll().forEach { result ->
        if (result != null) {
            tempEpgDataList.add(result.programmesByChannelId)
            // Only channel-name keys pass through normalizeName; the id values are kept as given.
            tempEpgIdMaps.add(result.channelIdByName.mapKeys { model.normalizeName(it.key) })
            tempEpgChannelInfoList.add(result.channelInfoById)
        } else {
            // A blank or failed source still adds empty maps, keeping all three lists the same
            // length and aligned.
            tempEpgDataList.add(emptyMap())
            tempEpgIdMaps.add(emptyMap())
            tempEpgChannelInfoList.add(emptyMap())
        }
    }
}
