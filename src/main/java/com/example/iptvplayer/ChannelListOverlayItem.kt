/*
 * Draws one channel row in the overlay list: it looks up the row's channel by index, fetches that
 * channel's EPG and logo from the view model, and works out which programme is airing now. The row
 * shows the number, logo, name, current programme or a fallback label, and a favourite heart. Row
 * taps and heart taps go to the click handlers built by selectChannelClick and favoriteClick. A
 * divider follows every row.
 */
package com.example.iptvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import java.text.SimpleDateFormat
import java.util.Date

// Renders one row of the channel list overlay
internal class ChannelListOverlayItem(
    private val items: List<Channel>,
    private val viewModel: MainViewModel,
    private val currentChannel: Channel?,
    private val onChannelSelected: (Channel) -> Unit,
    private val timeFormat: SimpleDateFormat
) {
    /**
     * Meant to be called once per lazy list item; index must be within items or the lookup throws.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        val epg = viewModel.getEpgForChannel(channel)
        // Read once per composition, so the programme shown only changes when the row recomposes.
        val now = System.currentTimeMillis()
        // programme airing right now, if any
        val currentProg = epg?.find { now >= it.start && now < it.stop }
        // Matching is by url, not by object, so any Channel with the current url is highlighted.
        val isSelected = channel.url == currentChannel?.url
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.3f) else Color.Transparent)
                .clickable(onClick = selectChannelClick(onChannelSelected, channel))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A missing number becomes an empty string, but the fixed 40dp width keeps logos and
            // names aligned across rows.
            Text(
                text = channel.channelNumber ?: "",
                modifier = Modifier.width(40.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // The Tv icon shows both while loading and on failure. The padding sits inside the
            // 32dp size, so the visible logo is narrower.
            AsyncImage(
                model = viewModel.getLogoForChannel(channel),
                contentDescription = null,
                modifier = Modifier.size(32.dp).padding(end = 8.dp).clip(CircleShape),
                placeholder = rememberVectorPainter(Icons.Default.Tv),
                error = rememberVectorPainter(Icons.Default.Tv)
            )
            // Weight 1 gives this column the width left between the logo and the heart button,
            // which lets the single-line ellipsis take effect.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = channel.name,
                    color = Color.White,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.height(4.dp))
                if (currentProg != null) {
                    // Only the start time is formatted, followed by "~", so the label reads as
                    // start time, a tilde, then the title.
                    val timeStr = timeFormat.format(Date(currentProg.start))
                    Text(
                        text = "$timeStr~ ${currentProg.title}",
                        color = Color.LightGray,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                } else {
                    Text(
                        text = "방송 정보 없음",
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
            }
            // Favourites are checked by url against the set's value at this composition.
            val isFav = viewModel.favoriteChannelUrls.value.contains(channel.url)
            IconButton(onClick = favoriteClick(viewModel, channel)) {
                Icon(
                    imageVector = if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = "관심채널",
                    tint = if (isFav) Color.Red else Color.Gray
                )
            }
        }
        // Sits outside the Row, so it spans the full width below each item, the last one included.
        HorizontalDivider(color = Color.Gray.copy(alpha = 0.3f))
    }
}
