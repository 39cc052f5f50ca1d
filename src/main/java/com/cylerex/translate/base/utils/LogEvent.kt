package com.cylerex.translate.base.utils

import android.util.Log
import com.cylerex.translate.activity.CameraFragment
import com.google.firebase.ml.common.FirebaseMLException
import java.io.IOException

/**
 * Maps the camera state to type "1", a camera result to "5" and a gallery result to "3". Any
 * other state logs nothing.
 */
fun pickerClickedEvent(state: Int) {
    when (state) {
        CameraFragment.STATE_CAMERA -> logEvent(PT_lan_click, type, type_initialize)
        CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS -> logEvent(PT_lan_click, type, type_camera_end)
        CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS -> logEvent(PT_lan_click, type, type_gallery_end)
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
        // and anything else, null included, gives translation_fail. Other states log nothing.
        CameraFragment.STATE_RESULT_FROM_CAMERA_FAIL -> {
            if (throwable is FirebaseMLException) logEvent(PT__camera_click_fail, errorcode, TIMEOUT)
            else if (throwable is IOException) logEvent(PT__camera_click_fail, errorcode, NETWORK_PROBLEM)
            else logEvent(PT__camera_click_fail, errorcode, TRANSLATION_FAIL)
        }
        CameraFragment.STATE_RESULT_FROM_GALLERY_FAIL -> {
            if (throwable is FirebaseMLException) logEvent(PT__gallery_click_fail, errorcode, TIMEOUT)
            else if (throwable is IOException) logEvent(PT__gallery_click_fail, errorcode, NETWORK_PROBLEM)
            else logEvent(PT__gallery_click_fail, errorcode, TRANSLATION_FAIL)
        }
    }
}
