package com.example.iptvplayer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app under Robolectric, its host here, as the launcher would (MAIN/LAUNCHER intent),
 * and saves a picture of the first screen to target/screenshots/start.png. Run it with
 * `mvn -q test -Dtest=StartApp` (the plain test run leaves it out).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addCategory(Intent.CATEGORY_LAUNCHER)
        ActivityScenario.launch<MainActivity>(launch).use {
            repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
            saveScreenshot("start")
        }
    }
}

/** Draws every window (activity, dialogs) into one picture under target/screenshots. */
fun saveScreenshot(name: String) {
    val global = WindowManagerGlobal.getInstance()
    val roots = global.viewRootNames.map { global.getRootView(it) }
    val base = roots.first()
    val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    base.draw(canvas)
    for (view in roots.drop(1)) {
        canvas.drawColor(0x66000000)
        canvas.save()
        canvas.translate((base.width - view.width) / 2f, (base.height - view.height) / 2f)
        view.draw(canvas)
        canvas.restore()
    }
    val file = File("target/screenshots/$name.png")
    file.parentFile!!.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
