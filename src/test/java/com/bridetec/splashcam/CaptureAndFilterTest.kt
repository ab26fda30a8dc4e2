/*
 * Drives MainActivity under Robolectric by calling CaptureGLRender's surface and draw callbacks on
 * the test thread, standing in for the GL thread. Each test calls start() first, which sets a
 * 90x160 surface and a 1280x720 preview size and draws once. After that, frame() draws and then
 * runs the main looper, so results the renderer posts reach the activity before any assertion.
 * Filter, program and configuration values are read from the renderer's private fields by name, so
 * renaming mCurrentFilter or mFullScreen breaks every helper here.
 */
package com.bridetec.splashcam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.bridetec.cameralib.GbView
import com.bridetec.cameralib.filter.Filter
import com.bridetec.cameralib.recorder.CaptureGLRender
import com.bridetec.cameralib.recorder.FullFrameRect
import com.bridetec.splashcam.filter.FullColorFilter
import com.bridetec.splashcam.filter.SplashFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers.getField

/** Photo capture, colour picking and the filters, through CaptureGLRender as MainActivity drives it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureAndFilterTest {
    private val gl = AppHost.gl
    private lateinit var activity: MainActivity
    private lateinit var renderer: CaptureGLRender

    /** The activity with its surface up (90x160) and a camera frame size, as the GL thread sees it. */
    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        renderer = activity.findViewById<GbView>(R.id.glSurface).mRenderer
        renderer.onSurfaceCreated(null, null)
        // The capture test expects the saved picture to have exactly this surface size.
        renderer.onSurfaceChanged(gl, 90, 160)
        renderer.setCameraPreviewSize(1280, 720)
        frame()
    }

    private fun frame() {
        renderer.onDrawFrame(gl)
        // Idling the main looper runs whatever the draw posted, such as starting
        // ScreenshotActivity or storing a picked colour.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun filter() = getField<Filter>(renderer, "mCurrentFilter")
    private fun program() = getField<FullFrameRect>(renderer, "mFullScreen").program
    /**
     * first() throws NoSuchElementException when the current filter has no configuration of that
     * name, so call it only while SplashFilter is active.
     */
    private fun value(name: String) = filter().configurationFilter.configurations.first { it.name == name }.currentValue

    @Test
    fun captureInPhotoModeOpensTheSavedPicture() {
        start()
        // The click only requests the capture; the following frame() does the read-back and posts
        // the result.
        activity.findViewById<View>(R.id.captureButton).performClick()
        frame()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ScreenshotActivity::class.java.name, next.component!!.className)
        val uri = next.getParcelableExtra<Uri>("URI")!!
        // Decoding bounds only is enough to compare the size without loading the pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, options) }
        // The picture has the surface size of 90x160, not the 1280x720 camera size.
        assertEquals(listOf(90, 160), listOf(options.outWidth, options.outHeight))
    }

    @Test
    fun bitmapIsSavedWithoutWatermarkOnceTheAdDropsIt() {
        start()
        activity.findViewById<View>(R.id.goProButton).performClick()
        // Clicking the watch-ad option in the pro dialog is what this test expects to drop the
        // watermark.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.watchAdWatermark).performClick()
        activity.onBitmapAvailable(Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        shadowOf(Looper.getMainLooper()).idle()
        val uri = shadowOf(activity).nextStartedActivity.getParcelableExtra<Uri>("URI")!!
        val saved = activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        val pixels = IntArray(90 * 160).also { saved.getPixels(it, 0, 90, 0, 0, 90, 160) }
        // The input is solid blue, so exactly one distinct colour means nothing was drawn onto it.
        assertEquals(1, pixels.distinct().size)
    }

    @Test
    fun touchInFullColourModeStoresThePixelInTheSelectedPicker() {
        start()
        val view = activity.findViewById<GbView>(R.id.glSurface)
        fun touch() {
            val t = SystemClock.uptimeMillis()
            // The point (40, 120) lies inside the 90x160 surface.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40f, 120f, 0))
            // queueEvent hands the request to GLSurfaceView's GL thread, which runs queued events
            // even without a surface; wait for it, then draw the frame as that thread would.
            repeat(100) { if (!renderer.colorPick) Thread.sleep(10) }
            frame()
        }
        touch()
        // GL reads give zero bytes here: the pixel is opaque black.
        assertEquals(Color.BLACK, activity.colrSelected)
        // Int.MIN_VALUE is the "no colour" value, and the second slot keeps it until it is
        // selected.
        assertEquals(Int.MIN_VALUE, activity.colrSelected1)
        // Selecting the second picker sends the next touch's colour to colrSelected1.
        activity.findViewById<View>(R.id.colorPicker1View).performClick()
        touch()
        assertEquals(Color.BLACK, activity.colrSelected1)
    }

    @Test
    fun modeButtonSwitchesFiltersAndSeekBarSetsThresholdWithPickedColours() {
        start()
        assertEquals(FullColorFilter.NAME, filter().name)
        val mode = activity.findViewById<View>(R.id.modeColorSelectButton)
        mode.performClick()
        frame()
        assertEquals(SplashFilter.NAME, filter().name)
        assertEquals(25, value(SplashFilter.THRESHOLD))

        activity.handleColorPicked(Color.RED)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<SeekBar>(R.id.thresholdSeekBar).progress = 60
        frame()
        // Color.RED maps to 1000, 0, 0 on the 0..1000 channel scale; the seek bar sets the
        // threshold to 60; RED1 was never picked.
        assertEquals(listOf(60, 1000, 0, 0, Int.MIN_VALUE), listOf(SplashFilter.THRESHOLD, SplashFilter.RED,
            SplashFilter.GREEN, SplashFilter.BLUE, SplashFilter.RED1).map { value(it) })

        mode.performClick()
        frame()
        assertEquals(FullColorFilter.NAME, filter().name)
        // A recreated surface draws with the filter in use, not the default one.
        renderer.onSurfaceCreated(null, null)
        // The splash flag is false, so the rebuilt program is the one for FullColorFilter.
        assertEquals(false, getField<Boolean>(program(), "splash"))
    }

    @Test
    fun programIsRebuiltOnlyWhenColourOrThresholdChanges() {
        start()
        // Draws one frame after the change so the renderer can rebuild, then returns the program
        // for identity checks.
        fun programFor(f: Filter): Any? {
            renderer.changeFilter(f)
            frame()
            return program()
        }
        // The arguments are threshold, then r, g, b, then r1, g1, b1.
        val first = programFor(SplashFilter(25, 1000, 0, 0, 0, 0, 1000))
        assertSame(first, programFor(SplashFilter(25, 1000, 0, 0, 0, 0, 1000)))
        // Only g1 changes from 0 to 500.
        val colour = programFor(SplashFilter(25, 1000, 0, 0, 0, 500, 1000))
        assertNotSame(first, colour)
        // Only the threshold changes from 25 to 40.
        val threshold = programFor(SplashFilter(40, 1000, 0, 0, 0, 500, 1000))
        assertNotSame(colour, threshold)
        val full = programFor(FullColorFilter())
        assertNotSame(threshold, full)
        // Two FullColorFilter instances carry equal configurations, so the program is reused.
        assertSame(full, programFor(FullColorFilter()))
    }
}
