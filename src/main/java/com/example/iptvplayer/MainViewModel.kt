/*
 * Holds the IPTV player's screen state as Compose snapshot state and keeps it in step with the
 * stored preferences, the database DAOs, WorkManager and AlarmManager. The save… setters write the
 * state field first and then the preference, so the UI changes at once and the value is still
 * there after a restart. Channel loading goes through loadData, which cancels any earlier load and
 * runs runLoadData on the IO dispatcher; the internal helpers below it write Compose state on
 * Main. EPG sources are held as three parallel lists indexed by source number. epgDataVersion is
 * bumped whenever those lists or the per-channel source mappings change, so readers know to look
 * again. Watch reservations schedule exact alarms, and auto-play is gated on the connected
 * Bluetooth A2DP devices.
 */
package com.example.iptvplayer

import android.app.AlarmManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.firstOrNull

/**
 * The context, preferences and database are handed in through the constructor and are used by the
 * loading helpers that take this view model as a parameter, which is why they are internal rather
 * than private.
 */
@Suppress("DEPRECATION")
class MainViewModel(
    internal val context: Context,
    internal val prefs: AppPreferences,
    internal val database: AppDatabase
) : ViewModel() {

    /**
     * This flag is internal and is not read anywhere in this class.
     */
    internal var initialLoadAttempted = false

    // 알림으로 앱이 실행되었는지 확인하는 플래그
    var isLaunchedFromNotification = false
        private set

    // 알림으로 실행되었음을 설정하는 함수
    fun setLaunchedFromNotification() {
        isLaunchedFromNotification = true
    }


    /**
     * Holds the most recent load only, so that a new loadData call can cancel the one before it.
     */
    private var loadDataJob: Job? = null

    val playlists = mutableStateListOf<Playlist>()
    var activePlaylist by mutableStateOf<Playlist?>(null)
    val channels = mutableStateListOf<Channel>()
    /**
     * Group title mapped to its channels, filled in the order that updateChannelLists sorts;
     * groupKeys keeps that same order as a list because a snapshot map does not promise any order.
     */
    val groupedChannels = mutableStateMapOf<String, List<Channel>>()
    var groupKeys by mutableStateOf<List<String>>(emptyList())
    val recentChannels = mutableStateListOf<Channel>()

    /**
     * epgDataList, epgIdMaps and epgChannelInfoList are replaced together in collectChannels, so
     * index i in each of them refers to the same EPG source; the lookups below rely on this and
     * index epgIdMaps directly.
     */
    internal val epgDataList = mutableStateListOf<Map<String, List<Programme>>>()
    private val epgIdMaps = mutableStateListOf<Map<String, String>>()
    internal val epgChannelInfoList = mutableStateListOf<Map<String, XmlTvParser.EpgChannelInfo>>()
    /**
     * A counter with no meaning beyond change detection: it is bumped when EPG data or channel
     * mappings change, so composables that read it run again even though the maps are replaced in
     * place.
     */
    var epgDataVersion by mutableIntStateOf(0)
        private set
    /**
     * Channel id mapped to the index of the EPG source that should be tried first for that
     * channel.
     */
    val epgChannelMappings = mutableStateMapOf<String, Int>()

    /**
     * Held as one immutable set that is swapped whole on each change; see toggleFavorite.
     */
    val favoriteChannelUrls: MutableState<Set<String>> = mutableStateOf(prefs.getFavoriteChannelUrls())

    var overlayTimeoutSeconds by mutableIntStateOf(prefs.getOverlayTimeout())
    var notificationTimeMinutes by mutableIntStateOf(prefs.getNotificationTime())
    var backgroundPlaybackEnabled by mutableStateOf(prefs.isBackgroundPlaybackEnabled())
    var isLoading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var selectedChannel by mutableStateOf<Channel?>(null)
    var isRetrying by mutableStateOf(false)
    var retryAttemptMessage by mutableStateOf<String?>(null)
    var showManualRetryButton by mutableStateOf(false)
    val watchReservations = mutableStateListOf<WatchReservation>()
    var searchQuery by mutableStateOf("")
    var retryCount by mutableIntStateOf(prefs.getRetryCount())
    var selectedGroup by mutableStateOf("전체")
    var currentChannelList by mutableStateOf<List<Channel>>(emptyList())
    /**
     * Always three slots, one for each EPG source, and a blank slot means that source is unused;
     * loadEpgUrls pads it and saveEpgUrls writes only into the first three.
     */
    val epgUrls = mutableStateListOf("", "", "")
    var epgUpdateIntervalHours by mutableIntStateOf(prefs.getEpgUpdateInterval())
    var lastEpgUpdateTime by mutableLongStateOf(0L)
    val workManager = WorkManager.getInstance(context)
    var isAppInBackground by mutableStateOf(false)
        private set

    var audioKeepScreenOnEnabled by mutableStateOf(prefs.isAudioKeepScreenOnEnabled())
        private set

    var isAutoPlayEnabled by mutableStateOf(prefs.isAutoPlayEnabled())
    var autoPlayChannelUrl by mutableStateOf<String?>(prefs.getAutoPlayChannelUrl())
    /**
     * Either empty (auto-play off), exactly ALWAYS_ALLOW_ADDRESS, or a set of device addresses;
     * toggleAutoPlayBluetoothDevice keeps the sentinel from sitting next to real addresses.
     */
    var autoPlayDeviceAddresses = mutableStateListOf<String>()

    val pairedBluetoothDevices = mutableStateListOf<BluetoothDevice>()

    /**
     * The channels without the adult groups, as filled by applyChannelLists.
     */
    var tvGuideChannels by mutableStateOf<List<Channel>>(emptyList())
        private set


    var audioClockEnabled by mutableStateOf(prefs.isAudioClockEnabled())
        private set

    var audioClockSizeIndex by mutableIntStateOf(prefs.getAudioClockSize())
        private set

    /**
     * With no replay and no buffer, an emit suspends until current collectors take the value, and
     * a value emitted while nothing is collecting is dropped rather than kept for later.
     */
    private val _navigateToChannel = MutableSharedFlow<Channel>()
    val navigateToChannel: SharedFlow<Channel> = _navigateToChannel.asSharedFlow()

    private val _restartPlayerRequest = MutableSharedFlow<Unit>()
    val restartPlayerRequest: SharedFlow<Unit> = _restartPlayerRequest.asSharedFlow()


    /**
     * loadEpgUrls runs first so that epgUrls already holds the saved values when playlist loading
     * begins; the playlist and reservation loads then run as coroutines in viewModelScope.
     */
    init {
        loadEpgUrls()
        viewModelScope.launch { runLoadPlaylists() }
        loadWatchReservations()
        loadEpgChannelMappings()
        loadPairedBluetoothDevices()
        autoPlayDeviceAddresses.addAll(prefs.getAutoPlayBluetoothDeviceAddresses())
    }

    // 플레이어 강제 재시작 요청 함수
    fun requestPlayerRestart() {
        viewModelScope.launch {
            _restartPlayerRequest.emit(Unit)
        }
    }

    /**
     * Rebuilds the snapshot map from the preferences, so the stored mappings stay the source of
     * truth.
     */
    private fun loadEpgChannelMappings() {
        epgChannelMappings.clear()
        epgChannelMappings.putAll(prefs.getEpgChannelMappings())
    }

    /**
     * A null sourceIndex removes the channel's override, so lookups go back to searching every
     * source in order; the version bump makes EPG views look again.
     */
    fun setEpgSourceForChannel(channelId: String, sourceIndex: Int?) {
        val currentMappings = prefs.getEpgChannelMappings()
        if (sourceIndex == null) {
            currentMappings.remove(channelId)
        } else {
            currentMappings[channelId] = sourceIndex
        }
        prefs.saveEpgChannelMappings(currentMappings)

        loadEpgChannelMappings()
        epgDataVersion++
    }

    /**
     * Pads or cuts the saved list to exactly three entries, for example a saved ["a"] becomes
     * ["a", "", ""].
     */
    private fun loadEpgUrls() {
        val urls = prefs.getEpgUrls()
        for (i in 0..2) {
            epgUrls[i] = if (i < urls.size) urls[i] else ""
        }
    }

    fun saveAudioKeepScreenOnEnabled(enabled: Boolean) {
        audioKeepScreenOnEnabled = enabled
        prefs.setAudioKeepScreenOnEnabled(enabled)
    }

    fun saveAudioClockEnabled(enabled: Boolean) {
        audioClockEnabled = enabled
        prefs.setAudioClockEnabled(enabled)
    }

    fun saveAudioClockSize(index: Int) {
        audioClockSizeIndex = index
        prefs.saveAudioClockSize(index)
    }

    private fun loadWatchReservations() {
        viewModelScope.launch {
            // 현재 시간을 기준으로 한 시간 전보다 오래된 예약은 자동으로 삭제합니다.
            val oneHourAgo = System.currentTimeMillis() - (60 * 60 * 1000)
            database.watchReservationDao().deletePastReservations(oneHourAgo)

            // 그 후 나머지 예약만 불러오며, 복원력을 위한 try-catch 문을 사용합니다.
            try {
                runLoadWatchReservations()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Resolves saved URLs against the current channel list and keeps their saved order; a URL
     * whose channel is no longer in the playlist is silently dropped.
     */
    private fun loadRecentChannels() {
        val recentUrls = prefs.getRecentChannelUrls()
        val recentChannelList = recentUrls.mapNotNull { url ->
            channels.find { it.url == url }
        }
        recentChannels.clear()
        recentChannels.addAll(recentChannelList)
    }

    /**
     * Moves the channel to the front without duplicates and keeps at most 20 URLs. For example,
     * with [B, A, C] saved, adding A gives [A, B, C]. A 21st distinct URL pushes the oldest one
     * out.
     */
    fun addChannelToRecents(channel: Channel) {
        val maxRecentCount = 20
        val currentUrls = prefs.getRecentChannelUrls().toMutableList()
        currentUrls.remove(channel.url)
        currentUrls.add(0, channel.url)
        val newUrls = currentUrls.take(maxRecentCount)
        prefs.saveRecentChannelUrls(newUrls)
        // The saved URLs are the master copy; recentChannels is rebuilt from them, so it always
        // reflects what was just stored.
        loadRecentChannels()
    }

    fun clearRecentChannels() {
        prefs.saveRecentChannelUrls(emptyList())
        loadRecentChannels()
    }


    fun addWatchReservation(channel: Channel, programme: Programme) {
        val reservation = WatchReservation(
            channelName = channel.name,
            channelUrl = channel.url,
            programmeTitle = programme.title,
            startTime = programme.start,
            stopTime = programme.stop
        )
        viewModelScope.launch { addWatchReservation(reservation) }
    }

    fun removeWatchReservation(reservation: WatchReservation) {
        viewModelScope.launch { runRemoveWatchReservation(reservation) }
    }

    fun clearPastReservations() {
        val now = System.currentTimeMillis()
        viewModelScope.launch { clearPastReservations(now) }
    }

    /**
     * Matches on title and start time only, so two reservations for the same programme title and
     * start on different channels count as the same one.
     */
    fun isProgrammeReserved(programme: Programme): Boolean {
        return watchReservations.any { it.programmeTitle == programme.title && it.startTime == programme.start }
    }

    /**
     * The request code is reservation.id.hashCode(), so scheduling the same reservation again
     * replaces its PendingIntent (FLAG_UPDATE_CURRENT), and cancelNotification can find it with
     * the same code.
     */
    internal fun scheduleNotification(reservation: WatchReservation) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("channel_name", reservation.channelName)
            putExtra("programme_title", reservation.programmeTitle)
            putExtra("channel_url", reservation.channelUrl)
            putExtra("reservation_id", reservation.id)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context, reservation.id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Fires notificationTimeMinutes before the start, for example a start of 20:00 with 10
        // minutes gives an alarm at 19:50. If that moment has already passed, no alarm is set at
        // all.
        val triggerTime = reservation.startTime - (notificationTimeMinutes * 60 * 1000)
        if (triggerTime > System.currentTimeMillis()) {
            try {
                // Before Android 12 exact alarms need no special permission; from Android 12 on,
                // the alarm is set only when the app may schedule exact alarms, and otherwise
                // nothing is scheduled.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                } else if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                }
            } catch (e: SecurityException) {
                Log.e("ViewModel", "Could not schedule exact alarm.", e)
            }
        }
    }

    internal fun cancelNotification(reservation: WatchReservation) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // PendingIntent matching ignores extras, so an intent with the same component and request
        // code finds the alarm that scheduleNotification set.
        val intent = Intent(context, NotificationReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context, reservation.id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
    }

    private fun loadPlaylists() {
        viewModelScope.launch {
            // 계정 목록을 전부 불러옵니다.
            val loadedPlaylists = database.playlistDao().getAll()
            withContext(Dispatchers.Main) {
                playlists.clear()
                playlists.addAll(loadedPlaylists)

                // 저장해 둔 ID를 이용해 활성화 계정(activePlaylist)을 설정합니다.
                val activeId = prefs.getActivePlaylistId()
                val playlistFromDb = loadedPlaylists.find { it.id == activeId }

                // With a saved active playlist, its channels are loaded and the EPG chain keeps
                // any work already queued; without one, the saved EPG time is reset and the chain
                // is requested with REPLACE, although startEpgUpdateChain returns early while
                // activePlaylist is null.
                if (playlistFromDb != null) {
                    // 1. 활성 계정을 찾았을 경우
                    activePlaylist = playlistFromDb
                    loadData(activePlaylist!!, isRefresh = false) // 채널 로드
                    lastEpgUpdateTime = prefs.getLastEpgUpdateTime()
                    startEpgUpdateChain()
                } else {
                    // 2. 자동 로그인 계정이 없을 경우
                    prefs.saveLastEpgUpdateTime(0L) // 이전 기록 삭제

                    loadEpgUrls() // EPG URL 로드를 위해 호출
                    startEpgUpdateChain(ExistingWorkPolicy.REPLACE)
                }
            }
        }
    }

    /**
     * The list is reloaded from the database after the insert, and the saved playlist then becomes
     * the active one, which starts loading its channels.
     */
    fun addOrUpdatePlaylist(playlist: Playlist) {
        viewModelScope.launch {
            database.playlistDao().insert(playlist)

            val loadedPlaylists = database.playlistDao().getAll()
            withContext(Dispatchers.Main) {
                playlists.clear()
                playlists.addAll(loadedPlaylists)
                selectPlaylist(playlist)
            }
        }
    }

    fun deletePlaylist(playlist: Playlist) {
        viewModelScope.launch {
            // Compared before the delete, so the active selection is dropped only when the deleted
            // playlist was the one in use.
            val isCurrentlyActive = playlist.id == activePlaylist?.id
            database.playlistDao().delete(playlist)
            val updatedPlaylists = database.playlistDao().getAll()
            withContext(Dispatchers.Main) {
                playlists.clear()
                playlists.addAll(updatedPlaylists)
                if (isCurrentlyActive) {
                    activePlaylist = null
                    prefs.saveActivePlaylistId("")
                }
            }
        }
    }

    /**
     * Saves the active id, starts a fresh (non-refresh) load, and keeps any EPG work that is
     * already queued (KEEP policy).
     */
    fun selectPlaylist(playlist: Playlist) {
        activePlaylist = playlist
        prefs.saveActivePlaylistId(playlist.id)
        loadData(playlist, isRefresh = false)
        lastEpgUpdateTime = prefs.getLastEpgUpdateTime()
        startEpgUpdateChain()
    }

    // 활성 계정이 없으면 아무 작업도 하지 않는 Job을 돌려줍니다.
    fun refreshData(): Job = activePlaylist?.let { loadData(it, isRefresh = true) } ?: viewModelScope.launch {
        }

    /**
     * Steps through the list on screen (currentChannelList) and falls back to all channels when
     * that list is empty. Both ends wrap around: NEXT from the last channel goes to the first, and
     * PREVIOUS from the first goes to the last. Any other direction string changes nothing.
     */
    fun changeChannel(direction: String) {
        val listToUse = if (currentChannelList.isNotEmpty()) currentChannelList else channels
        val currentChannel = selectedChannel ?: return
        val currentIndex = listToUse.indexOf(currentChannel)

        // When the playing channel is not in the filtered list, for example after the group or
        // search changed, the step is taken in the full channel list instead.
        if (currentIndex == -1) {
            val masterIndex = channels.indexOf(currentChannel)
            if (masterIndex != -1) {
                val newChannel = when (direction) {
                    PlayerService.DIRECTION_NEXT -> if (masterIndex < channels.size - 1) channels[masterIndex + 1] else channels.firstOrNull()
                    PlayerService.DIRECTION_PREVIOUS -> if (masterIndex > 0) channels[masterIndex - 1] else channels.lastOrNull()
                    else -> null
                }
                newChannel?.let { selectedChannel = it }
            }
            return
        }

        val newChannel = when (direction) {
            PlayerService.DIRECTION_NEXT -> if (currentIndex < listToUse.size - 1) listToUse[currentIndex + 1] else listToUse.firstOrNull()
            PlayerService.DIRECTION_PREVIOUS -> if (currentIndex > 0) listToUse[currentIndex - 1] else listToUse.lastOrNull()
            else -> null
        }
        newChannel?.let { selectedChannel = it }
    }


    /**
     * With the adapter missing or turned off, the list is cleared. A SecurityException, such as a
     * missing Bluetooth connect permission on newer Android versions, also leaves it empty.
     */
    fun loadPairedBluetoothDevices() {
        try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                val devices: Set<BluetoothDevice>? = bluetoothAdapter.bondedDevices
                pairedBluetoothDevices.clear()
                pairedBluetoothDevices.addAll(devices!!)
            } else {
                pairedBluetoothDevices.clear()
            }
        } catch (e: SecurityException) {
            pairedBluetoothDevices.clear()
        }
    }

    /**
     * ALWAYS_ALLOW_ADDRESS and real addresses exclude each other. Toggling the sentinel either
     * turns it off (empty set) or replaces every address with it. Toggling a real address first
     * removes the sentinel and then adds or removes that address. The result is saved as a set.
     */
    fun toggleAutoPlayBluetoothDevice(address: String) {
        if (address == ALWAYS_ALLOW_ADDRESS) {
            if (autoPlayDeviceAddresses.contains(ALWAYS_ALLOW_ADDRESS)) {
                autoPlayDeviceAddresses.clear()
            } else {
                autoPlayDeviceAddresses.clear()
                autoPlayDeviceAddresses.add(ALWAYS_ALLOW_ADDRESS)
            }
        } else {
            autoPlayDeviceAddresses.remove(ALWAYS_ALLOW_ADDRESS)
            if (autoPlayDeviceAddresses.contains(address)) {
                autoPlayDeviceAddresses.remove(address)
            } else {
                autoPlayDeviceAddresses.add(address)
            }
        }
        prefs.saveAutoPlayBluetoothDeviceAddresses(autoPlayDeviceAddresses.toSet())
    }

    /**
     * Returns false with no devices chosen and true right away for the sentinel; otherwise it
     * suspends until the A2DP profile proxy reports whether any chosen address is among the
     * connected devices.
     */
    internal suspend fun checkAutoPlayCondition(): Boolean {
        if (autoPlayDeviceAddresses.isEmpty()) return false

        if (autoPlayDeviceAddresses.contains(ALWAYS_ALLOW_ADDRESS)) return true

        return suspendCancellableCoroutine { continuation ->
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            val bluetoothAdapter = bluetoothManager?.adapter

            // Resumes with false when Bluetooth is missing or turned off, without asking for a
            // profile proxy.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                if (continuation.isActive) continuation.resume(false)
                return@suspendCancellableCoroutine
            }

            val profileListener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    if (profile == BluetoothProfile.A2DP) {
                        var isDesiredDeviceConnected = false
                        val connectedDevices = proxy.connectedDevices
                        if (connectedDevices.isNotEmpty()) {
                            if (autoPlayDeviceAddresses.contains(ALWAYS_ALLOW_ADDRESS)) {
                                isDesiredDeviceConnected = true
                            } else {
                                for (device in connectedDevices) {
                                    if (autoPlayDeviceAddresses.contains(device.address)) {
                                        isDesiredDeviceConnected = true
                                        break
                                    }
                                }
                            }
                        }

                        // The isActive guard keeps the continuation from being resumed twice, for
                        // example by a later onServiceDisconnected or after the caller was
                        // cancelled. The proxy is closed after answering, because it is needed for
                        // this single query only.
                        if (continuation.isActive) {
                            continuation.resume(isDesiredDeviceConnected)
                        }
                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy)
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                    if (profile == BluetoothProfile.A2DP) {
                        if (continuation.isActive) {
                            continuation.resume(false)
                        }
                    }
                }
            }

            // getProfileProxy returns false when it cannot bind to the profile, in which case no
            // listener callback will arrive, so the call resumes with false here.
            if (!bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP)) {
                if (continuation.isActive) continuation.resume(false)
            }
        }
    }

    internal suspend fun fetchM3uWithRetry(m3uUrl: String): String? {
        withContext(Dispatchers.Main) {
            isRetrying = true
            retryAttemptMessage = "연결을 시도합니다..."
        }

        if (m3uUrl.startsWith("content://") || m3uUrl.startsWith("file://")) {
            return try {
                val m3uContent = withContext(Dispatchers.IO) {
                    readM3uFromUri(this@MainViewModel, m3uUrl) ?: throw Exception("Input Stream is null.")
                }
                withContext(Dispatchers.Main) { clearRetry() }
                m3uContent
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showLocalFileFailure(e) }
                null
            }
        }

        // First stage: up to 5 quick attempts 2 seconds apart. The delay also follows the fifth
        // failure, before the second stage starts.
        for (attempt in 1..5) {
            withContext(Dispatchers.Main) {
                showFirstStageAttempt(attempt)
            }
            try {
                val m3uContent = withContext(Dispatchers.IO) {
                    downloadM3uFromUrl(m3uUrl)
                }
                withContext(Dispatchers.Main) { resetRetry() }
                return m3uContent
            } catch (e: Exception) {
                delay(2000L)
            }
        }

        // Second stage: up to 10 attempts 30 seconds apart, with the manual retry button shown
        // from the fourth attempt on. Counting only the waits, a source that never answers gives
        // up after about 5×2 + 10×30 = 310 seconds.
        for (attempt in 1..10) {
            withContext(Dispatchers.Main) {
                showSecondStageAttempt(attempt)
                showManualRetryButton = attempt > 3
            }
            try {
                val m3uContent = withContext(Dispatchers.IO) {
                    downloadM3uFromUrl(m3uUrl)
                }
                withContext(Dispatchers.Main) { resetRetry() }
                return m3uContent
            } catch (e: Exception) {
                delay(30000L)
            }
        }

        // On final failure retrying ends and the error with the manual retry button stays shown.
        withContext(Dispatchers.Main) {
            showFinalM3uFailure()
        }
        return null
    }

    /**
     * Replaces the full channel list, rebuilds the groups and re-resolves the recent channels
     * against the new list, so a recent channel that was removed from the playlist disappears from
     * the recents.
     */
    private fun updateChannelLists(parsedChannels: List<Channel>) {
        channels.clear()
        channels.addAll(parsedChannels)

        // "기타" 그룹은 맨 뒤로, 나머지는 이름순으로 정렬합니다.
        val newGroupedMap =
            parsedChannels.groupBy { it.groupTitle ?: "기타" }
                .toSortedMap(compareBy<String> { it == "기타" }.thenBy { it })
        groupedChannels.clear()
        groupedChannels.putAll(newGroupedMap)
        groupKeys = newGroupedMap.keys.toList()

        loadRecentChannels()
    }

    /**
     * Each call cancels the load before it, so only the newest playlist's result is meant to reach
     * the state; the returned Job lets callers such as refreshData wait for it.
     */
    internal fun loadData(playlistToLoad: Playlist, isRefresh: Boolean): Job {
        loadDataJob?.cancel()

        val job = viewModelScope.launch(Dispatchers.IO) {
            runLoadData(isRefresh, playlistToLoad)
        }
        loadDataJob = job
        // A cancelled load can end after a newer one started: only this load's own reference is
        // cleared, on Main where loadData writes it.
        job.invokeOnCompletion { viewModelScope.launch(Dispatchers.Main) { if (loadDataJob === job) loadDataJob = null } }
        return job
    }

    // The steps of runLoadData. Each runs on Main, where Compose state is written.
    internal fun startLoadData() {
        isLoading = true
        error = null
        retryAttemptMessage = null
        isRetrying = false
        showManualRetryButton = false
    }

    internal fun updateCachedChannels(cachedChannels: List<Channel>) {
        updateChannelLists(cachedChannels)
        isLoading = false
    }

    internal fun updateChannels(parsedChannels: List<Channel>) {
        updateChannelLists(parsedChannels)
        isLoading = false
    }

    internal fun showLoadError(e: Exception) {
        error = "데이터 로딩 중 오류 발생: ${e.message}"
        isLoading = false
    }

    /**
     * Loads every EPG source for the playlist, then sorts its stored channels: allTvList holds all
     * of them with adult ones (group "성인" or "adult") last, filteredList the others, which the TV
     * guide shows.
     */
    internal suspend fun CoroutineScope.collectChannels(
        playlistToLoad: Playlist,
        filteredList: MutableList<Channel>,
        adultList: MutableList<Channel>,
        allTvList: MutableList<Channel>
    ) {
        // Filled off the main thread and then published in one Main block, so the three parallel
        // lists change together and their indices stay matched.
        val tempEpgDataList = ArrayList<Map<String, List<Programme>>>()
        val tempEpgIdMaps = ArrayList<Map<String, String>>()
        val tempEpgChannelInfoList = ArrayList<Map<String, XmlTvParser.EpgChannelInfo>>()
        loadAllEpgData(this@MainViewModel, playlistToLoad, tempEpgDataList, tempEpgIdMaps, tempEpgChannelInfoList)
        withContext(Dispatchers.Main) {
            epgDataList.clear()
            epgDataList.addAll(tempEpgDataList)
            epgIdMaps.clear()
            epgIdMaps.addAll(tempEpgIdMaps)
            epgChannelInfoList.clear()
            epgChannelInfoList.addAll(tempEpgChannelInfoList)
            epgDataVersion++
        }
        database.channelDao().getChannelsForPlaylist(playlistToLoad.id).forEach { channel ->
            val group = channel.groupTitle.orEmpty()
            // The check is a substring test, and it ignores case only for "adult", so a group such
            // as "Adult Movies" also counts as adult.
            if (group.contains("성인") || group.contains("adult", ignoreCase = true)) adultList.add(channel) else filteredList.add(channel)
        }
        allTvList.addAll(filteredList)
        allTvList.addAll(adultList)
    }

    /**
     * adultList is accepted but not read here; the full list feeds the groups and the channel
     * list, and only the list without adult groups goes to the TV guide.
     */
    internal fun applyChannelLists(filteredList: List<Channel>, adultList: List<Channel>, allTvList: List<Channel>) {
        updateChannelLists(allTvList)
        tvGuideChannels = filteredList
    }

    /**
     * Selects the channel and also emits it to navigateToChannel. If no collector is active at
     * that moment, the emit is dropped, but the selection stays.
     */
    internal fun selectAutoPlayChannel(channel: Channel) {
        selectedChannel = channel
        viewModelScope.launch { _navigateToChannel.emit(channel) }
    }

    internal fun finishLoadData() {
        isLoading = false
    }

    /**
     * Parsing runs on the Default dispatcher, the pool meant for CPU-bound work.
     */
    internal suspend fun parseEpgData(inputStream: InputStream): XmlTvParser.EpgResult {
        return withContext(Dispatchers.Default) {
            XmlTvParser.parseXmlTvStream(inputStream)
        }
    }

    var epgUpdateStatus by mutableStateOf<String?>(null)

    /**
     * Runs a one-off forced update for a single source and waits for the worker to finish. A blank
     * or out-of-range index returns false without queueing any work. Status text counts from one,
     * so index 0 shows as "1번".
     */
    suspend fun updateEpgNow(playlist: Playlist, epgIndex: Int): Boolean {
        val epgUrl = epgUrls.getOrNull(epgIndex)
        if (epgUrl.isNullOrBlank()) {
            return false
        }

        withContext(Dispatchers.Main) {
            epgUpdateStatus = "${epgIndex + 1}번 EPG 업데이트 중..."
        }

        val inputData = workDataOf(
            "playlist_id" to playlist.id,
            "epg_url" to epgUrl,
            "epg_index" to epgIndex,
            "force_update" to true
        )
        val workRequest = OneTimeWorkRequestBuilder<EpgUpdateWorker>()
            .setInputData(inputData)
            .build()

        try {
            workManager.enqueue(workRequest)
            // Waits for the first terminal state; if the flow ends without one, workInfo is null
            // and the call falls through to the failure branch.
            val workInfo = workManager.getWorkInfoByIdFlow(workRequest.id)
                .firstOrNull {
                    it.state == WorkInfo.State.SUCCEEDED || it.state == WorkInfo.State.FAILED || it.state == WorkInfo.State.CANCELLED
                }

            if (workInfo?.state == WorkInfo.State.SUCCEEDED) {
                withContext(Dispatchers.Main) {
                    epgUpdateStatus = "${epgIndex + 1}번 EPG 업데이트 성공."
                }
                return true
            } else {
                withContext(Dispatchers.Main) {
                    epgUpdateStatus = "EPG 업데이트 실패."
                }
                return false
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                epgUpdateStatus = "EPG 업데이트 중 예외 발생."
            }
            return false
        }
    }

    /**
     * REPLACE drops any pending EPG work, so the new interval counts from now instead of from the
     * earlier schedule.
     */
    fun saveEpgUpdateInterval(hours: Int) {
        epgUpdateIntervalHours = hours
        prefs.saveEpgUpdateInterval(hours)
        startEpgUpdateChain(ExistingWorkPolicy.REPLACE)
    }

    /**
     * Only the first three URLs reach the state list, while the list passed in is saved to the
     * preferences as it is.
     */
    suspend fun saveEpgUrls(urls: List<String>) {
        urls.forEachIndexed { index, url ->
            if (index < epgUrls.size) {
                epgUrls[index] = url
            }
        }
        prefs.saveEpgUrls(urls)
        withContext(Dispatchers.Main) {
            epgUpdateStatus = "EPG URL이 저장되었습니다."
        }
    }
    
    /**
     * Queues one delayed one-time update for each source that has a URL, under the unique name
     * "epg_update_global.<index>". KEEP leaves work that is already pending untouched, so repeated
     * calls do not push the timer back, while REPLACE restarts it. An interval of 0 or less
     * cancels all three names.
     */
    internal fun startEpgUpdateChain(policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
        if (activePlaylist == null) {
            return
        }

        if (epgUpdateIntervalHours <= 0) {
            for (i in 0..2) {
                workManager.cancelUniqueWork("epg_update_global.$i")
            }
            return
        }

        epgUrls.forEachIndexed { index, epgUrl ->
            if (epgUrl.isNotBlank()) {
                val inputData = workDataOf(
                    "playlist_id" to "global_epg",
                    "epg_url" to epgUrl,
                    "epg_index" to index,
                    "force_update" to false
                )
                val uniqueWorkName = "epg_update_global.$index"
                val periodicWorkRequest = OneTimeWorkRequestBuilder<EpgUpdateWorker>()
                    .setInitialDelay(epgUpdateIntervalHours.toLong(), TimeUnit.HOURS)
                    .setInputData(inputData)
                    .build()
                WorkManager.getInstance(context).enqueueUniqueWork(
                    uniqueWorkName,
                    policy,
                    periodicWorkRequest
                )
            }
        }
    }

    /**
     * Removes whitespace and Unicode separator characters and then uppercases the rest, so "kbs 1"
     * and "KBS1" give the same key.
     */
    internal fun normalizeName(name: String): String =
        name.replace("[\\s\\p{Z}]".toRegex(), "").uppercase(Locale.getDefault())

    /**
     * Lookup order: the source mapped to this channel first, by channel id and then by the
     * normalized name through that source's id map; after that, every source in index order with
     * the same two steps. The first non-null schedule wins. An out-of-range mapped index is
     * skipped.
     */
    fun getEpgForChannel(channel: Channel): List<Programme>? {
        val channelNameNorm = normalizeName(channel.name)

        val mappedSourceIndex = epgChannelMappings[channel.id]
        if (mappedSourceIndex != null) {
            epgDataList.getOrNull(mappedSourceIndex)?.let { epg ->
                epg[channel.id]?.let { return it }
                epgIdMaps.getOrNull(mappedSourceIndex)?.let { idMap ->
                    idMap[channelNameNorm]?.let { xmlId ->
                        epg[xmlId]?.let { return it }
                    }
                }
            }
        }

        epgDataList.forEachIndexed { index, epg ->
            val idMap = epgIdMaps[index]

            epg[channel.id]?.let { return it }

            idMap[channelNameNorm]?.let { xmlId -> epg[xmlId]?.let { return it } }
        }
        return null
    }

    /**
     * A logo from the playlist is used first. Only when it is blank are the EPG sources searched
     * in order for an icon, by channel id first and then by normalized name. Blank icon URLs are
     * passed over.
     */
    fun getLogoForChannel(channel: Channel): String? {
        if (!channel.logo.isNullOrBlank()) {
            return channel.logo
        }

        val normalizedChannelName = normalizeName(channel.name)

        epgChannelInfoList.forEachIndexed { index, epgInfoMap ->
            val idMap = epgIdMaps[index]

            epgInfoMap[channel.id]?.let { info ->
                if (!info.iconUrl.isNullOrBlank()) return info.iconUrl
            }

            idMap[normalizedChannelName]?.let { normalizedId ->
                epgInfoMap[normalizedId]?.let { info ->
                    if (!info.iconUrl.isNullOrBlank()) return info.iconUrl
                }
            }
        }
        return null
    }

    /**
     * A copy is changed and then assigned, so the state holds a new set value and readers of
     * favoriteChannelUrls see the change.
     */
    fun toggleFavorite(channelUrl: String) {
        val currentFavorites = favoriteChannelUrls.value.toMutableSet()
        if (currentFavorites.contains(channelUrl)) {
            currentFavorites.remove(channelUrl)
        } else {
            currentFavorites.add(channelUrl)
        }
        favoriteChannelUrls.value = currentFavorites
        prefs.saveFavoriteChannelUrls(currentFavorites)
    }

    fun saveBackgroundPlaybackEnabled(enabled: Boolean) {
        backgroundPlaybackEnabled = enabled
        prefs.setBackgroundPlaybackEnabled(enabled)
    }

    fun saveNotificationTime(minutes: Int) {
        notificationTimeMinutes = minutes
        prefs.saveNotificationTime(minutes)
    }

    fun saveOverlayTimeout(seconds: Int) {
        overlayTimeoutSeconds = seconds
        prefs.saveOverlayTimeout(seconds)
    }

    fun saveRetryCount(count: Int) {
        retryCount = count
        prefs.saveRetryCount(count)
        ExoPlayerHelper.releasePlayer()
        // A player screen that is open reconnects, so playback goes on with a player that uses it.
        requestPlayerRestart()
    }

    fun onAppGoesToBackground() {
        isAppInBackground = true
    }

    fun onAppReturnsToForeground() {
        isAppInBackground = false
    }

    /**
     * Turning auto-play off also clears the saved auto-play channel.
     */
    fun saveAutoPlayEnabled(enabled: Boolean) {
        isAutoPlayEnabled = enabled
        prefs.setAutoPlayEnabled(enabled)
        if (!enabled) {
            saveAutoPlayChannelUrl(null)
        }
    }

    fun saveAutoPlayChannelUrl(url: String?) {
        autoPlayChannelUrl = url
        prefs.saveAutoPlayChannelUrl(url)
    }

    companion object {
        /**
         * A sentinel stored among the Bluetooth addresses, meaning auto-play is allowed whatever
         * device is connected.
         */
        const val ALWAYS_ALLOW_ADDRESS = "ALWAYS_ALLOW_ADDRESS"
    }
}
