package com.example.iptvplayer

import android.content.Context
import java.io.File

/**
 * One cached XMLTV file per EPG source slot.
 */
object EpgCacheManager {
    fun getEpgFile(context: Context, index: Int): File = File(context.filesDir, "epg_cache_$index.xml")
}
