/*
 * Draws the white playlist-play vector icon with a Korean accessibility label meaning channel
 * list; the auto-mirrored variant flips in right-to-left layouts.
 */
package com.example.iptvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun ChannelListIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.PlaylistPlay,
        contentDescription = "채널 목록",
        tint = Color.White
    )
}
