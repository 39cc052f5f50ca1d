/*
 * Turns a bitmap into a translated overlay bitmap, delivered as a LiveData that holds one Result.
 * translate hands the bitmap and frame metadata to the shared Translator, then on the IO
 * dispatcher runs OCR, sends the block texts to HiTranslator and passes the translated texts, with
 * the same Translator, to the Render. changeLanguage reuses the Translator's stored OCR history to
 * translate again without a new OCR pass. Null or empty responses become NoContentException, and
 * errors inside the try are emitted as Result.failure rather than thrown.
 */
package com.cylerex.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.photo.translation.R
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.factory.TranslatorFactory
import com.cylerex.translate.network.HiTranslator
import com.cylerex.translate.ocr.exception.NoContentException
import com.cylerex.translate.render.Render
import kotlinx.coroutines.Dispatchers

class ImageTranslate(private val context: Context){
    /**
     * Both methods share this instance, so setup and history live here, and renderOverlay receives
     * it alongside the translated texts.
     */
    private val mTranslator: Translator = TranslatorFactory.getTranslator(context)
    private val mRender: Render = TranslatorFactory.getRender(context)

    fun translate(
        bitmap: Bitmap, metadata: FrameMetadata?, sourceLanguage: String, targetLanguage: String
    ): LiveData<Result<Bitmap>> {
        // Runs on the caller's thread before the liveData block. An image without metadata
        // (gallery, share, screenshot) is taken upright at its decoded size.
        mTranslator.setup(bitmap, metadata ?: FrameMetadata(bitmap.width, bitmap.height, 0))

        return liveData(Dispatchers.IO) {
            try {
                val ocrResult = mTranslator.doOcr(targetLanguage)
                val texts = mutableListOf<String>()
                // Texts are collected in block order, so the request order follows
                // ocrResult.blocks.
                ocrResult.blocks.forEach { texts.add(it.text) }
                val result =
                    HiTranslator.getInstance().postTranslate(sourceLanguage, targetLanguage, texts) ?: throw NoContentException(context.getString(R.string.translate_fail))
                // A null response and a missing result or texts list all end in the same
                // translate_fail error.
                val res = result.result?.texts?: throw NoContentException(context.getString(R.string.translate_fail))

                // An empty translation list gets its own no_trans_for_ocr message.
                if (res.isEmpty()){
                    throw NoContentException(context.getString(R.string.no_trans_for_ocr))
                }

                val bmp = (mRender.renderOverlay(mTranslator,res))?: throw NoContentException(context.getString(R.string.generate_bitmap_fail))
                emit(Result.success(bmp))
            } catch (e: Exception) {
                // OCR, network and render failures are caught here, so the observer gets a failure
                // value instead of a crash.
                Log.d("cjslog", "e:", e)
                emit(Result.failure(e))
            }
        }
    }

    fun changeLanguage(
        sourceLanguage: String, targetLanguage: String
    ): LiveData<Result<Bitmap>> {
        return liveData(Dispatchers.IO) {
            // This call sits outside the try, so only failures after it become Result.failure.
            val ocrResult = mTranslator.getHistory()
            if (ocrResult == null) {
                // Returning without emit leaves the LiveData with no value, so observers are never
                // called.
                return@liveData
            }
            try {
                val texts = mutableListOf<String>()
                ocrResult.blocks.forEach { texts.add(it.text) }
                val result =
                    HiTranslator.getInstance().postTranslate(sourceLanguage, targetLanguage, texts) ?: throw NoContentException(context.getString(R.string.translate_fail))
                val res = result.result?.texts?: throw NoContentException(context.getString(R.string.translate_fail))

                if (res.isEmpty()){
                    throw NoContentException(context.getString(R.string.no_trans_for_ocr))
                }

                val bmp = (mRender.renderOverlay(mTranslator,res)?: throw NoContentException(context.getString(R.string.generate_bitmap_fail)))
                emit(Result.success(bmp))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Result.failure(e))
            }
        }
    }

    companion object {
        const val TAG = "ocr_translate"
    }
}
