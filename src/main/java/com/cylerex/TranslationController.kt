/*
 * Starts the translate screen for one MediaStore image, so a detected screenshot opens straight
 * into translation.
 */
package com.cylerex

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import com.cylerex.translate.activity.TranslateActivity

object TranslationController {
    /**
     * Opens the translate screen in screenshot mode for the MediaStore image with id imageId.
     * The context may be the application's, so the screen starts in a new task.
     */
    fun startTranslateFromUri(context: Context, imgPath: String, imageId: Long) {
        // The content URI is the external images collection with the id appended, e.g. id 42 adds
        // /42; TranslateActivity reads it back from EXTRA_SCREENSHOT.
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId)
        context.startActivity(
            Intent(context, TranslateActivity::class.java)
                .putExtra(TranslateActivity.EXTRA_SCREENSHOT, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
