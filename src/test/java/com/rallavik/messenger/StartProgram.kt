package com.rallavik.messenger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the manifest's launcher activity under Robolectric, with the
 * manifest's Application, follows the screens it opens, prints the one that ends up showing and
 * saves its screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var shown: Activity? = null
        var steps = 0
        while (intent?.component != null && steps++ < 10) {
            println("Starting: $intent")
            val type = Class.forName(intent!!.component!!.className).asSubclass(Activity::class.java)
            // As Android does, a screen that finishes in onCreate is not started or resumed.
            val controller = Robolectric.buildActivity(type, intent).create()
            if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
            val activity = controller.get()
            shadowOf(Looper.getMainLooper()).idle()
            if (!activity.isFinishing) shown = activity
            intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        }
        println("Showing: ${shown!!.javaClass.name}")
        val view = shown.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
