package com.example.iptvplayer

import android.app.Application
import androidx.work.Configuration

/**
 * WorkManager initialises on demand from this provider the first time
 * WorkManager.getInstance(context) is called, so no startup provider is needed.
 */
class IptvApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
