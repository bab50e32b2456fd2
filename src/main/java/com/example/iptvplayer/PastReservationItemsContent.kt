/*
 * Draws one row of a lazy list of past reservations. The reservation at the given index goes to
 * ReservationItem with isAltBg set and a CancelReservationAction for cancel. This row has no click
 * handler, unlike the airing row.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class PastReservationItemsContent(
    private val items: List<WatchReservation>,
    private val viewModel: MainViewModel,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The composer's own change checks for scope and index run only when the caller's flags
        // give no answer for that parameter.
        if (changed and 0x6 == 0) dirty =
            dirty or if (composer.changed(scope)) 0x4 else 0x2
        if (changed and 0x30 == 0) dirty =
            dirty or if (composer.changed(index)) 0x20 else 0x10
        // The row body is skipped only if the composer is skipping and the masked flags equal
        // 0x92.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // An index outside items throws here.
            val reservation = items[index]
            composer.startReplaceGroup(-696257764)
            sourceInformation(composer, "C*175@12307L94:ChannelUI.kt#n77fj9")
            ReservationItem(
                reservation = reservation,
                onCancel = CancelReservationAction(viewModel, reservation),
                isAltBg = true,
                composer = composer,
                changed = 0xc00,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
