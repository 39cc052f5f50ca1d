/*
 * Sets up BaseApp with the application at process start, before any screen runs, then calls
 * initBackgourndKey.
 */
package com.cylerex.translate

import android.app.Application
import com.cylerex.translate.base.BaseApp

class TranslateApp : Application() {
    override fun onCreate() {
        super.onCreate()
        BaseApp.initialize(this)
        BaseApp.initBackgourndKey()
    }
}
