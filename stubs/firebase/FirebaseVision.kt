// Stand-in for Firebase ML Vision's entry point (not served): only the on-device text recognizer,
// which hands the recognition to Debian's tesseract.
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer

class FirebaseVision private constructor() {
    val onDeviceTextRecognizer = FirebaseVisionTextRecognizer()

    companion object {
        private val instance = FirebaseVision()

        // Unlike Firebase's, needs no initialized FirebaseApp.
        @JvmStatic
        fun getInstance() = instance
    }
}
