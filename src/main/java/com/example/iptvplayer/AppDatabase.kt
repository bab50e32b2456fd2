package com.example.iptvplayer

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Bumping the version without a Migration lets the destructive fallback drop every channel,
 * playlist and reservation row.
 */
@Database(entities = [Channel::class, Playlist::class, WatchReservation::class], version = 31, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun channelDao(): ChannelDao
    
    abstract fun playlistDao(): PlaylistDao

    abstract fun watchReservationDao(): WatchReservationDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The fast path reads the volatile INSTANCE without locking. applicationContext keeps
            // the singleton from holding an Activity.
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "iptv_database"
                )
                .fallbackToDestructiveMigration() // 스키마 변경 시 데이터 초기화 (안전장치)
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
