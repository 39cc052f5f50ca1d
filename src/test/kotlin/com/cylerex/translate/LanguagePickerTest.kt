/*
 * Drives the language picker end to end under Robolectric. A tap on the language bar or on one of
 * its labels opens a bottom sheet, which openPicker returns. drag then turns its source or target
 * wheel by whole items, and a tap on the submit view applies the pair. The checks read the labels,
 * the pair stored in the prefer_camera preferences, the recorded event lines, and a second
 * launched activity, which must restore the stored pair. Other tests cover a pair change
 * re-translating a shown gallery result, where auto sits on the source wheel, and when the swap
 * view is enabled.
 */
package com.cylerex.translate

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cylerex.translate.activity.CameraFragment
import com.cylerex.translate.base.utils.CustomLocale
import com.cylerex.translate.base.utils.saveLanguage
import com.cylerex.translate.base.view.wheel.WheelView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.photo.translation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LanguagePickerTest {
    /**
     * The same preferences file the app writes the chosen pair to, read directly so the assertions
     * see what a later launch would load.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)

    /**
     * Clicks, then idles so the click's work runs and the sheet is shown, then takes the most
     * recent dialog; the cast throws if that dialog is not a bottom sheet.
     */
    private fun openPicker(bar: View): BottomSheetDialog {
        bar.performClick()
        Host.idle()
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    /** A finger dragging the wheel up by the given number of items, slowly enough not to fling. */
    private fun drag(wheel: View, items: Int) {
        // One item is taken as 40 dp of travel: at density 1 a drag of 3 items is 12 moves of 10
        // px, 120 px up in all.
        val step = 40 * wheel.resources.displayMetrics.density
        val x = wheel.width / 2f
        var t = SystemClock.uptimeMillis()
        var y = wheel.height / 2f
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Four moves per item, each 50 ms after the one before, keep the speed at a steady 10 dp
        // per 50 ms.
        repeat(items * 4) {
            y -= step / 4
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50L * (it + 1), MotionEvent.ACTION_MOVE, x, y, 0))
        }
        // The last move was at t + 200 ms per item, so the up comes 500 ms later at the same
        // point, with no movement just before release.
        t += 50L * items * 4 + 500
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
        Host.idle(500)
    }

    @Test
    fun pickedPairIsShownSavedLoggedAndReadOnTheNextStart() {
        // Recording starts before the launch, so the exact list checked later means the launch,
        // both drags and the submit log only those two lines.
        val events = Host.recordEvents()
        val activity = Host.launch().get()
        val sheet = openPicker(activity.findViewById(R.id.language_selector))
        drag(sheet.findViewById<WheelView<CustomLocale>>(R.id.np_source_picker)!!, 3) // auto, ca, da, nl
        drag(sheet.findViewById<WheelView<CustomLocale>>(R.id.np_target_picker)!!, 2) // en, hi, de
        sheet.findViewById<View>(R.id.submit_language)!!.performClick()
        Host.idle()
        // Submitting also dismisses the sheet.
        assertFalse(sheet.isShowing)
        assertEquals("Dutch", activity.findViewById<TextView>(R.id.tv_source_language).text)
        assertEquals("German", activity.findViewById<TextView>(R.id.tv_target_language).text)
        // Tags are stored while the labels show names: nl and de stand behind Dutch and German.
        assertEquals("nl" to "de", prefs.getString("key_source_lang", null) to prefs.getString("key_target_lang", null))
        assertEquals(listOf("PT_lan_click type=1", "PT_lan_click_success source_target_language=nl&de"), events)

        // A fresh activity has only the stored preferences to go on, so these labels prove the
        // pair is read back at start.
        val next = Host.launch().get()
        assertEquals("Dutch", next.findViewById<TextView>(R.id.tv_source_language).text)
        assertEquals("German", next.findViewById<TextView>(R.id.tv_target_language).text)

        // Opened and submitted before either broadcast is delivered: each event keeps its own params.
        next.findViewById<View>(R.id.language_selector).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.submit_language)!!.performClick()
        Host.idle()
        // events keeps every line since recording began, so only the last two belong to this
        // second, unchanged submit, which must still log nl and de.
        assertEquals(listOf("PT_lan_click type=1", "PT_lan_click_success source_target_language=nl&de"), events.takeLast(2))
    }

    /**
     * Changes the target after a gallery translation: the fragment must start translating again at
     * once and end with a different overlay.
     */
    @Test
    fun aNewPairRetranslatesTheShownResult() {
        val image = Host.textImage("picker.png", "HELLO WORLD" to 100)
        val activity = Host.launch(image).get()
        val fragment = Host.fragment(activity)
        Host.awaitResult(fragment)
        val overlay = activity.findViewById<ImageView>(R.id.overlay)
        // Kept to compare with the overlay drawn for the new pair.
        val before = (overlay.drawable as BitmapDrawable).bitmap
        val sheet = openPicker(activity.findViewById(R.id.tv_target_language))
        drag(sheet.findViewById<WheelView<CustomLocale>>(R.id.np_target_picker)!!, 2)
        sheet.findViewById<View>(R.id.submit_language)!!.performClick()
        // Read with no idling after the submit click, so the state must already have changed
        // inside the click.
        assertEquals(CameraFragment.STATE_TRANSLATING_GALLERY, fragment.currentStatus)
        Host.awaitResult(fragment)
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)
        assertFalse(before.sameAs((overlay.drawable as BitmapDrawable).bitmap))
    }

    @Test
    fun autoComesFirstAndAnUnlistedSourceSelectsIt() {
        // Stored before the launch so the screen starts with a source tag the wheel does not list;
        // the wheel must then rest on position 0, which holds auto.
        saveLanguage(RuntimeEnvironment.getApplication(), "key_source_lang", "xx")
        val activity = Host.launch().get()
        val sheet = openPicker(activity.findViewById(R.id.tv_source_language))
        val source = sheet.findViewById<WheelView<CustomLocale>>(R.id.np_source_picker)!!
        assertEquals(0, source.selectedItemPosition)
        assertEquals("auto", source.data!![0].languageTag)
    }

    /**
     * Each pair is set straight on the fragment's LiveData and the swap view is read right away,
     * so its enabled state must follow the values without idling: auto to fr and en to zh leave it
     * disabled, en to fr enables it.
     */
    @Test
    fun swapIsEnabledOnlyForAListedSourceAndATargetThatIsASource() {
        val activity = Host.launch().get()
        val fragment = Host.fragment(activity)
        val swap = activity.findViewById<View>(R.id.iv_exchange)
        fun pair(source: String, target: String): Boolean {
            fragment.sourceLiveData.value = source
            fragment.targetLiveData.value = target
            return swap.isEnabled
        }
        assertFalse(pair("auto", "fr"))
        assertFalse(pair("en", "zh"))
        assertTrue(pair("en", "fr"))
        // Swapping exchanges the two values and stores the new source tag.
        swap.performClick()
        assertEquals("fr" to "en", fragment.sourceLiveData.value to fragment.targetLiveData.value)
        assertEquals("fr", prefs.getString("key_source_lang", null))
    }
}
