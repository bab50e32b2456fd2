package com.example.iptvplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

/**
 * The app's start: the four tabs and the player. It also opens the player for a pinned shortcut
 * (PLAY_CHANNEL_ACTION) or a reservation notification once that channel is loaded, and passes the
 * media session's next/previous (ACTION_CHANGE_CHANNEL) to the view model.
 */
class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels { MainViewModelFactory(applicationContext) }

    /** The channel URL an intent asked to play, until the loaded channels hold it. */
    private var pendingChannelUrl by mutableStateOf<String?>(null)

    private val changeChannelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val direction = intent?.getStringExtra(PlayerService.EXTRA_CHANNEL_DIRECTION) ?: return
            viewModel.changeChannel(direction)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        ContextCompat.registerReceiver(
            this, changeChannelReceiver, IntentFilter(PlayerService.ACTION_CHANGE_CHANNEL), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    val navController = rememberNavController()
                    LaunchedEffect(Unit) {
                        viewModel.navigateToChannel.collect { playChannel(viewModel, navController, it) }
                    }
                    val url = pendingChannelUrl
                    val target = url?.let { u -> viewModel.channels.firstOrNull { it.url == u } }
                    // The request ends once the loaded channels have answered it, found or not.
                    val answered = url != null && (target != null || (!viewModel.isLoading && viewModel.channels.isNotEmpty()))
                    LaunchedEffect(target, answered) {
                        if (answered) pendingChannelUrl = null
                        if (target != null) playChannel(viewModel, navController, target)
                    }
                    NavHost(navController = navController, startDestination = "main") {
                        composable("main") { MainScreen(navController, viewModel) }
                        composable("player") { PlayerScreen(navController, viewModel) }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.action == "PLAY_CHANNEL_ACTION" || intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
            // The channel a shortcut or a notification asks for wins over autoplay.
            viewModel.setLaunchedFromNotification()
            pendingChannelUrl = intent.getStringExtra("channel_url")
        }
    }

    override fun onStart() {
        super.onStart()
        viewModel.onAppReturnsToForeground()
    }

    override fun onStop() {
        viewModel.onAppGoesToBackground()
        super.onStop()
    }

    override fun onDestroy() {
        unregisterReceiver(changeChannelReceiver)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FROM_NOTIFICATION = "from_notification"
    }
}

@Composable
fun MainScreen(navController: NavController, viewModel: MainViewModel) {
    var selectedTab by rememberSaveable { mutableStateOf(0) }
    val tabs = listOf("채널", "채널 관리", "방송 정보", "설정")
    Column(modifier = Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = selectedTab) {
            tabs.forEachIndexed { index, title ->
                Tab(selected = selectedTab == index, onClick = { selectedTab = index }, text = { Text(title) })
            }
        }
        if (selectedTab <= 1 && viewModel.activePlaylist != null) {
            OutlinedTextField(
                value = viewModel.searchQuery,
                onValueChange = { viewModel.searchQuery = it },
                placeholder = { Text("채널 또는 방송 검색") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }
        if (selectedTab == 0 && viewModel.activePlaylist != null && viewModel.groupKeys.isNotEmpty()) {
            LazyRow(modifier = Modifier.padding(horizontal = 8.dp)) {
                items(listOf("전체") + viewModel.groupKeys) { group ->
                    FilterChip(
                        selected = viewModel.selectedGroup == group,
                        onClick = { viewModel.selectedGroup = group },
                        label = { Text(group) },
                        modifier = Modifier.padding(horizontal = 4.dp)
                    )
                }
            }
        }
        when (selectedTab) {
            0 -> PlaylistScreen(navController, viewModel)
            1 -> ChannelManagementScreen(navController, viewModel)
            2 -> BroadcastInfoScreen(navController, viewModel)
            3 -> SettingsScreen(viewModel)
        }
    }
}
