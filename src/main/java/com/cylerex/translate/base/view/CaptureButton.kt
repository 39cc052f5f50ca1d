/*
 * A custom view that paints itself from state. Setting state redraws it as a white disc with one
 * label or a red square with another, and startAnim and revertAnim start and stop a looping fade.
 */
package com.cylerex.translate.base.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.photo.translation.R

/**
 * The capture button: a white disc with a word in the camera state, a red square in the result
 * state (leave the result), pulsing while a translation runs.
 */
class CaptureButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * The state codes are instance values, so callers compare against a button's cameraState or
     * resultState.
     */
    val cameraState = 0
    val resultState = 1
    var state = cameraState
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 13 * resources.displayMetrics.scaledDensity
    }
    /**
     * Fades between full and 30% opacity, 500 ms each way, until cancelled.
     */
    private val pulse = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.3f).apply {
        duration = 500
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
    }

    init {
        isClickable = true
    }

    fun startAnim() = pulse.start()

    fun revertAnim() {
        pulse.cancel()
        // cancel leaves alpha wherever the fade stopped, so it is set back to opaque.
        alpha = 1f
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = minOf(cx, cy)
        val word: String
        if (state == resultState) {
            paint.color = Color.rgb(0xE5, 0x39, 0x35)
            canvas.drawRect(cx - r * 0.8f, cy - r * 0.8f, cx + r * 0.8f, cy + r * 0.8f, paint)
            paint.color = Color.WHITE
            word = context.getString(R.string.close)
        } else {
            paint.color = Color.WHITE
            canvas.drawCircle(cx, cy, r, paint)
            paint.color = Color.BLACK
            word = context.getString(R.string.translate)
        }
        // Subtracting half of ascent plus descent centres the text on cy; with ascent -12 and
        // descent 3 the baseline sits 4.5 px below cy.
        canvas.drawText(word, cx, cy - (paint.ascent() + paint.descent()) / 2, paint)
    }
}
