/*
 * Camera operations used by the capture screen, with results arriving later through Status: a
 * picture's bytes with its frame size and rotation, a failed capture, a camera that failed to
 * start, or a torch change.
 */
package com.cylerex.translate.datasource

import android.content.Context
import androidx.fragment.app.Fragment
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.camera.view.CameraView

interface ICameraSource {
    /**
     * Binds the camera to the fragment's view lifecycle.
     */
    fun initialize(context: Context, cameraView: CameraView, fragment: Fragment)

    fun takePicture()

    fun torch(on: Boolean)

    fun setStatusCallback(status: Status)

    interface Status {
        fun onPicturetaked(data: ByteArray, metadata: FrameMetadata)

        fun onPicturetakeFail(exception: Exception)

        fun cameraInitializeFail(exception: Exception)

        /**
         * 0: the torch is on, 1: the torch is off.
         */
        fun onStatusChange(state: Int)
    }
}
