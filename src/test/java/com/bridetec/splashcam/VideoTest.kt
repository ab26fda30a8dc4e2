/*
 * Covers video recording as MainActivity drives it, together with the result screen's share and
 * playback and the frame pacing used in playback. Robolectric's MediaCodec and MediaExtractor
 * shadows stand in for the codecs: a fake encoder records each format it is configured with, and a
 * fake decoder counts the non-empty inputs it receives. Encoding and playback run on their own
 * threads, so await polls while idling the main looper that those threads post to. The recording
 * test moves time on in one-second steps to reach the recording limit.
 */
package com.bridetec.splashcam

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.bridetec.cameralib.GbView
import com.bridetec.cameralib.recorder.SpeedControlCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Recording in video mode as MainActivity drives it, and playback on the result screen. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /** Waits for work on the encoder or player thread, letting the main looper run meanwhile. */
    private fun await(done: () -> Boolean) {
        // Tries up to 150 rounds of 20 ms, about 3 s. It returns quietly on timeout, so the
        // caller's asserts report the failure.
        repeat(150) {
            mainLooper.idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun recordsInVideoModeUntilTheLimitThenOpensTheResult() {
        val formats = CopyOnWriteArrayList<MediaFormat>()
        // The encoder copies input to output and keeps each configured format, so the test can see
        // when and how encoding starts.
        ShadowMediaCodec.addEncoder("video/avc", CodecConfig(512, 512, object : CodecConfig.Codec {
            override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) { output.put(input) }
            override fun onConfigured(format: MediaFormat, surface: android.view.Surface?,
                                      crypto: android.media.MediaCrypto?, flags: Int) { formats += format }
        }))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Deleted first, so the later exists check proves the muxer wrote the file.
        file.delete()
        val renderer = activity.findViewById<GbView>(R.id.glSurface).mRenderer
        val gl = AppHost.gl
        renderer.onSurfaceCreated(null, null)
        AppHost.settle()
        shadowOf(activity).clearNextStartedActivities() // the camera permission prompt
        activity.findViewById<View>(R.id.videoButton).performClick()
        renderer.onSurfaceChanged(gl, 1080, 1920)
        renderer.setCameraPreviewSize(1280, 720)
        // A frame in video mode before capture must not start the encoder, so no format is
        // recorded yet.
        renderer.onDrawFrame(gl)
        assertTrue(formats.isEmpty())

        activity.findViewById<View>(R.id.captureButton).performClick()
        // Encoding starts on the first frame drawn after the click, on the encoder thread.
        renderer.onDrawFrame(gl)
        await { file.exists() && formats.isNotEmpty() }
        assertTrue("muxer writes the renderer's output file", file.exists())
        formats.single().run {
            // The encoder takes the 1080x1920 surface size rather than the 1280x720 preview, at
            // 2,000,000 bit/s.
            assertEquals(1080, getInteger(MediaFormat.KEY_WIDTH))
            assertEquals(1920, getInteger(MediaFormat.KEY_HEIGHT))
            assertEquals(2000000, getInteger(MediaFormat.KEY_BIT_RATE))
        }

        // The recording limit in seconds.
        val max = UniqColorApplication.maxTimeVideoSeconds
        mainLooper.idleFor(Duration.ofSeconds(1))
        // Leaving the app and coming back keeps the recording counting.
        controller.pause().resume()
        shadowOf(activity).clearNextStartedActivities()
        // One second before the pause plus max - 1 after it makes max seconds: the counter reads
        // max yet nothing has opened.
        repeat(max - 1) { mainLooper.idleFor(Duration.ofSeconds(1)) }
        assertEquals(max.toString(), activity.findViewById<TextView>(R.id.recordingText).text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
        // The next second passes the limit and opens the result screen for the video.
        mainLooper.idleFor(Duration.ofSeconds(1))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ScreenshotActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("isVideo", false))

        // The next frame stops the encoder: its thread closes the file and ends, and a new
        // recording can start.
        renderer.onDrawFrame(gl)
        // Waits until no thread named TextureMovieEncoder is left.
        await { Thread.getAllStackTraces().keys.none { it.name == "TextureMovieEncoder" } }
        activity.findViewById<View>(R.id.captureButton).performClick()
        renderer.onDrawFrame(gl)
        // A second recording configures the encoder again, making two formats.
        await { formats.size == 2 }
        assertEquals(2, formats.size)
        // Back to photo mode while recording ends the recording and opens it.
        activity.findViewById<View>(R.id.videoButton).performClick()
        // Leaving video mode during a recording opens the result screen for that video.
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("isVideo", false))
    }

    private val file = File(RuntimeEnvironment.getApplication().cacheDir, "images/video_splash_cam.mp4")

    /** The result screen for an empty recording, as MainActivity opens it. */
    private fun openResult(): ScreenshotActivity {
        val context = RuntimeEnvironment.getApplication()
        file.parentFile!!.mkdirs()
        // An empty file is enough for sharing and for the path where playback fails.
        file.writeBytes(ByteArray(0))
        val intent = Intent(context, ScreenshotActivity::class.java).putExtra("isVideo", true)
            .putExtra("URI", FileProvider.getUriForFile(context, "com.bridetec.splashcam", file))
        return Robolectric.buildActivity(ScreenshotActivity::class.java, intent).setup().get()
    }

    @Test
    fun shareSendsTheVideoInOneChooser() {
        val activity = openResult()
        activity.findViewById<View>(R.id.share).performClick()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "video/*", send.action to send.type)
        // Only one activity is started: the chooser.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun playsTheVideoOrSaysItCannot() {
        val activity = openResult()
        // Gives the TextureView a surface so playback has somewhere to draw.
        activity.findViewById<TextureView>(R.id.movie_texture_view).setSurfaceTexture(SurfaceTexture(0))
        val label = activity.findViewById<ImageView>(R.id.playerLabel)

        label.performClick()
        // The empty file has no track, so playback fails with a toast and the label stays visible.
        assertEquals("Unable to play movie", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, label.visibility)

        ShadowToast.reset()
        // The extractor now reports one 640x360 AVC track holding 1500 bytes, and a decoder is
        // registered for it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path),
            MediaFormat.createVideoFormat("video/avc", 640, 360), ByteArray(1500))
        val decoded = AtomicInteger()
        ShadowMediaCodec.addDecoder("video/avc", CodecConfig(512, 512) { input, output ->
            if (input.hasRemaining()) decoded.incrementAndGet()
            output.put(input)
        })
        label.performClick()
        // The label hides while the movie plays and comes back when playback ends.
        assertEquals(View.INVISIBLE, label.visibility)
        await { label.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, label.visibility)
        // 1500 bytes fed through 512-byte input buffers make three non-empty inputs: 512, 512 and
        // 476.
        assertEquals("three 512-byte samples decoded", 3, decoded.get())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun holdsEachFrameUntilItsPresentationTime() {
        val pacing = SpeedControlCallback()
        val start = System.nanoTime()
        pacing.preRender(1_000_000)
        pacing.preRender(1_100_000)
        pacing.preRender(1_250_000)
        // The times are in microseconds, so 1,000,000 to 1,250,000 spans 250 ms. The calls must
        // block at least that long, 100 ms and then 150 ms after the first frame.
        assertTrue(System.nanoTime() - start >= 250_000_000)
    }
}
