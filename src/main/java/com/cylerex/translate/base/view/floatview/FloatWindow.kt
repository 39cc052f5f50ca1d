/*
 * Shows a view as a draggable overlay window. Builder gathers the view, pixel sizes and positions,
 * movement settings and listeners, and build hands them to a Window that owns the WindowManager
 * params. A touch listener on the view drags the window and reports a tap as a click. For
 * MOVE_SLIDE it also animates the window to the nearer edge on release, and ViewStateListener
 * hears show, hide, movement and animation events.
 */
package com.cylerex.translate.base.view.floatview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import kotlin.math.abs

/**
 * A draggable bubble in an overlay window. Sizes and positions are fractions of the screen's width
 * (screen type 0) or height (1).
 */
object FloatWindow {
    /**
     * Only this move type slides the bubble to an edge on release; other values leave it where it
     * was dropped.
     */
    const val MOVE_SLIDE = 3

    /**
     * Keeping the application context means the window keeps no activity alive.
     */
    fun with(context: Context) = Builder(context.applicationContext)

    class Builder internal constructor(internal val context: Context) {
        internal lateinit var view: View
        internal var width = 0
        internal var height = 0
        internal var x = 0
        internal var y = 0
        internal var moveType = 0
        internal var leftMargin = 0
        internal var rightMargin = 0
        internal var duration = 0L
        internal var interpolator: TimeInterpolator? = null
        internal var viewStateListener: ViewStateListener? = null
        internal var permissionListener: PermissionListener? = null

        // Example: type 0 and ratio 0.2 on a 1080-pixel-wide screen give 216, truncated; any type
        // other than 0 uses the height. The pixels are fixed when the setter runs.
        private fun screen(screenType: Int, ratio: Float): Int {
            val metrics = context.resources.displayMetrics
            return ((if (screenType == 0) metrics.widthPixels else metrics.heightPixels) * ratio).toInt()
        }

        fun setView(view: View) = apply { this.view = view }
        fun setWidth(screenType: Int, ratio: Float) = apply { width = screen(screenType, ratio) }
        fun setHeight(screenType: Int, ratio: Float) = apply { height = screen(screenType, ratio) }
        fun setX(screenType: Int, ratio: Float) = apply { x = screen(screenType, ratio) }
        fun setY(screenType: Int, ratio: Float) = apply { y = screen(screenType, ratio) }

        // The margins are in pixels and are kept free at the left and right edges when sliding.
        fun setMoveType(moveType: Int, slideLeftMargin: Int, slideRightMargin: Int) = apply {
            this.moveType = moveType
            leftMargin = slideLeftMargin
            rightMargin = slideRightMargin
        }

        // If this is never set, the slide has duration 0 and jumps straight to the edge.
        fun setMoveStyle(duration: Long, interpolator: TimeInterpolator) = apply {
            this.duration = duration
            this.interpolator = interpolator
        }

        fun setViewStateListener(listener: ViewStateListener) = apply { viewStateListener = listener }
        fun setPermissionListener(listener: PermissionListener) = apply { permissionListener = listener }

        // The bubble is an overlay window, so it shows over the desktop as well as over the app.
        fun setDesktopShow(show: Boolean) = this

        // setView must have been called first, because Window reads the lateinit view in its
        // constructor.
        fun build(): IFloatWindow = Window(this)
    }

    private class Window(private val b: Builder) : IFloatWindow {
        private val windowManager = b.context.getSystemService(WindowManager::class.java)
        /**
         * An overlay window needs the draw-over-apps permission, which show checks; because it is
         * not focusable, key input goes to the window beneath.
         */
        private val params = WindowManager.LayoutParams(
            b.width, b.height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply {
            // TOP and START make x and y offsets from the top-left corner, which the drag and
            // slide arithmetic assumes.
            gravity = Gravity.TOP or Gravity.START
            x = b.x
            y = b.y
        }
        private var shown = false
        private var clickListener: View.OnClickListener? = null

        init {
            b.view.setOnTouchListener(DragListener())
        }

        override fun show() {
            if (!shown) {
                // Without the permission nothing is added and shown stays false, so a later call
                // can try again.
                if (!Settings.canDrawOverlays(b.context)) {
                    b.permissionListener?.onFail()
                    return
                }
                windowManager.addView(b.view, params)
                shown = true
                b.permissionListener?.onSuccess()
            }
            // onShow fires on every successful call, including when the window was already shown.
            b.viewStateListener?.onShow()
        }

        override fun hide() {
            // Removing a view that is not attached would throw, so hide does nothing until the
            // window is shown.
            if (!shown) return
            windowManager.removeView(b.view)
            shown = false
            b.viewStateListener?.onHide()
        }

        override fun setOnclickListener(listener: View.OnClickListener) {
            clickListener = listener
        }

        private fun moveTo(x: Int, y: Int) {
            params.x = x
            params.y = y
            // While hidden only params change; the next addView uses them.
            if (shown) windowManager.updateViewLayout(b.view, params)
            b.viewStateListener?.onPositionUpdate(x, y)
        }

        // Slides the bubble to the nearer side of the screen, inside the margins.
        private fun slide() {
            val screenWidth = b.context.resources.displayMetrics.widthPixels
            // Compares the bubble's centre with the screen's. On a 1080-wide screen, a 200-wide
            // bubble at x 300 (centre 400) goes to leftMargin, and at x 500 (centre 600) it goes
            // to 880 minus rightMargin.
            val target = if (params.x + params.width / 2 < screenWidth / 2) b.leftMargin
            else screenWidth - params.width - b.rightMargin
            ValueAnimator.ofInt(params.x, target).apply {
                duration = b.duration
                interpolator = b.interpolator
                addUpdateListener { moveTo(it.animatedValue as Int, params.y) }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        b.viewStateListener?.onMoveAnimEnd()
                    }
                })
                b.viewStateListener?.onMoveAnimStart()
                start()
            }
        }

        private inner class DragListener : View.OnTouchListener {
            private val touchSlop = ViewConfiguration.get(b.context).scaledTouchSlop
            private var downX = 0f
            private var downY = 0f
            private var startX = 0
            private var startY = 0
            private var dragged = false

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Raw screen coordinates stay stable while the window itself moves under
                        // the finger.
                        downX = event.rawX
                        downY = event.rawY
                        startX = params.x
                        startY = params.y
                        dragged = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - downX
                        val dy = event.rawY - downY
                        // Once past the slop, dragged stays set for the rest of the gesture, and
                        // the window then follows the full offset from the down point.
                        if (abs(dx) > touchSlop || abs(dy) > touchSlop) dragged = true
                        if (dragged) moveTo(startX + dx.toInt(), startY + dy.toInt())
                    }
                    MotionEvent.ACTION_UP -> {
                        // This listener consumes every event, so the view's own click handling
                        // never runs and a tap is reported here instead.
                        if (!dragged) clickListener?.onClick(v)
                        else if (b.moveType == MOVE_SLIDE) slide()
                    }
                }
                return true
            }
        }
    }
}
