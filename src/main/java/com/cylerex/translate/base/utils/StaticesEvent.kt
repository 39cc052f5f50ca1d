/*
 * Routes analytics events to HiTranslateTrace, which sends them as local broadcasts under the
 * action and extra keys below.
 */
package com.cylerex.translate.base.utils

import android.app.ActivityManager
import com.cylerex.translate.base.BaseApp

const val ACTION_DATA_ANALYSIS = "ACTION_DATA_ANALYSIS"
const val EXTRA_EVENT_ID = "EXTRA_EVENT_ID"
const val EXTRA_EVENT_PARAMS = "EXTRA_EVENT_PARAMS"

@JvmOverloads
fun logEvent(eventName:String,key:String?=null,value:String?=null) {
    // Events are dropped while the monkey test tool is driving the UI.
    if (!ActivityManager.isUserAMonkey())
        BaseApp.traceEvent.logEvent(eventName,key,value)
}
