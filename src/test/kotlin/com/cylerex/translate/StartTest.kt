/*
 * Checks the first screen with nothing shared: the fragment in camera state, the capture button in
 * its camera look, Auto detect to English in the labels, the gallery entry shown, and the server
 * key set at start.
 */
package com.cylerex.translate

import android.view.View
import android.widget.TextView
import com.cylerex.translate.activity.CameraFragment
import com.cylerex.translate.base.BaseApp
import com.cylerex.translate.base.view.CaptureButton
import com.photo.translation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensTheTranslateScreenInTheCameraState() {
        val activity = Host.launch().get()
        val fragment = Host.fragment(activity)
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
        val button = activity.findViewById<CaptureButton>(R.id.btn_control)
        // state is compared with the button's own cameraState value, not a fixed number.
        assertEquals(button.cameraState, button.state)
        assertEquals("Auto detect", activity.findViewById<TextView>(R.id.tv_source_language).text)
        assertEquals("English", activity.findViewById<TextView>(R.id.tv_target_language).text)
        assertTrue(Host.visible(activity.findViewById<View>(R.id.iv_select_image)))
        assertEquals("<SERVER_KEY>", BaseApp.serverKey)
    }
}
