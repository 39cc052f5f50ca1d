/*
 * Holds app-wide state for screenshot-triggered translation: the application context, the server
 * key and one float window built on demand. initialize must run before any event is logged,
 * because HiTranslateTrace reads appContext to send its broadcast. On the main thread initialize
 * also registers a screenshot listener. Each screenshot builds the float window once, rebinds its
 * tap to translate that screenshot, and shows it. The view-state listener feeds a debounced
 * subject, so the window hides itself after five quiet seconds.
 */
package com.cylerex.translate.base

import android.content.Context
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.BounceInterpolator
import com.flurry.android.FlurryConfig
import com.photo.translation.R
import com.cylerex.TranslationController
import com.cylerex.translate.base.screenshot.ScreenShotListenManager
import com.cylerex.translate.base.trace.HiTranslateTrace
import com.cylerex.translate.base.utils.PT_screen_shot_click
import com.cylerex.translate.base.utils.logEvent
import com.cylerex.translate.base.view.floatview.FloatWindow
import com.cylerex.translate.base.view.floatview.IFloatWindow
import com.cylerex.translate.base.view.floatview.PermissionListener
import com.cylerex.translate.base.view.floatview.ViewStateListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

object BaseApp {
    private const val DEFAULT_KEY = "<SERVER_KEY>"
    /**
     * Stays null until initBackgourndKey runs, and initialize does not call it.
     */
    var serverKey :String? = null
    /**
     * Null until the first screenshot, then reused for every later one.
     */
    var floatWindow : IFloatWindow?= null
    val mPermissionListener = object : PermissionListener {
        override fun onSuccess() {
            Log.d("debuglog","on success")
        }

        override fun onFail() {
            Log.d("debuglog","on fail")
        }
    }
    val mViewStateListener = object : ViewStateListener {
        // Each event pushed here restarts the debounce timer, so hide fires only after five
        // seconds with no show, move end or position update. For example, show at 0 s and drag
        // updates until 3 s mean the window hides at about 8 s.
        val subject = PublishSubject.create<Boolean>()
        init {
            // Hide the float window once it has been idle for 5 seconds
            subject.debounce(5,TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe {
                Log.d("debuglog", "on hide")
                 floatWindow?.hide()
            }
        }
        override fun onBackToDesktop() {
            Log.d("debuglog", "onBackToDesktop")
        }

        override fun onMoveAnimStart() {
            Log.d("debuglog", "onMoveAnimStart")
        }

        override fun onMoveAnimEnd() {
            Log.d("debuglog","onMoveAnimEnd")
            subject.onNext(true)
        }

        override fun onPositionUpdate(x: Int, y: Int) {
            subject.onNext(true)

        }

        override fun onDismiss() {
            Log.d("debuglog", "onDismiss")
        }

        override fun onShow() {
            Log.d("debuglog", "onShow")
            subject.onNext(true)
        }

        // Hiding pushes nothing into the subject, so it starts no new timer.
        override fun onHide() {
            Log.d("debuglog", "onHide")

        }

    }
    val traceEvent get() = HiTranslateTrace
    /**
     * Reading this before initialize throws UninitializedPropertyAccessException.
     */
    lateinit var appContext:Context
    fun initialize(context: Context) {
        appContext = context
        // Off the main thread only the context is stored, and no screenshot listener or float
        // window is set up.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initFloatingView(context)
            Log.i("Photo_application", "init_version:1.0.5-alpha02")
        }
    }

    fun initBackgourndKey(){
        // Any exception from the remote config lookup falls back to DEFAULT_KEY, so serverKey is
        // non-null once this returns.
        serverKey = try {
            FlurryConfig.getInstance().getString("trans_server_key", DEFAULT_KEY)
        } catch (e : Exception){
            DEFAULT_KEY
        }
    }
    private fun initFloatingView(context: Context) {
        val screenShotManager = ScreenShotListenManager.getInstance(context)
        screenShotManager.setListener {
                imgPath: String, imageId : Long ->
            if(floatWindow == null)
            {
                // Only the first screenshot builds the window, and later ones reuse it with its
                // listeners already attached.
                val dragView = LayoutInflater.from(
                    context
                ).inflate(R.layout.layout_tap_overlay_view, null, false)
                floatWindow = FloatWindow.with(context)
                    .setView(dragView)
                    .setWidth(0, 0.2f)
                    .setHeight(0, 0.2f)
                    .setX(0, 0.8f)
                    .setY(1, 0.3f)
                    .setMoveType(FloatWindow.MOVE_SLIDE,10,10)
                    .setMoveStyle(500, BounceInterpolator())
                    .setViewStateListener(mViewStateListener)
                    .setPermissionListener(mPermissionListener)
                    .setDesktopShow(true)
                    .build()
            }
            // Rebound on every screenshot so a tap opens the newest image path and id, not the one
            // from when the window was built.
            floatWindow?.setOnclickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    TranslationController.startTranslateFromUri(context,imgPath,imageId)
                    floatWindow?.hide()
                    logEvent(PT_screen_shot_click)
                }
            })
            Log.d("debuglog", "show")
            floatWindow?.show()

        }
    }
}
