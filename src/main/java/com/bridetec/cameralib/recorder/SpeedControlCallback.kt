package com.bridetec.cameralib.recorder

/**
 * Paces playback at the movie's own speed: each decoded frame is held until as much time has
 * passed since the first frame as its presentation time says.
 */
class SpeedControlCallback {
    private var prevPresentUsec = 0L
    /** Monotonic time at which the previous frame was due; 0 before the first frame. */
    private var prevMonoUsec = 0L

    /** Called on the playing thread before a frame is released to the surface. */
    fun preRender(presentationTimeUsec: Long) {
        val nowUsec = System.nanoTime() / 1000
        if (prevMonoUsec == 0L) {
            prevMonoUsec = nowUsec
        } else {
            val dueUsec = prevMonoUsec + (presentationTimeUsec - prevPresentUsec)
            val waitUsec = dueUsec - nowUsec
            if (waitUsec > 0) Thread.sleep(waitUsec / 1000, (waitUsec % 1000).toInt() * 1000)
            prevMonoUsec = dueUsec
        }
        prevPresentUsec = presentationTimeUsec
    }
}
