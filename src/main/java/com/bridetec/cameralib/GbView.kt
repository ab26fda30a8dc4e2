package com.bridetec.cameralib

import android.app.Activity
import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.util.Log

import com.bridetec.cameralib.recorder.CaptureGLRender

/**
 * The GLSurfaceView of the main layout. It draws with a [CaptureGLRender] on a GLES 2 context.
 */
class GbView(context: Context, attrs: AttributeSet) : GLSurfaceView(context, attrs) {
    companion object {
        private const val TAG = "GbView"
    }

    lateinit var mRenderer: CaptureGLRender

    /**
     * Must run before the view is attached to the window, as GLSurfaceView requires the renderer
     * to be set by then.
     */
    fun init(activity: Activity, renderer: CaptureGLRender) {
        Log.d(TAG, "init for ${activity.localClassName}")
        mRenderer = renderer
        setEGLContextClientVersion(2)
        setRenderer(renderer)
    }

    /**
     * Asks the renderer for the colour at (x + offsetX, y + offsetY), in surface pixels from the
     * top left. The request is queued on the GL thread before the render is requested, so the
     * next drawn frame reads the pixel.
     */
    fun readPixelsWithOffset(x: Float, y: Float, offsetX: Int, offsetY: Int) {
        queueEvent { mRenderer.readPixelColorAt(x + offsetX, y + offsetY) }
        requestRender()
    }
}
