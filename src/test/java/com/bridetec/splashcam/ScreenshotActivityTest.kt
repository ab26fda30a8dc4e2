/*
 * Exercises ScreenshotActivity for a still picture: a tap on the photo, removing the watermark
 * through the rewarded ad, sharing, and saving to the gallery. Each test goes through open(),
 * which rewrites the same 8x8 PNG and starts the activity with its URI and the watermark flag.
 * Native graphics mode gives real pixels, so showsPlainPicture can compare the shown bitmap with
 * the file's. Saving runs AsyncTask work inline so its result is in MediaStore when checked.
 */
package com.bridetec.splashcam

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The result screen for a picture: taps on it, watermark removal, share and save. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val file = File(app.cacheDir, "images/shared_image.png")

    private fun open(watermark: Boolean): ScreenshotActivity {
        file.parentFile!!.mkdirs()
        // Every open rewrites the blank 8x8 PNG, so each test starts from the same file.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(app, "com.bridetec.splashcam", file)
        val intent = Intent(app, ScreenshotActivity::class.java).putExtra("URI", uri).putExtra("watermark", watermark)
        return Robolectric.buildActivity(ScreenshotActivity::class.java, intent).setup().get()
    }

    /** Whether the picture behind the URI is shown as it is, without a watermark. */
    private fun ScreenshotActivity.showsPlainPicture() = (findViewById<ImageView>(R.id.captured).drawable as BitmapDrawable)
        .bitmap.sameAs(Media.getBitmap(app.contentResolver, imageUri))

    @Test
    fun tapOnThePhotoStartsNoPlayback() {
        val a = open(true)
        val picture = a.findViewById<View>(R.id.captured)
        // Window coordinates let the touch travel through the decor view and land on the picture's
        // centre.
        val at = IntArray(2).also { picture.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                at[0] + picture.width / 2f, at[1] + picture.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // No toast and the play label stays: a tap on a photo starts nothing.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.playerLabel).visibility)
    }

    @Test
    fun rewardedAdRemovesTheWatermark() {
        val a = open(true)
        val remove = a.findViewById<View>(R.id.removewatermarkButton)
        // Before the ad the remove button shows and the shown picture differs from the file, as
        // the watermark is drawn on it.
        assertEquals(View.VISIBLE to false, remove.visibility to a.showsPlainPicture())
        // Here the click alone delivers the reward and swaps in the plain picture.
        remove.performClick()
        assertTrue(a.showsPlainPicture())
    }

    @Test
    fun shareSendsTheImageUri() {
        val a = open(false)
        a.findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        // The chooser carries the actual SEND intent as EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        assertEquals(a.imageUri, send.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun saveCopiesTheImageIntoTheGallery() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val a = open(false)
        // Runs AsyncTask work on the calling thread so the save finishes inside performClick;
        // idling then runs posted work such as the toast.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        a.findViewById<View>(R.id.save).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        app.contentResolver.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID, Media.MIME_TYPE), null, null, null)!!.use {
            // Exactly one gallery row must exist.
            assertEquals(1 to true, it.count to it.moveToFirst())
            assertEquals("image/jpeg", it.getString(1))
            val item = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, it.getLong(0))
            // The stored bytes must match the source file byte for byte.
            assertArrayEquals(file.readBytes(), app.contentResolver.openInputStream(item)!!.use { s -> s.readBytes() })
        }
        assertEquals("Image saved to gallery", ShadowToast.getTextOfLatestToast())
    }
}
