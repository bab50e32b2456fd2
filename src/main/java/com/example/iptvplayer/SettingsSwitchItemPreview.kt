/*
 * Previews an auto-play switch row in its on state; since checked is a constant and the callback
 * discards input, toggling it in interactive preview cannot flip it.
 */
package com.example.iptvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true)
@Composable
fun SettingsSwitchItemPreview() {
    SettingsSwitchItem(
        icon = Icons.Default.PlayArrow,
        title = "자동 재생",
        subtitle = "앱 실행 시 마지막 채널 자동 재생",
        checked = true,
        onCheckedChange = {}
    )
}
