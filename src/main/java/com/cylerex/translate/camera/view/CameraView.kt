/*
 * Lets app code use the camera library's CameraView under this package name.
 */
package com.cylerex.translate.camera.view

typealias CameraView = com.otaliastudios.cameraview.CameraView
