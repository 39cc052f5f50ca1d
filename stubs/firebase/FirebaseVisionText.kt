// Stand-in for Firebase ML Vision's text recognizer (not served). The recognition is real: the
// bitmap goes to Debian's tesseract (`tesseract img stdout tsv`), and each text block it finds
// (level 2, with its words at level 5) becomes a TextBlock with its box. A missing or failing
// tesseract fails the Task with a FirebaseMLException.
package com.google.firebase.ml.vision.text

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.common.FirebaseMLException
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Firebase's FirebaseVisionText also gives the whole recognized text; this one has only the
 * blocks.
 */
class FirebaseVisionText(val textBlocks: List<TextBlock>) {
    /**
     * Firebase's TextBlock also has its lines and recognized languages; here a block has only text
     * and box, and its corner points are always the box corners.
     */
    class TextBlock(val text: String, val boundingBox: Rect?, val cornerPoints: Array<Point>?)
}

class FirebaseVisionTextRecognizer {
    private val executor = Executors.newSingleThreadExecutor()

    fun processImage(image: FirebaseVisionImage): Task<FirebaseVisionText> =
        Tasks.call(executor) { recognize(image.bitmap) }

    private class Block(val box: Rect) {
        val text = StringBuilder()
        var line = ""
    }

    private fun recognize(bitmap: Bitmap): FirebaseVisionText {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = try {
                ProcessBuilder("tesseract", png.path, "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            } catch (e: IOException) {
                throw FirebaseMLException("tesseract is not available", e)
            }
            val rows = process.inputStream.bufferedReader().readLines()
            if (process.waitFor() != 0) throw FirebaseMLException("tesseract failed: exit ${process.exitValue()}")
            // columns: level page block par line word left top width height conf text
            val blocks = LinkedHashMap<String, Block>()
            for (row in rows.drop(1)) {
                val c = row.split('\t')
                if (c.size < 12) continue
                val left = c[6].toInt()
                val top = c[7].toInt()
                if (c[0] == "2") {
                    blocks[c[2]] = Block(Rect(left, top, left + c[8].toInt(), top + c[9].toInt()))
                } else if (c[0] == "5" && c[11].isNotBlank()) {
                    val block = blocks[c[2]] ?: continue
                    val line = c[3] + "/" + c[4]
                    if (block.text.isNotEmpty()) block.text.append(if (line == block.line) ' ' else '\n')
                    block.text.append(c[11].trim())
                    block.line = line
                }
            }
            return FirebaseVisionText(blocks.values.filter { it.text.isNotEmpty() }.map {
                val r = it.box
                FirebaseVisionText.TextBlock(it.text.toString(), r, arrayOf(
                    Point(r.left, r.top), Point(r.right, r.top), Point(r.right, r.bottom), Point(r.left, r.bottom)
                ))
            })
        } finally {
            png.delete()
        }
    }
}
