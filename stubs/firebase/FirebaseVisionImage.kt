// Stand-in for Firebase ML Vision's image types (not served): a bitmap to recognize, and the
// metadata builder MyTranslator reads the rotation back from.
package com.google.firebase.ml.vision.common

import android.graphics.Bitmap

class FirebaseVisionImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap) = FirebaseVisionImage(bitmap)
    }
}

class FirebaseVisionImageMetadata private constructor(
    val format: Int, val width: Int, val height: Int, val rotation: Int
) {
    class Builder {
        private var format = 0
        private var width = 0
        private var height = 0
        private var rotation = 0

        fun setFormat(format: Int) = apply { this.format = format }
        fun setWidth(width: Int) = apply { this.width = width }
        fun setHeight(height: Int) = apply { this.height = height }
        fun setRotation(rotation: Int) = apply { this.rotation = rotation }
        fun build() = FirebaseVisionImageMetadata(format, width, height, rotation)
    }
}
