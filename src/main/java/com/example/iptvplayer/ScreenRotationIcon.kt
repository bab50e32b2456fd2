/*
 * Draws the white screen-rotation icon with a Korean accessibility label meaning rotate; the tint
 * is fixed rather than themed.
 */
package com.example.iptvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun ScreenRotationIcon() {
    Icon(
        imageVector = Icons.Default.ScreenRotation,
        contentDescription = "회전",
        tint = Color.White
    )
}
