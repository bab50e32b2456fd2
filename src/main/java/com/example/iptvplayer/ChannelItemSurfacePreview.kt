/*
 * Wraps the channel row preview in a Material 3 Surface so it draws on the theme's surface colour.
 */
package com.example.iptvplayer

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true)
@Composable
fun ChannelItemSurfacePreview() {
    Surface {
        ChannelItemPreview()
    }
}
