/*
 * Picks the Translator and Render implementations; every call constructs a new instance with the
 * given context.
 */
package com.cylerex.translate.factory

import android.content.Context
import com.cylerex.translate.ocr.MyTranslator
import com.cylerex.translate.ocr.Translator
import com.cylerex.translate.render.Render
import com.cylerex.translate.render.TranslatorRender

object TranslatorFactory {
    fun getTranslator(context: Context): Translator = MyTranslator(context)

    fun getRender(context: Context): Render = TranslatorRender(context)
}
