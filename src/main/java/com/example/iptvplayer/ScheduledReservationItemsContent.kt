/*
 * Draws one row of a lazy list of scheduled reservations. The reservation at the given index goes
 * to ReservationItem with only a CancelReservationAction, with no click handler and no background
 * option.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ScheduledReservationItemsContent(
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
        // Each parameter whose bits the caller left clear gets 0x4 or 0x20 when the composer
        // reports a change, and 0x2 or 0x10 otherwise.
        if (changed and 0x6 == 0) dirty =
            dirty or if (composer.changed(scope)) 0x4 else 0x2
        if (changed and 0x30 == 0) dirty =
            dirty or if (composer.changed(index)) 0x20 else 0x10
        // With changed 0, dirty can never match 0x92, so the row is always drawn again.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // The index must be valid for items.
            val reservation = items[index]
            composer.startReplaceGroup(-696873269)
            sourceInformation(composer, "C*171@11687L79:ChannelUI.kt#n77fj9")
            ReservationItem(
                reservation = reservation,
                onCancel = CancelReservationAction(viewModel, reservation),
                composer = composer,
                changed = 0x0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
