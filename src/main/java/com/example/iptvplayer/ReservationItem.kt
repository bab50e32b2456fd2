package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One reservation: channel, programme and its time, with a cancel button. isAltBg dims the row
 * (past reservations).
 */
@Composable
fun ReservationItem(
    reservation: WatchReservation,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    isAltBg: Boolean = false
) {
    val dayFormat = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (isAltBg) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primaryContainer
        )
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = reservation.programmeTitle, fontWeight = FontWeight.Bold)
                Text(text = reservation.channelName, style = MaterialTheme.typography.bodyMedium)
                Text(
                    text = "${dayFormat.format(Date(reservation.startTime))} ~ ${timeFormat.format(Date(reservation.stopTime))}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            IconButton(onClick = onCancel) {
                Icon(Icons.Default.Close, contentDescription = "예약 취소")
            }
        }
    }
}

/**
 * The form the row lambdas (Airing-, Scheduled- and PastReservationItemsContent) call: it runs the
 * composable above in their composer. A @Composable () -> Unit is a (Composer, Int) -> Unit at run
 * time.
 */
fun ReservationItem(
    reservation: WatchReservation,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    isAltBg: Boolean = false,
    composer: Composer,
    changed: Int
) {
    val content: @Composable () -> Unit = { ReservationItem(reservation, onCancel, modifier, isAltBg) }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
}

@Composable
fun AiringNowHeader() = SectionHeader("지금 방송 중")

@Composable
fun ScheduledHeader() = SectionHeader("예약된 방송")

@Composable
fun PastReservationsHeader(onClearAllClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        SectionHeader("지난 예약")
        TextButton(onClick = onClearAllClick) { Text("전체 삭제") }
    }
}

@Composable
private fun SectionHeader(title: String) {
    Text(text = title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 4.dp))
}

// The reservation rows run the row lambdas of the compiled reservation list.
@Composable
fun LazyItemScope.AiringReservationItem(reservation: WatchReservation, viewModel: MainViewModel, navController: NavController) {
    AiringReservationItemsContent(listOf(reservation), viewModel, navController).invoke(this, 0, currentComposer, 0)
}

@Composable
fun LazyItemScope.ScheduledReservationItem(reservation: WatchReservation, viewModel: MainViewModel) {
    ScheduledReservationItemsContent(listOf(reservation), viewModel).invoke(this, 0, currentComposer, 0)
}

@Composable
fun LazyItemScope.PastReservationItem(reservation: WatchReservation, viewModel: MainViewModel) {
    PastReservationItemsContent(listOf(reservation), viewModel).invoke(this, 0, currentComposer, 0)
}
