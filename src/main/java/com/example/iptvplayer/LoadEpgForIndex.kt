/*
 * Returns parsed EPG data for one source index from its cache file, asking the model to refresh
 * that file first when it is missing.
 */
package com.example.iptvplayer

suspend fun loadEpgForIndex(
    url: String,
    model: MainViewModel,
    index: Int,
    playlistToLoad: Playlist
): XmlTvParser.EpgResult? {
    if (url.isBlank()) return null
    return try {
        val cacheFile = EpgCacheManager.getEpgFile(model.context, index)

        if (!cacheFile.exists())
            model.updateEpgNow(playlistToLoad, index)

        // Checked again because updateEpgNow may leave no file.
        if (cacheFile.exists())
            cacheFile.inputStream().use { inputStream ->
                model.parseEpgData(inputStream)
            }
        else null
    } catch (e: Exception) {
        null
    }
}
