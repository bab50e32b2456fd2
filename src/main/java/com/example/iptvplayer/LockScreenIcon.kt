/*
 * Draws a white open-lock icon whose Korean accessibility label means screen lock; the tint is
 * fixed rather than themed.
 */
package com.example.iptvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun LockScreenIcon() {
    Icon(
        imageVector = Icons.Default.LockOpen,
        contentDescription = "화면 잠금",
        tint = Color.White
    )
}
