/*
 * Covers what the translate screen does with a picture beyond the camera: translating an image
 * handed in at launch, a gallery pick or a shared stream. It also covers toggling the result
 * overlay by tapping the preview and the two-step back out of a result. Two network failures are
 * checked, an unreachable server after a share and a capture with no active network. Each case
 * waits on the fragment through Host, then checks its state constant, the visible views and, where
 * recorded, the logged event lines.
 */
package com.cylerex.translate

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.cylerex.translate.activity.CameraFragment
import com.cylerex.translate.activity.TranslateActivity
import com.cylerex.translate.base.view.CaptureButton
import com.google.android.material.snackbar.Snackbar
import com.photo.translation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    /**
     * A two-line picture generated for each test instance, used as the launch, pick and share
     * image.
     */
    private val image = Host.textImage("shared.png", "HELLO WORLD" to 100, "GOOD MORNING" to 320)

    /**
     * Only a key-down is sent; the assertions after each call show it is enough for the screen to
     * go back.
     */
    private fun back(activity: Activity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        Host.idle()
    }

    @Test
    fun sharedImageIsTranslatedTapTogglesTheOverlayAndBackLeaves() {
        val activity = Host.launch(image).get()
        val fragment = Host.fragment(activity)
        Host.awaitResult(fragment)
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)
        val overlay = activity.findViewById<View>(R.id.overlay)
        val button = activity.findViewById<CaptureButton>(R.id.btn_control)
        assertTrue(Host.visible(overlay))
        assertEquals(button.resultState, button.state)

        // A bare down event at (10, 10); the same object is dispatched twice, and each down alone
        // flips the overlay.
        val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        activity.findViewById<View>(R.id.iv_preview).dispatchTouchEvent(tap)
        assertFalse(Host.visible(overlay))
        activity.findViewById<View>(R.id.iv_preview).dispatchTouchEvent(tap)
        assertTrue(Host.visible(overlay))

        // Back from a result first returns to the camera state and keeps the activity; only the
        // second back finishes it.
        back(activity)
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
        assertFalse(activity.isFinishing)
        back(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun galleryPickTranslatesThePickedImageAndCaptureButtonLeavesTheResult() {
        val events = Host.recordEvents()
        val activity = Host.launch().get()
        val fragment = Host.fragment(activity)
        activity.findViewById<View>(R.id.iv_select_image).performClick()
        // The pick is started for a result, so the test answers it itself with RESULT_OK and a
        // file Uri of the picture.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        Host.awaitResult(fragment)
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)
        Thread.sleep(600) // a tap within 500 ms of the gallery tap is dropped
        activity.findViewById<View>(R.id.btn_control).performClick()
        Host.idle()
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
        // Only PT_ lines other than the flash ones are compared, exactly and in order.
        assertEquals(listOf("PT_gallery_click", "PT_gallery_iden_click", "PT__gallery_click_success", "PT_exit"),
            events.filter { it.startsWith("PT_") && !it.startsWith("PT_flash") })
    }

    @Test
    fun serverDownShowsNetworkUnavailable() {
        val events = Host.recordEvents()
        // Started and then stopped before the launch, so the translation request meets no server.
        Host.startServer()
        Host.stopServer()
        // Built from an ACTION_SEND intent carrying the picture as EXTRA_STREAM, the way another
        // app shares an image, instead of through Host.launch.
        val activity = Robolectric.buildActivity(TranslateActivity::class.java, Intent(Intent.ACTION_SEND)
            .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))).setup().get()
        val fragment = Host.fragment(activity)
        Host.awaitResult(fragment)
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_FAIL, fragment.currentStatus)
        assertEquals("Network unavailable", activity.findViewById<TextView>(R.id.fail_toast_text).text)
        assertTrue(Host.visible(activity.findViewById(R.id.fail_toast)))
        assertTrue("PT__gallery_click_fail errorcode=network_problem" in events)
    }

    @Test
    fun captureWithoutNetworkShowsASnackbar() {
        val activity = Host.launch().get()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The active network is removed only after the launch, so the screen starts normally and
        // only the capture sees no network; the call is deprecated, hence the suppression.
        @Suppress("DEPRECATION") shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.findViewById<View>(R.id.btn_control).performClick()
        Host.idle()
        // The capture is refused: the state stays camera and the message shows in a Material
        // snackbar.
        assertEquals(CameraFragment.STATE_CAMERA, Host.fragment(activity).currentStatus)
        val snackbarText = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Network unavailable", snackbarText.text)
    }
}
