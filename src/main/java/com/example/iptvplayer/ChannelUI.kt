/*
 * Compose screens for browsing channels, favorites, recently watched channels and watch
 * reservations, all reading from one shared MainViewModel and calling its methods (refreshData,
 * clearRecentChannels, clearPastReservations) for actions. UI-only state, such as the selected
 * tab, dialog flags and the long-pressed channel, is held locally with remember. The channel list
 * is derived on every composition: favorites filter, then search, then group filter, then sorting.
 * A long press stores the channel and opens a menu, which can then open the EPG detail or EPG
 * source dialog for that stored channel. The tab screens pick their content composable from the
 * selected tab index.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

@Composable
fun PlaylistScreen(navController: NavController, viewModel: MainViewModel) {
    // The full playlist reuses the shared list content with favorites filtering off, so the group
    // filter applies here.
    ChannelListScreenContent(navController = navController, viewModel = viewModel, isFavoritesMode = false)
}

@Composable
fun ChannelManagementScreen(navController: NavController, viewModel: MainViewModel) {
    // The index points into tabs and is matched by the when below, where 0 shows favorites and 1
    // shows recent channels; an added tab needs a branch there too.
    var selectedTabIndex by remember { mutableIntStateOf(0) }
    val tabs = listOf("즐겨찾기", "최근 채널")

    Column(modifier = Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = selectedTabIndex) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTabIndex == index,
                    onClick = { selectedTabIndex = index },
                    text = { ChannelManagementTabLabel(title) }
                )
            }
        }
        when (selectedTabIndex) {
            // The same list composable serves favorites; isFavoritesMode = true limits it to
            // favorite URLs and skips the group filter.
            0 -> ChannelListScreenContent(navController = navController, viewModel = viewModel, isFavoritesMode = true)
            1 -> RecentChannelsScreenContent(navController = navController, viewModel = viewModel)
        }
    }
}

@Composable
fun ChannelListScreenContent(navController: NavController, viewModel: MainViewModel, isFavoritesMode: Boolean) {
    val context = LocalContext.current
    var showLongClickMenu by remember { mutableStateOf(false) }
    var showEpgSourceDialog by remember { mutableStateOf(false) }
    var showEpgDetailDialog by remember { mutableStateOf(false) }
    var selectedChannel by remember { mutableStateOf<Channel?>(null) }
    var selectedProgrammes by remember { mutableStateOf<List<Programme>?>(null) }

    // Favorites are matched by URL, so a channel counts as a favorite whenever its url is in
    // favoriteChannelUrls.
    val baseList = if (isFavoritesMode) {
        viewModel.channels.filter { it.url in viewModel.favoriteChannelUrls.value }
    } else {
        viewModel.channels
    }
    // A channel matches the query if its name contains it, ignoring case, or if the title of the
    // programme airing now contains it. The airing programme is the first EPG entry with start <=
    // now < stop. A missing EPG, no airing programme or a null title yields null, and `== true`
    // turns that into false.
    val searchedList = if (viewModel.searchQuery.isBlank()) {
        baseList
    } else {
        val currentTime = System.currentTimeMillis()
        // 채널 이름 또는 현재 방송 중인 프로그램 제목으로 검색
        baseList.filter {
            it.name.contains(viewModel.searchQuery, ignoreCase = true) ||
                    (viewModel.getEpgForChannel(it)
                        ?.firstOrNull { p -> p.start <= currentTime && p.stop > currentTime }
                        ?.title?.contains(viewModel.searchQuery, ignoreCase = true) == true)
        }
    }
    // The group filter runs only outside favorites mode, and "전체" turns it off. A channel with a
    // null groupTitle counts as "기타", so choosing that group shows ungrouped channels.
    val channelsToDisplay = if (!isFavoritesMode && viewModel.selectedGroup != "전체") {
        searchedList.filter { (it.groupTitle ?: "기타") == viewModel.selectedGroup }
    } else {
        searchedList
    }

    Column {
        // The retry view takes over the whole screen, replacing the normal states below, whenever
        // a retry is running or a manual retry is offered.
        if (viewModel.isRetrying || viewModel.showManualRetryButton) {
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // An error is shown only once retrying has stopped. When showManualRetryButton is
                // true, isRetrying is false and error is null, this falls to the spinner, which
                // then shows above the retry button.
                if (!viewModel.isRetrying && viewModel.error != null) {
                    FullScreenError(viewModel.error!!, Modifier)
                } else {
                    CircularProgressIndicator()
                }
                if (viewModel.isRetrying && viewModel.retryAttemptMessage != null) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = viewModel.retryAttemptMessage!!,
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                if (viewModel.showManualRetryButton) {
                    Spacer(modifier = Modifier.height(16.dp))
                    // Manual retry goes through refreshData, which is expected to update
                    // isRetrying, error and the channel data that this view reads.
                    Button(onClick = { viewModel.refreshData() }) { RetryButtonLabel() }
                }
            }
        } else {
            // Branch order sets priority. A full-screen spinner shows only while loading with no
            // channels, so a reload keeps showing the existing list. Errors come before the
            // playlist check. baseList is checked before channelsToDisplay, so when favorites
            // exist but the search hides them all, the "nothing to show" message appears rather
            // than "no favorites".
            when {
                viewModel.isLoading && viewModel.channels.isEmpty() -> FullScreenLoading()
                viewModel.error != null -> FullScreenError(viewModel.error!!)
                viewModel.activePlaylist == null -> FullScreenMessage("설정 탭에서 플레이리스트를 추가하고 선택해주세요.")
                baseList.isEmpty() -> FullScreenMessage(if (isFavoritesMode) "즐겨찾기 채널이 없습니다." else "채널이 없습니다.")
                channelsToDisplay.isEmpty() -> FullScreenMessage("표시할 채널이 없습니다.")
                else -> {
                    LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
                        // Sorting runs after all filters on each composition. Item keys come from
                        // the channel URL, so URLs must be unique in the list, because LazyColumn
                        // rejects duplicate keys.
                        items(channelsToDisplay.sortedWith(ChannelSortOrder()), key = { "channel-${it.url}" }) { channel ->
                            ChannelListItem(
                                channel = channel,
                                viewModel = viewModel,
                                isFavoritesMode = isFavoritesMode,
                                navController = navController,
                                onLongClick = {
                                    selectedChannel = channel
                                    showLongClickMenu = true
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialogs are driven by separate flags, but they all use selectedChannel, which the long
    // press sets before the menu appears.
    if (showLongClickMenu && selectedChannel != null) {
        LongClickMenuDialog(
            channel = selectedChannel!!,
            viewModel = viewModel,
            onDismiss = { showLongClickMenu = false },
            onShowEpgDetail = {
                val channel = selectedChannel!!
                val programmes = viewModel.getEpgForChannel(channel)
                if (programmes != null) {
                    // The detail dialog opens only when the channel has EPG data; with null
                    // programmes the request does nothing.
                    selectedProgrammes = programmes
                    showEpgDetailDialog = true
                }
            },
            onShowEpgSourceSelect = { showEpgSourceDialog = true },
            onCreateShortcut = { createPinShortcut(context, selectedChannel!!) }
        )
    }

    // selectedProgrammes is a snapshot taken when the detail was requested. It is not looked up
    // again while the dialog stays open.
    if (showEpgDetailDialog && selectedChannel != null && selectedProgrammes != null) {
        EpgDetailDialog(
            channel = selectedChannel!!,
            programmes = selectedProgrammes!!,
            viewModel = viewModel,
            onDismiss = { showEpgDetailDialog = false }
        )
    }

    // The EPG source dialog is opened from the menu, and its flag is independent of
    // showLongClickMenu.
    if (showEpgSourceDialog && selectedChannel != null) {
        EpgSourceSelectDialog(
            channel = selectedChannel!!,
            viewModel = viewModel,
            onDismiss = { showEpgSourceDialog = false }
        )
    }
}

@Composable
fun RecentChannelsScreenContent(navController: NavController, viewModel: MainViewModel) {
    // Recent channels use the same name-or-airing-title search as the channel list, but with no
    // group filter or sorting, so they keep the order of viewModel.recentChannels.
    val channelsToDisplay = if (viewModel.searchQuery.isBlank()) {
        viewModel.recentChannels
    } else {
        val currentTime = System.currentTimeMillis()
        viewModel.recentChannels.filter {
            it.name.contains(viewModel.searchQuery, ignoreCase = true) ||
                    (viewModel.getEpgForChannel(it)
                        ?.firstOrNull { p -> p.start <= currentTime && p.stop > currentTime }
                        ?.title?.contains(viewModel.searchQuery, ignoreCase = true) == true)
        }
    }

    val showClearConfirmationDialog = remember { mutableStateOf(false) }

    // Recent channels are cleared only after the user confirms. The confirm button clears through
    // the view model and then closes the dialog.
    if (showClearConfirmationDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearConfirmationDialog.value = false },
            title = { ClearRecentDialogTitle() },
            text = { ClearRecentDialogText() },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.clearRecentChannels()
                    showClearConfirmationDialog.value = false
                }) {
                    ClearRecentConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirmationDialog.value = false }) { CancelLabel() }
            }
        )
    }

    // The empty message tells apart "no history" from "search matched nothing". The clear button
    // sits in the non-empty branch, so it is hidden while a search hides every recent channel.
    if (channelsToDisplay.isEmpty()) {
        FullScreenMessage(
            if (viewModel.searchQuery.isBlank()) "최근 시청한 채널이 없습니다."
            else "검색 결과가 없습니다."
        )
    } else {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = { showClearConfirmationDialog.value = true },
                ) { ClearRecentButtonLabel() }
            }

            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The "recent-" key prefix scopes keys to this list, and URLs must still be unique
                // within it.
                items(channelsToDisplay, key = { "recent-${it.url}" }) { channel ->
                    RecentChannelItem(channel = channel, viewModel = viewModel, navController = navController)
                }
            }
        }
    }
}

@Composable
fun BroadcastInfoScreen(navController: NavController, viewModel: MainViewModel) {
    var selectedTabIndex by remember { mutableIntStateOf(0) }
    // Tab 0 shows the TV guide and tab 1 the reservation list, matching the when below.
    val tabs = listOf("TV 가이드", "시청 예약")

    Column(modifier = Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = selectedTabIndex) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTabIndex == index,
                    onClick = { selectedTabIndex = index },
                    text = { BroadcastInfoTabLabel(title) }
                )
            }
        }
        when (selectedTabIndex) {
            0 -> TvGuideScreen(navController = navController, viewModel = viewModel)
            1 -> WatchReservationListContent(navController = navController, viewModel = viewModel)
        }
    }
}

@Composable
fun WatchReservationListContent(navController: NavController, viewModel: MainViewModel) {
    // currentTime is read on each composition and is a key of the remember, so the three sections
    // are computed again every time this recomposes.
    val currentTime = System.currentTimeMillis()
    // Reservations are split by time. With now = 1000, start 900 and stop 1100 is airing, start
    // 1200 is scheduled, and stop 1000 is past because stop <= now. Every reservation lands in at
    // least one section: start > now makes it scheduled, and otherwise stop > now makes it airing
    // while stop <= now makes it past.
    val (airingNow, scheduled, past) = remember(viewModel.watchReservations, currentTime) {
        val airing = viewModel.watchReservations.filter { it.startTime <= currentTime && it.stopTime > currentTime }.sortedBy { it.startTime }
        val scheduledList = viewModel.watchReservations.filter { it.startTime > currentTime }.sortedBy { it.startTime }
        // Past reservations are listed newest first, by start time, while the other two sections
        // run in ascending start order.
        val pastList = viewModel.watchReservations.filter { it.stopTime <= currentTime }.sortedByDescending { it.startTime }
        Triple(airing, scheduledList, pastList)
    }

    var showClearPastConfirm by remember { mutableStateOf(false) }

    // Past reservations are cleared only after confirmation in this dialog, which the past section
    // header opens.
    if (showClearPastConfirm) {
        AlertDialog(
            onDismissRequest = { showClearPastConfirm = false },
            icon = { ClearPastDialogIcon() },
            title = { ClearPastDialogTitle() },
            text = { ClearPastDialogText() },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.clearPastReservations()
                        showClearPastConfirm = false
                    }
                ) { ClearPastConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { showClearPastConfirm = false }) { CancelLabel() } }
        )
    }

    // The emptiness check uses the whole reservation list. Since every reservation falls into some
    // section, a non-empty list always shows at least one section.
    if (viewModel.watchReservations.isEmpty()) {
        FullScreenMessage("예약된 방송이 없습니다.")
    } else {
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (airingNow.isNotEmpty()) {
                item { AiringNowHeader() }
                // Each section prefixes its keys ("airing-", "scheduled-", "past-") so reservation
                // ids make distinct keys per section. The header items carry no key.
                items(airingNow, key = { "airing-${it.id}" }) { reservation ->
                    AiringReservationItem(
                        reservation = reservation,
                        viewModel = viewModel,
                        navController = navController
                    )
                }
            }
            if (scheduled.isNotEmpty()) {
                item { ScheduledHeader() }
                items(scheduled, key = { "scheduled-${it.id}" }) { reservation ->
                    ScheduledReservationItem(
                        reservation = reservation,
                        viewModel = viewModel
                    )
                }
            }
            if (past.isNotEmpty()) {
                // The past header carries the clear-all action, which only raises the confirmation
                // flag; clearing happens in the dialog.
                item { PastReservationsHeader(onClearAllClick = { showClearPastConfirm = true }) }
                items(past, key = { "past-${it.id}" }) { reservation ->
                    PastReservationItem(
                        reservation = reservation,
                        viewModel = viewModel
                    )
                }
            }
        }
    }
}
