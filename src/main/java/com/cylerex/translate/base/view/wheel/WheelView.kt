/*
 * Tracks a pixel scrollOffset, with item i centred when the offset is i times itemHeight. Drags
 * change the offset directly, while flings and the final snap run on an OverScroller that
 * computeScroll steps each frame. Every change passes through moveTo, which clamps the offset and
 * rounds it to a position; when the position changes, it vibrates if enabled and calls the
 * listener.
 */
package com.cylerex.translate.base.view.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import kotlin.math.roundToInt

/**
 * A vertical wheel of items shown by their toString(). The selected item sits in the marked
 * centre band; a drag or fling moves the selection and reports each new position.
 */
class WheelView<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    var data: List<T>? = null
        private set
    var isVibratorEnable = false

    /**
     * Setting it moves the wheel without calling the listener.
     */
    var selectedItemPosition: Int
        get() = position
        set(value) {
            // Stopping the scroller first keeps a running fling or snap from overwriting the new
            // offset on its next frame.
            scroller.forceFinished(true)
            position = value
            scrollOffset = value * itemHeight
            invalidate()
        }

    private var position = 0
    private var scrollOffset = 0
    private var listener: ((WheelView<T>, T, Int) -> Unit)? = null
    /**
     * Each row is 40 dp, e.g. 80 px at density 2.
     */
    private val itemHeight = (40 * resources.displayMetrics.density).roundToInt()
    private val scroller = OverScroller(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 16 * resources.displayMetrics.scaledDensity
    }
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            scroller.forceFinished(true)
            // Stops a scrolling parent from taking the gesture once the finger is down.
            parent?.requestDisallowInterceptTouchEvent(true)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // dy is the distance since the last event, positive when the finger moves up, which
            // brings later items to the centre.
            moveTo(scrollOffset + dy.roundToInt())
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // Negated because a downward fling has positive vy and must lower the offset; the
            // fling stays within 0..maxOffset.
            scroller.fling(0, scrollOffset, 0, -vy.roundToInt(), 0, 0, 0, maxOffset())
            postInvalidateOnAnimation()
            return true
        }
    })

    fun setData(list: List<T>) {
        data = list
        selectedItemPosition = 0
    }

    fun setOnItemSelectedListener(listener: (wheel: WheelView<T>, item: T, position: Int) -> Unit) {
        this.listener = listener
    }

    /**
     * With 5 items and 80 px rows this is 320; null or empty data gives 0.
     */
    private fun maxOffset() = ((data?.size ?: 1) - 1).coerceAtLeast(0) * itemHeight

    private fun moveTo(offset: Int) {
        scrollOffset = offset.coerceIn(0, maxOffset())
        // Example: offset 130 with 80 px rows is 1.625, which rounds to position 2.
        val now = (scrollOffset.toFloat() / itemHeight).roundToInt()
        if (now != position) {
            position = now
            if (isVibratorEnable) {
                context.getSystemService(Vibrator::class.java)
                    ?.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
            }
            data?.let { listener?.invoke(this, it[now], now) }
        }
        invalidate()
    }

    // Eases the wheel onto the selected item once a drag or fling ends.
    private fun settle() {
        // Example: position 2 at offset 130 needs 30 px more, eased over 200 ms.
        val dy = position * itemHeight - scrollOffset
        if (dy != 0) {
            scroller.startScroll(0, scrollOffset, 0, dy, 200)
            postInvalidateOnAnimation()
        }
    }

    override fun computeScroll() {
        if (!scroller.computeScrollOffset()) return
        moveTo(scroller.currY)
        // A finished fling is followed by the snap; when the snap ends, settle finds dy 0 and
        // stops.
        if (scroller.isFinished) settle() else postInvalidateOnAnimation()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = gestures.onTouchEvent(event)
        // A drag leaves the scroller finished, so release snaps here; after a fling the scroller
        // keeps running and computeScroll snaps later.
        if (event.actionMasked == MotionEvent.ACTION_UP && scroller.isFinished) settle()
        return handled || super.onTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for five rows of height, two on each side of the centre band, unless the spec sets
        // the height.
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val items = data ?: return
        val centerY = height / 2f
        paint.color = Color.rgb(0xE3, 0xF2, 0xFD)
        canvas.drawRect(0f, centerY - itemHeight / 2f, width.toFloat(), centerY + itemHeight / 2f, paint)
        for ((i, item) in items.withIndex()) {
            val y = centerY + i * itemHeight - scrollOffset
            if (y < -itemHeight || y > height + itemHeight) continue
            paint.color = if (i == position) Color.BLACK else Color.GRAY
            canvas.drawText(item.toString(), width / 2f, y - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }

    companion object {
        private const val VISIBLE_ITEMS = 5
    }
}
