/*
 * Routes messages posted to this handler to an ActivitySurfaceTexture, choosing the callback and
 * payload type by the message code. The activity is held weakly, and after invalidateHandler
 * clears it, incoming messages are logged and dropped.
 */
package com.bridetec.cameralib.recorder

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Message
import android.util.Log
import java.lang.ref.WeakReference

/**
 * Handler() binds to the constructing thread's Looper, so handleMessage runs on that thread.
 */
class CameraHandler(activity: ActivitySurfaceTexture) : Handler() {

    private val TAG: String = CameraHandler::class.java.canonicalName
    /**
     * Queued messages therefore do not keep the activity reachable.
     */
    private val mWeakActivity = WeakReference<ActivitySurfaceTexture>(activity)

    companion object {
        val MSG_SET_SURFACE_TEXTURE = 0
        val MSG_BITMAP_AVAILABLE = 1
        val MSG_COLOR_PICKED = 2
    }


    fun invalidateHandler() {
        mWeakActivity.clear()
    }

    override fun handleMessage(inputMessage: Message) {
        val what = inputMessage.what
        Log.d(TAG, "CameraHandler [${this}]: what=$what")
        val activity = mWeakActivity.get()
        if (activity == null) {
            Log.w(TAG, "CameraHandler.handleMessage: activity is null")
            return
        }
        when (what) {
            // Each code's obj must be of the type cast here; otherwise the cast throws
            // ClassCastException.
            MSG_SET_SURFACE_TEXTURE -> activity.handleSetSurfaceTexture(inputMessage.obj as SurfaceTexture)
            MSG_BITMAP_AVAILABLE -> activity.handleBitmapCreated(inputMessage.obj as Bitmap)
            MSG_COLOR_PICKED -> activity.handleColorPicked(inputMessage.obj as Int)
            else -> throw RuntimeException("unknown msg $what")
        }
    }
}
