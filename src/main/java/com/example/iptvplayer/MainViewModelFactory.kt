/*
 * Builds MainViewModel for a ViewModelProvider, passing the application context plus
 * AppPreferences and AppDatabase, which are both built from it.
 */
package com.example.iptvplayer

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MainViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts requests for supertypes of MainViewModel, such as
        // ViewModel itself.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MainViewModel(
                context.applicationContext,
                AppPreferences(context.applicationContext),
                AppDatabase.getDatabase(context.applicationContext)
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
