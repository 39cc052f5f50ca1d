/*
 * Holds one recognized text block with its bounding rectangle and corner points. Equality and
 * hashing are overridden so that two blocks whose corner arrays hold equal points match.
 */
package com.cylerex.translate.ocr.result

import android.graphics.Point
import android.graphics.Rect

data class Block(val text: String, val rect: Rect, val points: Array<Point>) {

    // Compares the corner points by content rather than by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Block

        if (text != other.text) return false
        if (rect != other.rect) return false
        if (!points.contentEquals(other.points)) return false

        return true
    }

    /**
     * Mixes the three fields with the multiplier 31, hashing the points by content to stay
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + rect.hashCode()
        result = 31 * result + points.contentHashCode()
        return result
    }
}
