/*
 * Previews one reservation row spanning from the render moment to 3600000 ms (one hour) later,
 * with a cancel callback that does nothing.
 */
package com.example.iptvplayer

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true)
@Composable
fun ReservationItemPreview() {
    ReservationItem(
        reservation = WatchReservation(
            "1",
            "KBS 1TV",
            "",
            "전국노래자랑",
            System.currentTimeMillis(),
            System.currentTimeMillis() + 3600000
        ),
        onCancel = {}
    )
}
