/*
 * Exercises the screenshot watcher against a fake MediaStore: rows added to Media and announced
 * with notifyChange are what the app's watcher finds. A recent row under Screenshots puts one
 * floating view into the window manager. A tap on that view removes it, logs an event and starts
 * TranslateActivity with the row's content Uri, which the launched screen then translates. Before
 * each test the app's start-up is repeated so its watcher queries this test's provider.
 */
package com.cylerex.translate

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.cylerex.translate.activity.CameraFragment
import com.cylerex.translate.activity.TranslateActivity
import com.cylerex.translate.base.BaseApp
import com.cylerex.translate.base.screenshot.ScreenShotListenManager
import com.photo.translation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ScreenshotTest {
    private val app = RuntimeEnvironment.getApplication()
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /** The host's MediaStore: image rows (_id, _data, date_added). */
    private class Media : ContentProvider() {
        val rows = mutableListOf<Array<Any>>()
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_id", "_data", "date_added")).apply { rows.reversed().forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val media = Media()

    @Before
    fun startAppWithMediaStore() {
        // media is the MediaStore authority, so queries on the images URI reach this provider.
        ShadowContentResolver.registerProviderInternal("media", media)
        // Drawing over other apps is allowed, which the floating view needs.
        ShadowSettings.setCanDrawOverlays(true)
        // a new process: the singletons of the app start that Robolectric has already run are dropped
        ScreenShotListenManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BaseApp.floatWindow = null
        BaseApp.initialize(app)
    }

    private fun addImage(id: Long, path: String, secondsAgo: Long = 0) {
        // date_added is in seconds, so secondsAgo = 60 dates the row a minute back.
        media.rows += arrayOf<Any>(id, path, System.currentTimeMillis() / 1000 - secondsAgo)
        // The change is announced on the images URI and then idled, so the watcher has handled it
        // before the caller looks for a bubble.
        app.contentResolver.notifyChange(images, null)
        Host.idle()
    }

    /**
     * Every view currently added through the window manager counts as a bubble.
     */
    private fun bubbles(): List<View> =
        (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

    @Test
    fun aScreenshotShowsTheBubbleWhoseTapTranslatesIt() {
        val events = Host.recordEvents()
        addImage(7, "/storage/emulated/0/Pictures/Screenshots/Screenshot_20261216.png")
        val bubble = bubbles().single()
        val t = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart at the same spot make a tap.
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        Host.idle()
        assertTrue(bubbles().isEmpty())
        assertTrue("PT_screen_shot_click" in events)

        val started = shadowOf(app).nextStartedActivity
        val shot = Uri.withAppendedPath(images, "7")
        assertEquals(shot, started.getParcelableExtra<Uri>(TranslateActivity.EXTRA_SCREENSHOT))
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The row's _data path does not exist on disk, so opening the content Uri is answered with
        // a generated one-line picture.
        shadowOf(app.contentResolver).registerInputStreamSupplier(shot) {
            Host.textImage("screenshot.png", "HELLO WORLD" to 100).inputStream()
        }
        val activity = Host.launch(intent = started).get()
        val fragment = Host.fragment(activity)
        Host.awaitResult(fragment)
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)
        activity.findViewById<View>(R.id.iv_finish).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onlyANewScreenshotShowsTheBubbleAndItHidesAfterFiveIdleSeconds() {
        // Neither a camera photo nor a screenshot dated a minute back shows a bubble; the new
        // screenshot then shows exactly one.
        addImage(1, "/storage/emulated/0/DCIM/Camera/IMG_1.jpg")
        addImage(2, "/storage/emulated/0/Pictures/Screenshots/Screenshot_old.png", secondsAgo = 60)
        assertTrue(bubbles().isEmpty())
        addImage(3, "/storage/emulated/0/Pictures/Screenshots/Screenshot_new.png")
        assertEquals(1, bubbles().size)
        // 4.5 s after it appeared the bubble is still shown; after 0.6 s more, 5.1 s in all, it is
        // gone.
        Host.idle(4_500)
        assertEquals(1, bubbles().size)
        Host.idle(600)
        assertTrue(bubbles().isEmpty())
    }
}
