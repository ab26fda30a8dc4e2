package com.bridetec.cameralib.newrendersurface

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ActivityHandler hands the render thread's messages to the activity on the main thread. */
@RunWith(RobolectricTestRunner::class)
class ActivityHandlerTest {
    private val seen = mutableListOf<String>()

    // A field, so the handler's weak reference keeps reaching it.
    private val recorder = object : RecordingActivity {
        override fun handleShowGlesVersion(version: Int) { seen += "gles $version" }
        override fun handleUpdateFps(tfps: Int, dropped: Int) { seen += "fps $tfps/$dropped" }
    }

    @Test
    fun deliversGlesVersionAndFpsAndRejectsUnknownMessages() {
        val handler = ActivityHandler(recorder)
        handler.sendGlesVersion(3)
        handler.sendFpsUpdate(30, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("gles 3", "fps 30/2"), seen)
        assertThrows(RuntimeException::class.java) { handler.handleMessage(handler.obtainMessage(7)) }
    }
}
