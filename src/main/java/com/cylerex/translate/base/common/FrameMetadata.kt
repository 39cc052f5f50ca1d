package com.cylerex.translate.base.common

/**
 * Size of a frame and its rotation in quarter turns (0..3, as FirebaseVisionImageMetadata's
 * ROTATION_ values).
 */
data class FrameMetadata(val width: Int, val height: Int, val rotation: Int)
