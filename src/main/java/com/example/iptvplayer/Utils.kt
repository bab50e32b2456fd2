package com.example.iptvplayer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import coil.ImageLoader
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun openAppSettings(context: Context) {
    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
}

fun checkPermissionStatus(context: Context, permission: String): Boolean {
    // False covers both denied and not-yet-requested.
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
/**
 * The icon loads asynchronously, so the caller gets no result or error.
 */
fun createPinShortcut(context: Context, channel: Channel) {
    // Check if the launcher supports creating shortcuts
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
        return
    }

    // Use a coroutine to load the icon from the network in the background
    CoroutineScope(Dispatchers.IO).launch {
        // A null or blank logo skips the network and uses the play icon.
        val iconBitmap = if (!channel.logo.isNullOrBlank()) {
            try {
                val imageLoader = ImageLoader(context)
                val request = ImageRequest.Builder(context)
                    .data(channel.logo)
                    .allowHardware(false) // Required to extract bitmap
                    .build()
                val result = imageLoader.execute(request)
                // A null drawable falls back to the built-in play icon below.
                result.drawable?.toBitmap()
            } catch (e: Exception) {
                Log.e("Shortcut", "Failed to load channel logo: ${channel.logo}", e)
                null
            }
        } else {
            null
        }

        val icon = iconBitmap?.let { IconCompat.createWithBitmap(it) }
                  ?: IconCompat.createWithResource(context, android.R.drawable.ic_media_play)

        // This intent will be executed when the user taps the shortcut.
        // It opens MainActivity and tells it to play the specific channel.
        val shortcutIntent = Intent(context, MainActivity::class.java).apply {
            // The action and extra keys are plain string literals, so the reader must use the same
            // ones.
            action = "PLAY_CHANNEL_ACTION" // Add a custom action to identify the intent
            putExtra("channel_url", channel.url)
            putExtra("channel_name", channel.name)
            // NEW_TASK lets this start from a non-Activity context. CLEAR_TASK drops the existing
            // task first.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // The id comes from the URL hash, so pinning the same URL again reuses the id. Different
        // URLs with equal hashes share one id.
        val shortcutInfo = ShortcutInfoCompat.Builder(context, "channel_${channel.url.hashCode()}")
            .setShortLabel(channel.name)
            .setLongLabel(channel.name)
            .setIcon(icon)
            .setIntent(shortcutIntent)
            .build()

        // With a null callback, there is no notice when the user accepts the pin.
        ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, null)
    }
}
