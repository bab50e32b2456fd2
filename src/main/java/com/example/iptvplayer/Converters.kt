/*
 * Lets Room store a nullable String map, such as the DRM headers, as one JSON text column and read
 * it back.
 */
package com.example.iptvplayer

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Converters {
    private val gson = Gson()

    @TypeConverter
    fun fromStringMap(value: Map<String, String>?): String? {
        // Null stays null in both directions, so no JSON is written for a missing map.
        return if (value == null) null else gson.toJson(value)
    }

    @TypeConverter
    fun toStringMap(value: String?): Map<String, String>? {
        return if (value == null) null else {
            val type = object : TypeToken<Map<String, String>>() {}.type
            gson.fromJson(value, type)
        }
    }
}
