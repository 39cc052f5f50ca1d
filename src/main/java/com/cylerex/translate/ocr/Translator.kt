/*
 * Recognises and translates one image: setup must provide the bitmap and its frame metadata before
 * doOcr runs for targetLanguage.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.ocr.result.OcrResult

interface Translator {
    val frameMetadata: FrameMetadata?

    fun setup(sourceBitmap: Bitmap, metadata: FrameMetadata)

    suspend fun doOcr(targetLanguage: String): OcrResult

    fun getHistory(): OcrResult?
}
