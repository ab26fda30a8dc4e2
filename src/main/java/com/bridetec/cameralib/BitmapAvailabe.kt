package com.bridetec.cameralib

import android.graphics.Bitmap

/**
 * Receives a bitmap captured from the preview.
 */
interface BitmapAvailabe {
    fun onBitmapAvailable(bmp: Bitmap)
}
