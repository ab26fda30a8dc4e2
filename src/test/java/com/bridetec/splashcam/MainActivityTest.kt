/*
 * Drives MainActivity through launch, camera permission, preview start, camera switch, the Go Pro
 * dialog and sensor-driven icon rotation. Cameras come from AppHost's fake camera list, and
 * failures come from CameraDeviceHost's shared static fields. Because no GL thread exists,
 * surfaceUp creates the renderer's surface by hand and settles the pending work. Preview progress
 * is read from the renderer's private mIncomingWidth, which stays -1 until a camera preview size
 * arrives.
 */
package com.bridetec.splashcam

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.SeekBar
import com.bridetec.cameralib.GbView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/** MainActivity as the app joins its parts: launch, camera preview, Go Pro dialog, orientation. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = Looper.getMainLooper()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** As the GL thread once the surface exists: the renderer hands out its SurfaceTexture. */
    private fun MainActivity.surfaceUp() = renderer.onSurfaceCreated(null, null).also { AppHost.settle() }

    private val MainActivity.renderer get() = findViewById<GbView>(R.id.glSurface).mRenderer

    /**
     * Reflection is the only way to reach the field; the tests expect -1 with no preview and the
     * camera's preview width once it runs.
     */
    private fun MainActivity.previewWidth() = renderer.javaClass.getDeclaredField("mIncomingWidth")
        .run { isAccessible = true; getInt(renderer) }

    @Test
    fun launchBindsWatermarkModeAndThreshold() {
        val a = launch()
        assertTrue(a.renderer.drawWatermark)
        assertFalse(a.selectSplashColorMode)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.goProButton).visibility)
        val seek = a.findViewById<SeekBar>(R.id.thresholdSeekBar)
        // The threshold bar spans 0 to 100 and starts at 25.
        assertEquals(100 to 25, seek.max to seek.progress)
    }

    @Test
    fun grantedCameraStartsPreview() {
        // Back camera with id 0 and no Size given; the tests expect its preview to report width
        // 1920.
        AppHost.addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app).grantPermissions(CAMERA)
        // The preview can only open once the renderer has a SurfaceTexture, so surfaceUp is needed
        // before checking the width.
        val a = launch().apply { surfaceUp() }
        assertEquals(1920, a.previewWidth())
    }

    @Test
    fun deniedCameraIsAskedForAndStartsOnceGranted() {
        AppHost.addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        val a = launch().apply { surfaceUp() }
        // Without CAMERA the camera is never opened, so the width stays -1 and a permission
        // request is made instead.
        assertEquals(-1, a.previewWidth())
        shadowOf(a).lastRequestedPermission.run {
            assertEquals(555, requestCode)
            assertArrayEquals(arrayOf(CAMERA), requestedPermissions)
        }
        shadowOf(app).grantPermissions(CAMERA)
        // The grant comes first so the retried open passes the permission check; then the result
        // is delivered as the system would deliver it.
        a.onRequestPermissionsResult(555, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        AppHost.settle()
        assertEquals(1920, a.previewWidth())
    }

    @Test
    fun noCameraOfTheLensNeitherCrashesNorBlocksPause() {
        // Only a front camera exists, and the tests expect no preview from it at start.
        AppHost.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app).grantPermissions(CAMERA)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.get().surfaceUp()
        assertEquals(-1, c.get().previewWidth())
        // Pausing and resuming with no opened camera must neither throw nor block.
        c.pause().resume().pause()
    }

    @Test
    fun failedCaptureSessionEndsTheCameraThread() {
        AppHost.addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app).grantPermissions(CAMERA)
        // Makes the fake device fail the capture session; the finally block clears both static
        // fields so later tests are not affected.
        CameraDeviceHost.failure = CameraAccessException(CameraAccessException.CAMERA_ERROR)
        try {
            val c = Robolectric.buildActivity(MainActivity::class.java).setup()
            c.get().renderer.onSurfaceCreated(null, null)
            shadowOf(main).idle()
            // The failure happens on the camera thread, so this polls up to 100 times at 20 ms
            // each until that thread is recorded.
            repeat(100) { if (CameraDeviceHost.failedOn == null) Thread.sleep(20) }
            CameraDeviceHost.failedOn!!.join(2000)
            // Once the session has failed, the camera thread must end within the 2 s join.
            assertFalse(CameraDeviceHost.failedOn!!.isAlive)
            c.pause()
        } finally {
            CameraDeviceHost.failure = null
            CameraDeviceHost.failedOn = null
        }
    }

    @Test
    fun switchCameraReopensWithTheOtherLens() {
        AppHost.addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        // The front camera gets 1280x720, so the reopen can be told apart from the back camera's
        // 1920 width.
        AppHost.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, Size(1280, 720))
        shadowOf(app).grantPermissions(CAMERA)
        val a = launch().apply { surfaceUp() }
        assertEquals(1920, a.previewWidth())
        a.findViewById<View>(R.id.switchCameraButton).performClick()
        AppHost.settle()
        assertEquals(1280, a.previewWidth())
    }

    @Test
    fun goProDialogAdBuyAndRestore() {
        val a = launch()
        fun open(): AlertDialog {
            a.findViewById<View>(R.id.goProButton).performClick()
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        // Watching the ad in the first dialog turns the renderer's watermark off at once.
        open().findViewById<View>(R.id.watchAdWatermark).performClick()
        assertFalse(a.renderer.drawWatermark)

        val dialog = open()
        dialog.findViewById<View>(R.id.buyButton).performClick()
        assertFalse(dialog.isShowing)
        // The purchase does not go through here; the dialog closes and a message dialog asks to
        // try again.
        assertEquals("Please try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // The neutral button restores purchases; idling runs the posted work, after which the
        // dialog must be closed.
        val restore = open().apply { getButton(DialogInterface.BUTTON_NEUTRAL).performClick() }
        shadowOf(main).idle()
        assertFalse(restore.isShowing)
    }

    @Test
    fun timeoutWarningShowsAndAnswersWithItsOptions() {
        val picked = mutableListOf<Int>()
        // A fresh dialog is built for each button: positive must call the first callback and
        // negative the second, giving 1 then 2.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            SafeTimeoutAlertDialog(Robolectric.buildActivity(Activity::class.java).setup().get(), "Timeout", "Try again?",
                { picked += 1 }, { picked += 2 })
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        }
        shadowOf(main).idle()
        assertEquals(listOf(1, 2), picked)
    }

    @Test
    fun landscapeRotatesTheIcons() {
        val sensors = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        // Gravity along -x: the device on its side (90 degrees).
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setValues(floatArrayOf(-9.8f, 0f, 0f)).setTimestamp(1).build())
        shadowOf(main).idleFor(Duration.ofSeconds(1))
        // Gravity along -x maps to 270, and the switch button rotates by the same angle.
        assertEquals(270, a.screenOrientation)
        assertEquals(270f, a.findViewById<View>(R.id.switchCameraButton).rotation)
        c.destroy()
        // Destroying the activity must unregister its accelerometer listener.
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }
}
