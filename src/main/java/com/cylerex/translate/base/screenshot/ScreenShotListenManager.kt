/*
 * Registers one MediaStore observer when the first listener arrives and, on each change, queries
 * the newest image by DATE_ADDED. That image is passed on only if it was added within 10 seconds,
 * its lowercased path holds a screenshot keyword and its id differs from the last one reported.
 * The single instance keeps the application context, so it holds no activity.
 */
package com.cylerex.translate.base.screenshot

import android.annotation.SuppressLint
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import java.util.Locale
import kotlin.math.abs

/**
 * Watches MediaStore's images and reports each new screenshot (path and id) to the listener, on
 * the main thread.
 */
class ScreenShotListenManager private constructor(private val context: Context) {
    private var listener: ((imgPath: String, id: Long) -> Unit)? = null
    private var lastId = -1L
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = checkNewest()
    }

    /**
     * Watching starts with the first listener.
     */
    fun setListener(listener: (imgPath: String, id: Long) -> Unit) {
        // Only the first call registers the observer; later calls just swap the callback, so the
        // observer is never registered twice.
        if (this.listener == null) {
            context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer
            )
        }
        this.listener = listener
    }

    @Suppress("DEPRECATION")
    private fun checkNewest() {
        val cursor = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED),
            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC"
        ) ?: return
        cursor.use {
            if (!it.moveToFirst()) return
            val id = it.getLong(0)
            val path = it.getString(1) ?: return
            // DATE_ADDED is in seconds, hence the division: an image added at 1000 with the clock
            // at 1007 gives 7, inside the limit. abs also admits a date a few seconds ahead.
            val takenSecondsAgo = System.currentTimeMillis() / 1000 - it.getLong(2)
            val name = path.lowercase(Locale.ROOT)
            if (id == lastId || abs(takenSecondsAgo) > MAX_AGE_SECONDS || KEYWORDS.none { k -> name.contains(k) }) return
            lastId = id
            listener?.invoke(path, id)
        }
    }

    companion object {
        private const val MAX_AGE_SECONDS = 10
        private val KEYWORDS = listOf("screenshot", "screen_shot", "screen-shot", "screen shot", "screencapture", "screen_capture")

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: ScreenShotListenManager? = null

        fun getInstance(context: Context): ScreenShotListenManager =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from each
                // creating an instance.
                instance ?: ScreenShotListenManager(context.applicationContext).also { instance = it }
            }
    }
}
