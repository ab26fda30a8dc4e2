/*
 * Checks how a picture picked from the gallery reaches MainActivity's renderer and how its EXIF
 * rotation is applied. One test writes a JPEG tagged as rotated 90 degrees and serves it through
 * the app's FileProvider. It then answers the gallery click with that URI. The other test rotates
 * the two-colour bitmap from picture() with real pixel data.
 */
package com.bridetec.splashcam

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.view.View
import androidx.core.content.FileProvider
import com.bridetec.cameralib.GbView
import com.bridetec.cameralib.utils.BitmapUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** A gallery picture opened from MainActivity: its EXIF rotation and the renderer's image mode. */
@RunWith(RobolectricTestRunner::class)
class GalleryPictureTest {

    /** 40x20: left half red, right half blue. */
    private fun picture() = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply {
        // Red fills the whole bitmap first, then the blue rectangle covers x 20 to 40, so columns
        // 0 to 19 stay red.
        eraseColor(Color.RED)
        Canvas(this).drawRect(20f, 0f, 40f, 20f, Paint().apply { color = Color.BLUE })
    }

    @Test
    fun rotatedPictureGoesToTheRenderer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val renderer = activity.findViewById<GbView>(R.id.glSurface).mRenderer
        // No GL thread runs under Robolectric, so the renderer is set up by hand before an image
        // is handed to it.
        renderer.onSurfaceCreated(null, null)
        val file = File(activity.cacheDir, "picked.jpg")
        file.outputStream().use { picture().compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(file.path).apply {
            // ExifInterface stores attributes as strings, and the tag only reaches the file once
            // saveAttributes runs.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val uri = FileProvider.getUriForFile(activity, "com.bridetec.splashcam", file)

        activity.findViewById<View>(R.id.galleryButton).performClick()
        val shadow = shadowOf(activity)
        // Answers the intent the gallery click started with RESULT_OK and the picked URI, as the
        // system would after a choice.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(renderer.isImageMode)
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, BitmapUtils.getOrientationExif(activity, uri))
    }

    /** Native graphics, so that pixels really move. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rotationTurnsThePictureUpright() {
        val picture = picture()
        // Turned clockwise: the left (red) side ends up on top.
        val upright = BitmapUtils.rotateBitmap(picture, ExifInterface.ORIENTATION_ROTATE_90)
        // Rotating by 90 swaps the sides: 40x20 becomes 20x40.
        assertEquals(listOf(20, 40), listOf(upright.width, upright.height))
        // Samples at y 5 (top half) and y 35 (bottom half): the red left half now fills the top
        // rows.
        assertEquals(listOf(Color.RED, Color.BLUE), listOf(upright.getPixel(10, 5), upright.getPixel(10, 35)))
        // ORIENTATION_NORMAL needs no rotation, so the very same bitmap instance comes back.
        assertSame(picture, BitmapUtils.rotateBitmap(picture, ExifInterface.ORIENTATION_NORMAL))
    }
}
