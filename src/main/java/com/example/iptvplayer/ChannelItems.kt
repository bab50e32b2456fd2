package com.example.iptvplayer

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlarmAdd
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Opens the player on a channel. Next and previous then step through list, or through all
 * channels when it is empty.
 */
fun playChannel(viewModel: MainViewModel, navController: NavController, channel: Channel, list: List<Channel> = emptyList()) {
    viewModel.currentChannelList = list
    viewModel.selectedChannel = channel
    if (navController.currentDestination?.route != "player") navController.navigate("player")
}

internal fun selectChannelClick(onChannelSelected: (Channel) -> Unit, channel: Channel): () -> Unit = { onChannelSelected(channel) }

internal fun favoriteClick(viewModel: MainViewModel, channel: Channel): () -> Unit = { viewModel.toggleFavorite(channel.url) }

private fun currentProgramme(programmes: List<Programme>?, now: Long): Programme? =
    programmes?.firstOrNull { it.start <= now && it.stop > now }

@Composable
private fun ChannelLogo(model: String?) {
    AsyncImage(
        model = model,
        contentDescription = null,
        modifier = Modifier.size(40.dp).padding(end = 8.dp).clip(CircleShape),
        placeholder = rememberVectorPainter(Icons.Default.Tv),
        error = rememberVectorPainter(Icons.Default.Tv),
        fallback = rememberVectorPainter(Icons.Default.Tv)
    )
}

/**
 * A row of the channel tab and of the favourites: tap plays (stepping through the shown group or
 * the favourites), long press opens the channel menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChannelListItem(
    channel: Channel,
    viewModel: MainViewModel,
    isFavoritesMode: Boolean,
    navController: NavController,
    onLongClick: () -> Unit
) {
    val current = currentProgramme(viewModel.getEpgForChannel(channel), System.currentTimeMillis())
    val isFav = viewModel.favoriteChannelUrls.value.contains(channel.url)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = {
                    val list = when {
                        isFavoritesMode -> viewModel.channels.filter { it.url in viewModel.favoriteChannelUrls.value }
                        viewModel.selectedGroup != "전체" -> viewModel.groupedChannels[viewModel.selectedGroup].orEmpty()
                        else -> emptyList()
                    }
                    playChannel(viewModel, navController, channel, list.sortedWith(ChannelSortOrder()))
                },
                onLongClick = onLongClick
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = channel.channelNumber ?: "", modifier = Modifier.width(40.dp), fontWeight = FontWeight.Bold)
        ChannelLogo(viewModel.getLogoForChannel(channel))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = channel.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = current?.title ?: "방송 정보 없음",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        IconButton(onClick = favoriteClick(viewModel, channel)) {
            Icon(
                imageVector = if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = "관심채널",
                tint = if (isFav) Color.Red else Color.Gray
            )
        }
    }
    HorizontalDivider()
}

@Composable
fun RecentChannelItem(channel: Channel, viewModel: MainViewModel, navController: NavController) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { playChannel(viewModel, navController, channel) }.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ChannelLogo(viewModel.getLogoForChannel(channel))
        Text(text = channel.name, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(text = channel.groupTitle ?: "", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A TV guide row: the programme airing now and plannedProgram, the next one, which the alarm
 * button reserves or un-reserves.
 */
@Composable
fun ChannelItem(
    channel: Channel,
    plannedProgram: Programme?,
    allPrograms: List<Programme>,
    isSelected: Boolean,
    onFavoriteToggle: () -> Unit,
    onPinToggle: () -> Unit,
    onClick: () -> Unit
) {
    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    val current = currentProgramme(allPrograms, System.currentTimeMillis())
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = channel.channelNumber ?: "", modifier = Modifier.width(40.dp), fontWeight = FontWeight.Bold)
        ChannelLogo(channel.logo)
        Column(modifier = Modifier.weight(1f)) {
            Text(text = channel.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = current?.let { "${timeFormat.format(Date(it.start))}~ ${it.title}" } ?: "방송 정보 없음",
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            plannedProgram?.let {
                Text(
                    text = "다음: ${timeFormat.format(Date(it.start))}~ ${it.title}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        if (plannedProgram != null) {
            IconButton(onClick = onPinToggle) { Icon(Icons.Default.AlarmAdd, contentDescription = "시청 예약") }
        }
        IconButton(onClick = onFavoriteToggle) { Icon(Icons.Default.FavoriteBorder, contentDescription = "관심채널") }
    }
}
