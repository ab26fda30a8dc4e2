/*
 * Passes the GLES version and frame-rate figures to RecordingActivity as Handler messages. The
 * activity then handles them on the thread whose Looper this Handler was created on. The send
 * methods pack the integers into arg1 and arg2, and handleMessage unpacks them by message code.
 * The activity is held weakly, so a message that arrives after it is collected is logged and
 * dropped.
 */
package com.bridetec.cameralib.newrendersurface

import android.os.Handler
import android.os.Message
import android.util.Log
import java.lang.ref.WeakReference

class ActivityHandler(activity: RecordingActivity) : Handler() {

    companion object {
        private const val MSG_GLES_VERSION = 0
        private const val MSG_UPDATE_FPS = 1
    }

    private val TAG = ActivityHandler::class.java.canonicalName

    private val mWeakActivity = WeakReference(activity)

    fun sendGlesVersion(version: Int) {
        sendMessage(obtainMessage(MSG_GLES_VERSION, version, 0))
    }

    /**
     * Sends the frame rate value and the dropped frame count to the activity.
     */
    fun sendFpsUpdate(tfps: Int, dropped: Int) {
        // tfps travels in arg1 and dropped in arg2, the order handleMessage reads them back.
        sendMessage(obtainMessage(MSG_UPDATE_FPS, tfps, dropped))
    }

    override fun handleMessage(msg: Message) {
        val what = msg.what
        val activity = mWeakActivity.get()
        if (activity == null) {
            Log.w(TAG, "ActivityHandler.handleMessage: activity is null")
            return
        }

        if (what == MSG_GLES_VERSION) {
            activity.handleShowGlesVersion(msg.arg1)
        } else if (what == MSG_UPDATE_FPS) {
            activity.handleUpdateFps(msg.arg1, msg.arg2)
        } else {
            // Only the two codes in the companion object are expected.
            throw RuntimeException("unknown msg $what")
        }

    }

}
