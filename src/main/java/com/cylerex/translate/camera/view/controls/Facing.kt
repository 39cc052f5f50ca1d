/*
 * Lets app code use the camera library's Facing under this package name.
 */
package com.cylerex.translate.camera.view.controls

typealias Facing = com.otaliastudios.cameraview.controls.Facing
