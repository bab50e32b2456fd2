/*
 * Draws one row of a lazy list of airing reservations. The list calls invoke with a row index, and
 * the reservation at that index goes to ReservationItem. Its cancel action is a
 * CancelReservationAction, and a click on the row runs a PlayReservedChannelAction; both are built
 * with the same viewModel.
 */
package com.example.iptvplayer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

class AiringReservationItemsContent(
    private val items: List<WatchReservation>,
    private val viewModel: MainViewModel,
    private val navController: NavController,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The composer is asked whether scope or index changed only when the caller's flags leave
        // that parameter's bits clear. A change adds 0x4 or 0x20, and no change adds 0x2 or 0x10.
        if (changed and 0x6 == 0) dirty =
            dirty or if (composer.changed(scope)) 0x4 else 0x2
        if (changed and 0x30 == 0) dirty =
            dirty or if (composer.changed(index)) 0x20 else 0x10
        // When changed is 0 and nothing changed, dirty is 0x12, and 0x12 masked by 0x93 is not
        // 0x92, so the row is drawn again. A skip needs the caller to pass the 0x80 bit.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // The index must lie within items, or this throws.
            val reservation = items[index]
            composer.startReplaceGroup(-697649106)
            sourceInformation(composer, "C*166@10892L492:ChannelUI.kt#n77fj9")
            ReservationItem(
                reservation = reservation,
                onCancel = CancelReservationAction(viewModel, reservation),
                modifier = Modifier
                    .clickable(
                        onClick = PlayReservedChannelAction(reservation, viewModel, navController)
                    ),
                composer = composer,
                changed = 0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
