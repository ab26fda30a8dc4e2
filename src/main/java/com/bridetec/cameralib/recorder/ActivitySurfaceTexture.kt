package com.bridetec.cameralib.recorder

import android.graphics.Bitmap
import android.graphics.SurfaceTexture

/**
 * The activity side of CameraHandler: each call arrives on the thread that created the handler.
 */
interface ActivitySurfaceTexture {
    fun handleSetSurfaceTexture(surface: SurfaceTexture)
    fun handleBitmapCreated(bmp: Bitmap)
    fun handleColorPicked(color: Int)
}
