/*
 * Previews a text-size slider row at value 2 on a 0 to 5 range with 4 steps; the label lambda
 * always returns the same text, and changes are ignored.
 */
package com.example.iptvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true)
@Composable
fun SettingsSliderItemPreview() {
    SettingsSliderItem(
        icon = Icons.Default.Settings,
        title = "글자 크기",
        subtitle = "자막 및 UI 글자 크기 조절",
        value = 2f,
        onValueChange = {},
        valueRange = 0f..5f,
        steps = 4,
        valueLabel = { "중간" }
    )
}
