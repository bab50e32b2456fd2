package com.example.iptvplayer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun MenuEntry(text: String, onClick: () -> Unit) {
    Text(text = text, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp))
}

/**
 * The long-press menu of a channel. Every entry closes the menu.
 */
@Composable
fun LongClickMenuDialog(
    channel: Channel,
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
    onShowEpgDetail: () -> Unit,
    onShowEpgSourceSelect: () -> Unit,
    onCreateShortcut: () -> Unit
) {
    val isFav = viewModel.favoriteChannelUrls.value.contains(channel.url)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(channel.name) },
        text = {
            Column {
                MenuEntry("편성표 보기") { onDismiss(); onShowEpgDetail() }
                MenuEntry("EPG 소스 선택") { onDismiss(); onShowEpgSourceSelect() }
                MenuEntry(if (isFav) "즐겨찾기 해제" else "즐겨찾기 추가") { onDismiss(); viewModel.toggleFavorite(channel.url) }
                MenuEntry("시작 시 자동 재생 채널로 설정") { onDismiss(); viewModel.saveAutoPlayChannelUrl(channel.url) }
                MenuEntry("홈 화면에 바로가기 추가") { onDismiss(); onCreateShortcut() }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("닫기") } }
    )
}

/**
 * The channel's programmes from the one airing now on; upcoming ones can be reserved.
 */
@Composable
fun EpgDetailDialog(channel: Channel, programmes: List<Programme>, viewModel: MainViewModel, onDismiss: () -> Unit) {
    val now = System.currentTimeMillis()
    val format = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${channel.name} 편성표") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                items(programmes.filter { it.stop > now }) { programme ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f).padding(vertical = 4.dp)) {
                            Text(format.format(Date(programme.start)), style = MaterialTheme.typography.bodySmall)
                            Text(programme.title)
                        }
                        if (programme.start > now) {
                            if (viewModel.isProgrammeReserved(programme)) {
                                Text("예약됨", color = MaterialTheme.colorScheme.primary)
                            } else {
                                TextButton(onClick = { viewModel.addWatchReservation(channel, programme) }) { Text("예약") }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("닫기") } }
    )
}

/**
 * Forces the channel's EPG to one source, or back to automatic matching.
 */
@Composable
fun EpgSourceSelectDialog(channel: Channel, viewModel: MainViewModel, onDismiss: () -> Unit) {
    val selected = viewModel.epgChannelMappings[channel.id]
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("EPG 소스 선택") },
        text = {
            Column {
                val options = listOf<Int?>(null) + viewModel.epgUrls.indices.filter { viewModel.epgUrls[it].isNotBlank() }
                options.forEach { index ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            viewModel.setEpgSourceForChannel(channel.id, index)
                            onDismiss()
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = selected == index, onClick = null)
                        Text(if (index == null) "자동" else "EPG ${index + 1}")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("닫기") } }
    )
}
