/*
 * Helpers for saving a language choice and for testing whether a network is connected.
 */
package com.cylerex.translate.base.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Stores one language of the pair in the "prefer_camera" prefs that CameraFragment.readLanguage reads.
 */
fun saveLanguage(context: Context, key: String, value: String) {
    // apply updates the in-memory prefs at once and writes to disk in the background.
    context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE).edit().putString(key, value).apply()
}

@Suppress("DEPRECATION")
fun isNetworkConnected(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network gives null, which counts as disconnected.
    return manager.activeNetworkInfo?.isConnected == true
}
