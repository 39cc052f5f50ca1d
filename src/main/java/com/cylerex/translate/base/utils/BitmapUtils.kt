/*
 * Turns camera frames upright and back, with one Matrix for each direction.
 */
package com.cylerex.translate.base.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import com.cylerex.translate.camera.view.controls.Facing

object BitmapUtils {
    /**
     * Turns a frame upright: rotation quarter turns clockwise, then mirrored for the front camera.
     */
    fun rotateBitmap(bitmap: Bitmap, rotation: Int, facing: Facing): Bitmap =
        transform(bitmap, Matrix().apply {
            postRotate(rotation * 90f)
            // Post-concatenation rotates first and mirrors second, so the flip is horizontal in
            // the upright image; rotation 1 turns 90 degrees.
            if (facing == Facing.FRONT) postScale(-1f, 1f)
        })

    /**
     * The inverse of rotateBitmap: brings an upright bitmap back to the frame's orientation.
     */
    fun reRotateBitmap(bitmap: Bitmap, rotation: Int, facing: Facing): Bitmap =
        transform(bitmap, Matrix().apply {
            if (facing == Facing.FRONT) postScale(-1f, 1f)
            postRotate(-rotation * 90f)
        })

    /**
     * An identity matrix, such as rotation 0 with the back camera, returns the input bitmap itself
     * rather than a copy.
     */
    private fun transform(bitmap: Bitmap, matrix: Matrix): Bitmap =
        if (matrix.isIdentity) bitmap
        else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
