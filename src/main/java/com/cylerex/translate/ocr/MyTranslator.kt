/*
 * Runs on-device text recognition over a bitmap and turns the recognized text blocks into an
 * OcrResult. A caller first passes the bitmap and frame metadata to setup, then calls doOcr. doOcr
 * rotates the bitmap by the metadata's rotation and suspends until the recognizer answers. It then
 * keeps the result so getHistory can return the latest one.
 */
package com.cylerex.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.base.utils.BitmapUtils
import com.cylerex.translate.camera.view.controls.Facing
import com.cylerex.translate.ocr.result.Block
import com.cylerex.translate.ocr.result.OcrResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class MyTranslator(val context: Context) : Translator {

    /**
     * Set only by setup, so calling doOcr before setup throws because this is still uninitialized.
     */
    private lateinit var sourceBitmap: Bitmap
    private  var mMetadata: FrameMetadata?=null
    private var ocrHistory: OcrResult? = null

    override val frameMetadata: FrameMetadata?
        get() {
            return  mMetadata

        }
    override fun setup(sourceBitmap: Bitmap, metadata: FrameMetadata) {
        this.sourceBitmap = sourceBitmap
        this.mMetadata=metadata

    }


    /**
     * Wraps the recognizer's callback-based task in a suspending call: success resumes with the
     * recognized text, and failure rethrows the task's exception from this call.
     */
    private suspend fun detectorVisionImage(visionImage: FirebaseVisionImage): FirebaseVisionText =
            suspendCoroutine {
                val textRecognizer = FirebaseVision.getInstance().onDeviceTextRecognizer
                textRecognizer.processImage(visionImage)
                        .addOnSuccessListener { visionText -> it.resume(visionText) }
                        .addOnFailureListener { e -> it.resumeWithException(e) }
            }

    override suspend fun doOcr(targetLanguage: String): OcrResult {

        val metaData = FirebaseVisionImageMetadata.Builder()
                .setFormat(ImageFormat.NV21)
                .setWidth(sourceBitmap.width)
                .setHeight(sourceBitmap.height)
                .setRotation(mMetadata?.rotation ?: 0)
                .build()
        val visionImage: FirebaseVisionImage =
            FirebaseVisionImage.fromBitmap(BitmapUtils.rotateBitmap(sourceBitmap, metaData.rotation, Facing.BACK))
        val result = detectorVisionImage(visionImage)

        val blocks = ArrayList<Block>()

        for (visionBlock in result.textBlocks) {
            val text: String = visionBlock.text
            // A block missing either its bounding box or its corner points is left out of the
            // result.
            visionBlock.boundingBox?.let { rect ->
                val points = visionBlock.cornerPoints
                if (points != null) {
                    blocks.add(Block(text, rect, points))

                }
            }
        }
        // Kept so getHistory returns the latest result, which stays null until doOcr first
        // succeeds.
        ocrHistory=OcrResult(blocks)
        return ocrHistory!!
    }

    override fun getHistory(): OcrResult? {
        return ocrHistory
    }

}
