/*
 * Builds a transparent overlay the size of the camera frame, painting each translated string as a
 * white-backed text box over the rectangle of its OCR block. renderOverlay takes the latest OCR
 * result and frame metadata from the Translator and passes them, with the translations, to
 * handleVisionTextToBitmap. It then re-rotates the finished overlay by the frame rotation. Each
 * block's text is drawn by inflating a text view sized to the block and rendering it into its own
 * bitmap.
 */
package com.cylerex.translate.render

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.photo.translation.R
import com.cylerex.translate.base.BaseApp
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.base.utils.BitmapUtils
import com.cylerex.translate.camera.view.controls.Facing
import com.cylerex.translate.ocr.Translator
import com.cylerex.translate.ocr.result.OcrResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TranslatorRender(@param:SuppressLint("StaticFieldLeak") val context: Context) :
    Render {

    /**
     * Returns null when the translator has no OCR result or no frame metadata; otherwise returns
     * the overlay rotated by the frame rotation, with a missing rotation treated as 0.
     */
    override suspend fun renderOverlay(translator: Translator, transResult: List<String>): Bitmap? {
        // Runs on the main dispatcher because createBlockView inflates and draws an Android view.
        return withContext(Dispatchers.Main) {
            val visionText = translator.getHistory() ?: return@withContext null
            val frameMetadata = translator.frameMetadata ?: return@withContext null
            val overlayBitmap = handleVisionTextToBitmap(visionText, frameMetadata, transResult)
            BitmapUtils.reRotateBitmap(overlayBitmap, translator.frameMetadata?.rotation?:0, Facing.BACK)
        }
    }


    private fun handleVisionTextToBitmap(
        visionText: OcrResult,
        frameMetadata: FrameMetadata,
        transResult : List<String>
    ): Bitmap {

        // Block rectangles are used directly as pixel offsets into this bitmap, so it is sized to
        // the frame.
        val mBitmap = Bitmap.createBitmap(
            frameMetadata.width,
            frameMetadata.height,
            Bitmap.Config.ARGB_8888
        )
        mBitmap.setHasAlpha(true)
        val canvas = Canvas(mBitmap)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val paint = Paint()
        paint.color = Color.WHITE
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.density = BaseApp.appContext.resources.displayMetrics.density
        textPaint.color = Color.BLACK
        textPaint.textAlign = Paint.Align.LEFT

        // Draw each translated block at the position of its OCR block
        for ((index, block) in visionText.blocks.withIndex()) {
            val box = block.rect

            // Blocks and translations are paired only by index: with 3 blocks and 2 translations,
            // the third block gets nothing, and extra translations are never drawn.
            transResult.getOrNull(index)?.let { ret ->
                val bitmap = createBlockView(context,box, ret)
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, box.left.toFloat(), box.top.toFloat(), null)
                }
            }

        }
        return mBitmap
    }


    /**
     * The view draws at the canvas origin in its own coordinates, so the returned bitmap covers
     * exactly the box and the caller does the placement; a box with zero width or height makes
     * Bitmap.createBitmap throw.
     */
    private fun createBlockView(context: Context, box: Rect, text: String, color : Int = Color.WHITE) : Bitmap{
        val view: AppCompatTextView = LayoutInflater.from(context).inflate(R.layout.layout_text,null) as AppCompatTextView
        view.layout(box.left, box.top, box.right, box.bottom)
        view.width = box.width()
        view.height = box.height()
        view.layoutParams = ViewGroup.LayoutParams(box.width(), box.height())
        // Passing 0 for both specs measures in UNSPECIFIED mode.
        view.measure(0, 0)
        view.setBackgroundColor(color)
        view.text = text
        val bitmap = Bitmap.createBitmap(box.width(), box.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }
}
