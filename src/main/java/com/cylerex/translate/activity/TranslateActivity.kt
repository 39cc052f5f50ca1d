/*
 * Places the camera fragment in the content area. When the intent carries a screenshot URI, it
 * puts that fragment into screenshot mode with the image once creation is done. Back presses
 * become a local broadcast instead of closing the screen.
 */
package com.cylerex.translate.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Hosts CameraFragment. In screenshot mode (EXTRA_SCREENSHOT) it translates that image at once.
 */
class TranslateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, CameraFragment())
                .commitNow()
        }
    }

    // The fragment's view exists once onStart has run.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val uri = intent.getParcelableExtra<Uri>(EXTRA_SCREENSHOT) ?: return
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as CameraFragment
        fragment.setScreenShotMode(true)
        fragment.setImageFromShot(uri)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true suppresses the default Back handling, so receivers of key_event_action
        // decide what happens.
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event)
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("key_event_action").putExtra("key_event_extra", keyCode))
        return true
    }

    companion object {
        const val EXTRA_SCREENSHOT = "screenshot_uri"
    }
}
