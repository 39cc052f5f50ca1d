/*
 * Completes a picture the way the camera would, handing a JPEG and its size to the view's picture
 * callbacks as a back-facing JPEG result.
 */
package com.otaliastudios.cameraview

import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size

/**
 * Plays the camera device's part: Robolectric's camera cannot deliver a picture, so a real JPEG
 * is handed to the callback a taken picture reaches.
 */
fun deliverPicture(view: CameraView, jpeg: ByteArray, width: Int, height: Int) {
    view.mCameraCallbacks.dispatchOnPictureTaken(PictureResult.Stub().apply {
        data = jpeg
        size = Size(width, height)
        facing = Facing.BACK
        format = PictureFormat.JPEG
    })
}
