package com.example.iptvplayer

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import android.content.Intent
import java.io.File
import java.net.InetSocketAddress
import com.example.iptvplayer.addOrUpdatePlaylist as savePlaylist

/** Three channels in three groups; numbers 2, 10 and 9. */
const val SAMPLE_M3U = """#EXTM3U
#EXTINF:-1 tvg-id="news1" tvg-chno="2" group-title="뉴스",뉴스 채널
http://127.0.0.1:9/news.ts
#EXTINF:-1 tvg-id="sport1" tvg-chno="10" group-title="스포츠",스포츠 채널
http://127.0.0.1:9/sport.ts
#EXTINF:-1 tvg-chno="9",기타 채널
http://127.0.0.1:9/etc.ts
"""

/** A server on 127.0.0.1 answering each path with its current body in bodies (text or bytes). */
fun serve(bodies: MutableMap<String, Any>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = bodies[exchange.requestURI.path]
            val bytes = body as? ByteArray ?: body?.toString()?.toByteArray() ?: ByteArray(0)
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

fun tempFile(name: String, text: String): File =
    File.createTempFile("test", name).apply { writeText(text); deleteOnExit() }

/**
 * Room and WorkManager keep one instance per process, over a data folder that Robolectric makes
 * anew for each test: each test starts from fresh ones.
 */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        val workManager = androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }
        (workManager.get(null) as androidx.work.impl.WorkManagerImpl?)?.cancelAllWork()
        workManager.set(null, null)
    }
}

fun AndroidComposeTestRule<*, MainActivity>.viewModel(): MainViewModel =
    ViewModelProvider(activity, MainViewModelFactory(activity))[MainViewModel::class.java]

/** Waits for a view model condition, running the main looper where its state is written. */
fun AndroidComposeTestRule<*, *>.await(timeout: Long = 20_000, condition: () -> Boolean) =
    waitUntil(timeout) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); condition() }

fun AndroidComposeTestRule<*, MainActivity>.waitForText(text: String, timeout: Long = 20_000) =
    waitUntil(timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Put before the activity's rule (order 0), so each test starts from a fresh database. */
class FreshDatabase : org.junit.rules.ExternalResource() {
    override fun before() = resetDatabase()
}

/** Saves a playlist as the 설정 tab does and waits for its channels. */
fun AndroidComposeTestRule<*, MainActivity>.loadPlaylist(m3u: String, name: String = "테스트"): MainViewModel {
    val vm = viewModel()
    val uri = android.net.Uri.fromFile(tempFile(".m3u", m3u)).toString()
    runOnIdle { kotlinx.coroutines.runBlocking { vm.savePlaylist(Playlist(name = name, m3uUrl = uri)) } }
    await { vm.channels.isNotEmpty() && !vm.isLoading }
    return vm
}

/** Android binds a MediaController to a new PlayerService; under Robolectric the host does. */
fun bindPlayerService(context: android.content.Context): org.robolectric.android.controller.ServiceController<PlayerService> {
    ExoPlayerHelper.releasePlayer()
    val service = org.robolectric.Robolectric.buildService(PlayerService::class.java).create()
    org.robolectric.Shadows.shadowOf(context.applicationContext as android.app.Application).setComponentNameAndServiceForBindService(
        android.content.ComponentName(context, PlayerService::class.java),
        service.get().onBind(Intent(androidx.media3.session.MediaSessionService.SERVICE_INTERFACE))
    )
    return service
}
