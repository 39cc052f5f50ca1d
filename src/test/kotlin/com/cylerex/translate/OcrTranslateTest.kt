/*
 * Runs ImageTranslate directly, with no screen, on generated pictures against the local
 * translation server. translate gives a LiveData holding a Result whose value is an overlay bitmap
 * the size of the picture, opaque only over recognized text. changeLanguage re-translates what the
 * same instance last recognized, and a picture without text yields a NoContentException.
 */
package com.cylerex.translate

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.cylerex.translate.ocr.ImageTranslate
import com.cylerex.translate.ocr.exception.NoContentException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OcrTranslateTest {
    /**
     * Decoded once per test, since JUnit makes a new instance for each.
     */
    private val picture = BitmapFactory.decodeFile(
        Host.textImage("two-lines.png", "HELLO WORLD" to 100, "GOOD MORNING" to 320).path
    )

    /**
     * T is taken as non-null: a LiveData that emits null keeps the wait going, and the observer is
     * never removed.
     */
    private fun <T> await(data: androidx.lifecycle.LiveData<T>): T {
        var value: T? = null
        data.observeForever { value = it }
        Host.idleUntil("the translation") { value != null }
        return value!!
    }

    private fun opaque(bitmap: Bitmap, x: Int, y: Int) = Color.alpha(bitmap.getPixel(x, y)) == 255

    @Test
    fun twoPrintedLinesAreTranslatedOverTheirOwnAreas() {
        Host.startServer()
        val overlay = await(ImageTranslate(RuntimeEnvironment.getApplication()).translate(picture, null, "auto", "fr")).getOrThrow()
        assertEquals(picture.width, overlay.width)
        assertEquals(picture.height, overlay.height)
        // the blocks cover the printed words (y 64..101 and 284..321), the rest stays transparent
        assertTrue(opaque(overlay, 60, 80) && opaque(overlay, 60, 300))
        assertFalse(opaque(overlay, 320, 200) || opaque(overlay, 600, 20) || opaque(overlay, 320, 380))
        // Counts the columns from 44 to 300 holding at least one pure black pixel in rows 64 to
        // 100; more than 20 such columns means text was drawn inside the first block.
        val inked = (44..300).count { x -> (64..100).any { y -> overlay.getPixel(x, y) == Color.BLACK } }
        assertTrue("translated text drawn in the first block", inked > 20)
    }

    @Test
    fun changeLanguageRetranslatesTheStoredOcrWithTheNewPair() {
        Host.startServer()
        val translate = ImageTranslate(RuntimeEnvironment.getApplication())
        val french = await(translate.translate(picture, null, "auto", "fr")).getOrThrow()
        // changeLanguage runs on the instance that already translated picture, and must give
        // exactly the overlay a fresh instance draws for en to de.
        val german = await(translate.changeLanguage("en", "de")).getOrThrow()
        val germanDirect = await(ImageTranslate(RuntimeEnvironment.getApplication()).translate(picture, null, "en", "de")).getOrThrow()
        assertFalse(french.sameAs(german))
        assertTrue(german.sameAs(germanDirect))
    }

    @Test
    fun aPictureWithoutTextFailsWithNoTranslation() {
        Host.startServer()
        val blank = BitmapFactory.decodeFile(Host.textImage("blank.png").path)
        val failure = await(ImageTranslate(RuntimeEnvironment.getApplication()).translate(blank, null, "auto", "fr")).exceptionOrNull()
        assertTrue(failure is NoContentException)
        assertEquals("No translation for the recognized text", failure!!.message)
    }
}
