/*
 * Renders the launched screen to a PNG for a person to look at. The qualifiers fix a 360 by 640 dp
 * screen at xhdpi, density 2, so the image is 720 by 1280 pixels. It waits for a translation only
 * when an image was given, and the printed state is the fragment's status number.
 */
package com.cylerex.translate

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.photo.translation.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start (README): runs the app under Robolectric, optionally sharing -Dimage=FILE into it,
 * then saves the screen to target/screen.png and prints what it shows. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // An unset or blank image property means a plain start on the camera screen.
        val image = System.getProperty("image")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        val activity = Host.launch(image).get()
        val fragment = Host.fragment(activity)
        if (image != null) Host.awaitResult(fragment)
        Host.idle(600)
        val root = activity.window.decorView
        val drawn = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(drawn))
        // a screen has no transparency: what the camera preview leaves clear shows as black
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.BLACK) }.drawBitmap(drawn, 0f, 0f, null)
        val png = File("target/screen.png").absoluteFile
        // The path is relative to the working directory; PNG is lossless, so the quality argument
        // has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val toast = activity.findViewById<View>(R.id.fail_toast)
        println("screen: ${png.path}")
        println("state: ${fragment.currentStatus} (100 camera, 400/401 result, 402/403 failed, 500/501 translating)")
        println("languages: ${activity.findViewById<TextView>(R.id.tv_source_language).text} -> " +
            activity.findViewById<TextView>(R.id.tv_target_language).text)
        // The message line is printed only while the fail toast is visible.
        if (Host.visible(toast)) println("message: ${activity.findViewById<TextView>(R.id.fail_toast_text).text}")
    }
}
