/*
 * Test support shared by the Robolectric tests. It answers translation requests from a local HTTP
 * server on the port of the app's translate_server_url, and registers a back camera with recording
 * profiles. It also launches TranslateActivity with the camera permission granted, records
 * analytics broadcasts and writes text images. Async app work is awaited by advancing the paused
 * main looper and sleeping in turn, which gives camera and network threads real time.
 */
package com.cylerex.translate

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Camera
import android.media.CamcorderProfile
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.translate.activity.CameraFragment
import com.cylerex.translate.activity.TranslateActivity
import com.cylerex.translate.base.utils.ACTION_DATA_ANALYSIS
import com.cylerex.translate.base.utils.EXTRA_EVENT_ID
import com.cylerex.translate.base.utils.EXTRA_EVENT_PARAMS
import com.photo.translation.R
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import stubs.server.TranslateServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.net.BindException
import java.net.URI
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The host's side of a run under Robolectric: the translation stand-in where the setting points, a
 * back camera, the Activity, and waiting for the app's async work.
 */
object Host {
    /**
     * Kept across tests so the server starts only once, until stopServer frees the port.
     */
    private var server: HttpServer? = null

    fun startServer() {
        if (server != null) return
        // Reading the app's own setting keeps client and server on the same port; only the URL's
        // port is used.
        val url = RuntimeEnvironment.getApplication().getString(R.string.translate_server_url)
        server = try {
            TranslateServer.start(URI(url).port)
        } catch (e: BindException) {
            null // already serving from an earlier sandbox of this JVM
        }
    }

    fun stopServer() {
        server?.stop(0)
        server = null
    }

    /** A back camera for Robolectric's Camera1, as a device would have one (the CAMERA permission is granted at launch). */
    fun addBackCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // Each of the three qualities gets the same 640x480, 30 fps profile for camera 0.
        for (quality in listOf(CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P)) {
            ShadowCamcorderProfile.addProfile(0, quality,
                ShadowCamcorderProfile.createProfile(30, quality, 2, 2, 3_000_000, 30, 640, 480, 3, 96_000, 44_100, 1))
        }
    }

    /** Starts the translate screen, with the image shared into it as ACTION_SEND when given. */
    fun launch(image: File? = null, intent: Intent? = null, camera: Boolean = true): ActivityController<TranslateActivity> {
        startServer()
        if (camera) addBackCamera()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // A caller's intent is used as it is, and image is then ignored; with neither, a plain
        // launch opens camera mode.
        val start = intent ?: Intent(RuntimeEnvironment.getApplication(), TranslateActivity::class.java).apply {
            if (image != null) {
                action = Intent.ACTION_SEND
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
            }
        }
        // setup runs create, start, postCreate, resume and visible, so the screenshot handling in
        // onPostCreate is done when this returns.
        return Robolectric.buildActivity(TranslateActivity::class.java, start).setup().also {
            idle()
            Thread.sleep(600) // CameraFragment drops clicks in the first 500 ms after onResume
        }
    }

    /** The analytics events the app broadcasts from now on, as "id" or "id key=value". */
    fun recordEvents(): List<String> {
        val events = mutableListOf<String>()
        // The returned list fills as broadcasts arrive, so read it after the action being checked.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Example: id open with params lang=en gives "open lang=en"; without params the
                // entry is just the id.
                val params = intent.getSerializableExtra(EXTRA_EVENT_PARAMS) as Map<*, *>?
                events += intent.getStringExtra(EXTRA_EVENT_ID) + (params?.entries?.joinToString("") { " ${it.key}=${it.value}" } ?: "")
            }
        }, IntentFilter(ACTION_DATA_ANALYSIS))
        return events
    }

    /**
     * TranslateActivity places CameraFragment in android.R.id.content, so the cast holds for a
     * launched screen.
     */
    fun fragment(activity: TranslateActivity) =
        activity.supportFragmentManager.findFragmentById(android.R.id.content) as CameraFragment

    /**
     * Advances the paused main looper's clock by ms, running every task due in that span, delayed
     * posts included.
     */
    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun idleUntil(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            // Fails with the given description once timeoutMs has passed without cond holding.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle(20)
            // Idling runs main-thread work; the real sleep gives background threads time to post
            // their results.
            Thread.sleep(20)
        }
    }

    /** Waits for a translation that the screen started to end in a result state (400..403). */
    fun awaitResult(fragment: CameraFragment) = idleUntil("a result") { fragment.currentStatus in 400..403 }

    /** A white picture with black printed lines at the given baselines; name's extension gives the format. */
    fun textImage(name: String, vararg lines: Pair<String, Int>, width: Int = 640, height: Int = 400): File {
        val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, width, height)
        g.color = Color.BLACK
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 48)
        // x 40 is the left edge and y is the baseline, so each line of text rises above its y.
        for ((text, y) in lines) g.drawString(text, 40, y)
        g.dispose()
        // ImageIO picks the format from the extension, such as jpg or png, and the file lands in
        // target/ under the working directory.
        return File("target/$name").absoluteFile.also { ImageIO.write(img, it.extension, it) }
    }

    /**
     * A null view counts as not visible.
     */
    fun visible(view: View?) = view?.visibility == View.VISIBLE
}
