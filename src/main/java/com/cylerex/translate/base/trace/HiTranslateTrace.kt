package com.cylerex.translate.base.trace

import android.content.Intent
import android.util.Log
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.translate.base.BaseApp
import com.cylerex.translate.base.utils.ACTION_DATA_ANALYSIS
import com.cylerex.translate.base.utils.EXTRA_EVENT_ID
import com.cylerex.translate.base.utils.EXTRA_EVENT_PARAMS

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
object HiTranslateTrace {

    /**
     * Each call gets its own map, because the broadcast is queued and carries the map by
     * reference. The params hold at most this event's single pair.
     */
    fun logEvent(eventName:String,key:String?,value:String?) {
        Log.d("hitranslation_event","event:$eventName key:$key value:$value")
        val dataMap = HashMap<String, String>()
        // Reads BaseApp.appContext, which requires BaseApp.initialize() to have run.
        LocalBroadcastManager.getInstance(BaseApp.appContext).sendBroadcast(
            Intent(ACTION_DATA_ANALYSIS).also {
            it.putExtra(EXTRA_EVENT_ID,eventName)
            // The params extra is added only when both key and value are non-null. Otherwise only
            // the event id is sent.
            if (key != null && value != null) {
                dataMap[key] = value
                it.putExtra(EXTRA_EVENT_PARAMS,dataMap)
            }
        })
    }
}
