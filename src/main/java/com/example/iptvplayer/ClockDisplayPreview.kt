/*
 * Previews the clock display, which takes no arguments, on a plain background.
 */
package com.example.iptvplayer

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true)
@Composable
fun ClockDisplayPreview() {
    ClockDisplay()
}
