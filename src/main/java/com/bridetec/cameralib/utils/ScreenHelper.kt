package com.bridetec.cameralib.utils

import android.content.Context
import android.graphics.Point

object ScreenHelper {

    /**
     * The display's width and height in pixels.
     */
    fun getScreenDimensionsPixels(context: Context): Point {
        val metrics = context.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }
}
