/*
 * Adapts the library's CameraView to ICameraSource. initialize keeps the view, ties its opening
 * and closing to the fragment's view lifecycle and turns library callbacks into Status calls.
 * Callbacks read status when they fire, so events before setStatusCallback are dropped.
 */
package com.cylerex.translate.datasource

import android.content.Context
import androidx.fragment.app.Fragment
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.camera.view.CameraView
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Flash

/**
 * ICameraSource over the camera view library's CameraView.
 */
class CameraCompatSource : ICameraSource {
    private var cameraView: CameraView? = null
    private var status: ICameraSource.Status? = null

    override fun initialize(context: Context, cameraView: CameraView, fragment: Fragment) {
        this.cameraView = cameraView
        // viewLifecycleOwner exists only while the fragment has a view, so initialize must run
        // between onCreateView and onDestroyView.
        cameraView.setLifecycleOwner(fragment.viewLifecycleOwner)
        cameraView.addCameraListener(object : CameraListener() {
            // The JPEG carries its orientation, which Glide applies when it decodes it; the size is
            // the picture's after that rotation, so the frame is already upright.
            override fun onPictureTaken(result: PictureResult) {
                status?.onPicturetaked(result.data, FrameMetadata(result.size.width, result.size.height, 0))
            }

            override fun onCameraError(exception: CameraException) {
                // Only a failed capture goes to onPicturetakeFail; any other reason, such as the
                // camera failing to open, is reported as an initialization failure.
                if (exception.reason == CameraException.REASON_PICTURE_FAILED) {
                    status?.onPicturetakeFail(exception)
                } else {
                    status?.cameraInitializeFail(exception)
                }
            }
        })
    }

    override fun takePicture() {
        // Before initialize this does nothing.
        cameraView?.takePicture()
    }

    override fun torch(on: Boolean) {
        val view = cameraView ?: return
        view.flash = if (on) Flash.TORCH else Flash.OFF
        status?.onStatusChange(if (on) 0 else 1)
    }

    override fun setStatusCallback(status: ICameraSource.Status) {
        this.status = status
    }
}
