/*
 * Robolectric tests that drive the real TranslateActivity through Host. They cover a button
 * capture carried through to an on-screen translation, the torch box following the flash across a
 * pause, and the alert for a missing camera. The capture test hands in the picture itself once the
 * camera library logs that it has scheduled one.
 */
package com.cylerex.translate

import android.content.DialogInterface
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.cylerex.translate.activity.CameraFragment
import com.cylerex.translate.base.view.CaptureButton
import com.otaliastudios.cameraview.CameraLogger
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.deliverPicture
import com.photo.translation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    @Test
    fun captureButtonTakesAPictureThatIsTranslatedOnScreen() {
        val logs = mutableListOf<String>()
        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE)
        // The library's verbose log is the signal that a capture was scheduled; messages may come
        // from other threads, hence the lock.
        CameraLogger.registerLogger { _, _, message, _ -> synchronized(logs) { logs += message } }
        val activity = Host.launch().get()
        val fragment = Host.fragment(activity)
        val camera = activity.findViewById<CameraView>(R.id.preview_container)
        // The camera opens asynchronously, so the main looper is idled until it reports open.
        Host.idleUntil("the camera to open") { camera.isOpened }
        val button = activity.findViewById<CaptureButton>(R.id.btn_control)
        button.performClick()
        Host.idleUntil("the camera to take a picture") { synchronized(logs) { "TAKE PICTURE - Scheduling." in logs } }
        assertTrue(fragment.currentStatus == CameraFragment.STATE_TRANSLATING_CAMERA && !button.isClickable)
        // Two lines at baselines 100 and 320 on a 640 by 400 JPEG, the same size passed to
        // deliverPicture.
        val jpeg = Host.textImage("capture.jpg", "HELLO WORLD" to 100, "GOOD MORNING" to 320).readBytes()
        deliverPicture(camera, jpeg, 640, 400)
        // The result needs OCR and a round trip to the local server, so this polls for up to 30
        // seconds.
        Host.awaitResult(fragment)
        assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS, fragment.currentStatus)
        assertEquals(button.resultState, button.state)
        assertTrue(Host.visible(activity.findViewById(R.id.overlay)))
    }

    @Test
    fun torchBoxFollowsTheStateTheCameraReports() {
        val controller = Host.launch()
        val activity = controller.get()
        val torch = activity.findViewById<CheckBox>(R.id.torch_selector)
        torch.performClick()
        assertTrue(torch.isChecked)
        controller.pause() // turns the torch off, and the camera reports it off
        assertEquals(Flash.OFF, activity.findViewById<CameraView>(R.id.preview_container).flash)
        assertFalse(torch.isChecked)
    }

    @Test
    fun aCameraThatCannotOpenShowsAnAlertThatFinishes() {
        // No camera is registered and launch adds none, so opening fails and the fragment shows
        // its alert.
        ShadowCamera.clearCameraInfo()
        val activity = Host.launch(camera = false).get()
        Host.idleUntil("the alert") { ShadowDialog.getLatestDialog() is AlertDialog }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // Back must leave the alert showing; only the positive button ends the screen.
        alert.onBackPressed()
        assertTrue(alert.isShowing)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue(activity.isFinishing)
    }
}
