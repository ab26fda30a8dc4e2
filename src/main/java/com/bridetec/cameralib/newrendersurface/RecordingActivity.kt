package com.bridetec.cameralib.newrendersurface

/**
 * The activity side of ActivityHandler.
 */
interface RecordingActivity {
    fun handleShowGlesVersion(version: Int)

    /**
     * tfps is the frame rate and dropped the count of dropped frames.
     */
    fun handleUpdateFps(tfps: Int, dropped: Int)
}
