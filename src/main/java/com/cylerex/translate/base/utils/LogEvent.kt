package com.cylerex.translate.base.utils

import android.util.Log
import com.google.firebase.ml.common.FirebaseMLException
import java.io.IOException

/**
 * Maps 100 to type "1", 400 to "5" and 401 to "3". Any other state logs nothing.
 */
fun pickerClickedEvent(state: Int) {
    when (state) {
        100 -> logEvent(PT_lan_click, type, type_initialize)
        400 -> logEvent(PT_lan_click, type, type_camera_end)
        401 -> logEvent(PT_lan_click, type, type_gallery_end)
    }
}

fun changeLanguageEvent(source : String,target : String) {
    // Joined with "&", so "en" and "fr" are logged as "en&fr".
    logEvent(PT_lan_click_success,source_target_language,"$source&$target")
}

fun startTranslateEvent(state: Int)
{
    when(state)
    {
    }
}

fun translationSuccessEvent(state: Int) {
    Log.d("debuglog","translat sucess event"+state)
    when (state) {
    }
}

fun translationFailEvent(state : Int,throwable : Throwable?) {
    when(state)
    {
        // Checked in order: FirebaseMLException gives timeout, IOException gives network_problem,
        // and anything else, null included, gives translation_fail. 402 is camera and 403 is
        // gallery. Other states log nothing.
        402 -> {
            if (throwable is FirebaseMLException) logEvent(PT__camera_click_fail, errorcode, TIMEOUT)
            else if (throwable is IOException) logEvent(PT__camera_click_fail, errorcode, NETWORK_PROBLEM)
            else logEvent(PT__camera_click_fail, errorcode, TRANSLATION_FAIL)
        }
        403 -> {
            if (throwable is FirebaseMLException) logEvent(PT__gallery_click_fail, errorcode, TIMEOUT)
            else if (throwable is IOException) logEvent(PT__gallery_click_fail, errorcode, NETWORK_PROBLEM)
            else logEvent(PT__gallery_click_fail, errorcode, TRANSLATION_FAIL)
        }
    }
}
