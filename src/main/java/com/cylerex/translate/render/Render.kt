/*
 * Declares how translated text becomes an overlay bitmap for a frame.
 */
package com.cylerex.translate.render

import android.graphics.Bitmap
import com.cylerex.translate.ocr.Translator

interface Render {
    suspend fun renderOverlay(translator: Translator, transResult: List<String>): Bitmap?
}
