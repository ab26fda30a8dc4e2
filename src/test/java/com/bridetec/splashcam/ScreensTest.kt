/*
 * Opens MainActivity and ScreenshotActivity and checks that each view id their code looks up
 * exists with the expected view type. A missing id and a wrong type fail in the same way. The
 * result screen is fed a small PNG written to the cache and shared through the app's FileProvider,
 * with the same extras the other tests pass.
 */
package com.bridetec.splashcam

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import com.bridetec.cameralib.GbView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Both screens open with the views their code looks up. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * isInstance is false for null, so a missing view fails like a wrong type, and the resource
     * entry name in the message tells which id failed.
     */
    private fun Activity.assertViews(type: Class<out View>, vararg ids: Int) = ids.forEach {
        assertTrue(resources.getResourceEntryName(it), type.isInstance(findViewById<View>(it)))
    }

    @Test
    fun mainScreenViews() {
        // setup runs create, start and resume, so every lookup in onCreate has already happened.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().run {
            assertViews(ConstraintLayout::class.java, R.id.surfaceContainer)
            assertViews(GbView::class.java, R.id.glSurface)
            assertViews(ImageButton::class.java, R.id.captureButton, R.id.videoButton,
                R.id.modeColorSelectButton, R.id.switchCameraButton, R.id.galleryButton)
            assertViews(ImageView::class.java, R.id.colorPickerView, R.id.colorPicker1View,
                R.id.removeColorPicker1View)
            assertViews(View::class.java, R.id.selectedPickedColorFrame, R.id.colorInspector,
                R.id.colorInspectorBackground, R.id.tutorial1, R.id.tutorial3)
            assertViews(SeekBar::class.java, R.id.thresholdSeekBar)
            assertViews(TextView::class.java, R.id.recordingText)
            assertViews(Button::class.java, R.id.goProButton, R.id.tutorialGotit1, R.id.tutorialGotit3)
        }
    }

    @Test
    fun resultScreenViews() {
        val context = RuntimeEnvironment.getApplication()
        // The PNG must exist under cache/images before the activity loads it, and mkdirs creates
        // that folder on a first run.
        val file = File(context.cacheDir, "images/shot.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The URI comes through FileProvider with the app's authority, and watermark false asks
        // for a picture without a watermark.
        val intent = Intent(context, ScreenshotActivity::class.java)
            .putExtra("URI", FileProvider.getUriForFile(context, "com.bridetec.splashcam", file))
            .putExtra("watermark", false)
        Robolectric.buildActivity(ScreenshotActivity::class.java, intent).setup().get().run {
            // playerLabel must be an ImageView even for a photo, since the screen serves both
            // pictures and videos.
            assertViews(ImageView::class.java, R.id.captured, R.id.playerLabel)
            assertViews(TextureView::class.java, R.id.movie_texture_view)
            assertViews(Button::class.java, R.id.removewatermarkButton)
            assertViews(ImageButton::class.java, R.id.close_window, R.id.share, R.id.save)
        }
    }
}
