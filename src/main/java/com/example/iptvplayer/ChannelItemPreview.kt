/*
 * Renders a sample channel row in the design preview, marked selected, with no planned programme
 * and every callback left as an empty lambda.
 */
package com.example.iptvplayer

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true)
@Composable
fun ChannelItemPreview() {
    val channel = Channel("1", "MBC", null, "http://test.com", "11", "지상파", null, null, null)
    // The single programme starts 100000 ms before now and ends 3600000 ms (one hour) after, so
    // its window spans the render moment.
    val programs = listOf(
        Programme(
            "뉴스데스크",
            "오늘의 주요 뉴스",
            System.currentTimeMillis() - 100000,
            System.currentTimeMillis() + 3600000
        )
    )
    ChannelItem(
        channel = channel,
        plannedProgram = null,
        allPrograms = programs,
        isSelected = true,
        onFavoriteToggle = {},
        onPinToggle = {},
        onClick = {}
    )
}
