package com.bridetec.cameralib.recorder

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Surface

import com.bridetec.cameralib.Watermark
import com.bridetec.cameralib.filter.Filter

import java.io.File

/**
 * Records the renderer's camera texture to an H.264 MP4. The renderer calls every method from its
 * GL thread; the encoding runs on a thread of its own, drawing the texture into the input surface
 * of a MediaCodec encoder through an EGL context shared with the renderer's. Frames that arrive
 * while not recording are ignored.
 */
class TextureMovieEncoder(private val watermarkBitmap: Bitmap) {

    companion object {
        private const val TAG = "TextureMovieEncoder"
        private const val MIME_TYPE = "video/avc"
        private const val FRAME_RATE = 30
        private const val IFRAME_INTERVAL = 5
        private const val TIMEOUT_USEC = 10000L
        /** Empty polls (TIMEOUT_USEC each) to wait for the end of stream before closing anyway. */
        private const val MAX_EOS_POLLS = 100

        private const val MSG_START_RECORDING = 0
        private const val MSG_STOP_RECORDING = 1
        private const val MSG_FRAME_AVAILABLE = 2
        private const val MSG_UPDATE_SHARED_CONTEXT = 3
    }

    /**
     * What the renderer hands over when recording starts: the file, the encoded size and bit
     * rate, the context to share, the camera frame size and how the frames are drawn.
     */
    class EncoderConfig(
        val outputFile: File,
        val width: Int,
        val height: Int,
        val bitRate: Int,
        val sharedEglContext: EGLContext?,
        val incomingWidth: Int,
        val incomingHeight: Int,
        val filter: Filter?,
        val drawWatermark: Boolean
    )

    /** True from startRecording until the encoder thread has closed the file. */
    @Volatile
    private var running = false
    /** The encoder thread's handler; set and read on the GL thread only. */
    private var handler: Handler? = null
    @Volatile
    private var textureId = 0

    // Encoder thread state.
    private var config: EncoderConfig? = null
    private var encoder: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var muxer: MediaMuxer? = null
    private var trackIndex = -1
    private var muxerStarted = false
    private val bufferInfo = MediaCodec.BufferInfo()
    private var eglDisplay: EGLDisplay? = null
    private var eglContext: EGLContext? = null
    private var eglSurface: EGLSurface? = null
    private var fullScreen: FullFrameRect? = null
    private var watermark: Watermark? = null

    fun isRecording(): Boolean = running

    /**
     * Starts the encoder thread and hands it the configuration. A second call while recording
     * is ignored.
     */
    fun startRecording(config: EncoderConfig) {
        Log.d(TAG, "startRecording ${config.width}x${config.height} to ${config.outputFile}")
        if (running) {
            Log.w(TAG, "Encoder thread already running")
            return
        }
        running = true
        val thread = HandlerThread(TAG).apply { start() }
        handler = Handler(thread.looper) { msg -> handle(msg); true }
        send(MSG_START_RECORDING, obj = config)
    }

    /** Drains the end of stream and closes the file on the encoder thread, which then ends. */
    fun stopRecording() {
        Log.d(TAG, "stopRecording")
        send(MSG_STOP_RECORDING)
        handler = null
    }

    /** Moves the encoder onto a new renderer context, e.g. after the GL surface was recreated. */
    fun updateSharedContext(sharedContext: EGLContext?) {
        send(MSG_UPDATE_SHARED_CONTEXT, obj = sharedContext)
    }

    fun setTextureId(id: Int) {
        textureId = id
    }

    /**
     * Called for every frame the renderer latched. The transform and timestamp are read here,
     * on the GL thread, before the next frame replaces them.
     */
    fun frameAvailable(st: SurfaceTexture) {
        if (handler == null || !running) return
        val transform = FloatArray(16)
        st.getTransformMatrix(transform)
        val timestamp = st.timestamp
        if (timestamp == 0L) {
            // Some devices deliver a first frame without a time; it can't be placed in the movie.
            Log.w(TAG, "SurfaceTexture frame without timestamp; dropped")
            return
        }
        send(MSG_FRAME_AVAILABLE, (timestamp shr 32).toInt(), timestamp.toInt(), transform)
    }

    private fun send(what: Int, arg1: Int = 0, arg2: Int = 0, obj: Any? = null) {
        val h = handler ?: return
        h.sendMessage(h.obtainMessage(what, arg1, arg2, obj))
    }

    /** Runs on the encoder thread. A failure ends the recording there, logged, and the app goes on. */
    private fun handle(msg: Message) {
        try {
            when (msg.what) {
                MSG_START_RECORDING -> handleStartRecording(msg.obj as EncoderConfig)
                MSG_FRAME_AVAILABLE -> handleFrameAvailable(
                    msg.obj as FloatArray, (msg.arg1.toLong() shl 32) or (msg.arg2.toLong() and 0xffffffffL)
                )
                MSG_UPDATE_SHARED_CONTEXT -> handleUpdateSharedContext(msg.obj as EGLContext?)
                MSG_STOP_RECORDING -> {
                    drainEncoder(true)
                    finish()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Recording failed (message ${msg.what})", e)
            finish()
        }
    }

    private fun handleStartRecording(cfg: EncoderConfig) {
        config = cfg
        val format = MediaFormat.createVideoFormat(MIME_TYPE, cfg.width, cfg.height)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, cfg.bitRate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL)
        val codec = MediaCodec.createEncoderByType(MIME_TYPE)
        encoder = codec
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        inputSurface = codec.createInputSurface()
        codec.start()
        // The track is added once the encoder reports its output format (see drainEncoder).
        muxer = MediaMuxer(cfg.outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        setUpGl(cfg.sharedEglContext)
    }

    private fun handleFrameAvailable(transform: FloatArray, timestampNanos: Long) {
        val cfg = config ?: return
        fullScreen?.drawFrame(textureId, transform)
        if (cfg.drawWatermark) watermark?.draw()
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestampNanos)
        EGL14.eglSwapBuffers(eglDisplay, eglSurface)
        drainEncoder(false)
    }

    private fun handleUpdateSharedContext(sharedContext: EGLContext?) {
        Log.d(TAG, "handleUpdateSharedContext $sharedContext")
        releaseGl()
        setUpGl(sharedContext)
    }

    /**
     * Moves everything the encoder has produced into the muxer. With endOfStream it signals the
     * end first and waits for it; otherwise it returns as soon as no output is pending.
     */
    private fun drainEncoder(endOfStream: Boolean) {
        val codec = encoder ?: return
        if (endOfStream) codec.signalEndOfInputStream()
        var emptyPolls = 0
        while (true) {
            val status = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return
                if (++emptyPolls >= MAX_EOS_POLLS) {
                    Log.w(TAG, "No end of stream from the encoder; closing the file")
                    return
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val mux = muxer ?: return
                if (muxerStarted) throw RuntimeException("encoder output format changed twice")
                trackIndex = mux.addTrack(codec.outputFormat)
                mux.start()
                muxerStarted = true
            } else if (status >= 0) {
                val data = codec.getOutputBuffer(status)
                // The codec config (SPS/PPS) went to the muxer with the format.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) bufferInfo.size = 0
                if (bufferInfo.size != 0 && data != null && muxerStarted) {
                    data.position(bufferInfo.offset)
                    data.limit(bufferInfo.offset + bufferInfo.size)
                    muxer?.writeSampleData(trackIndex, data, bufferInfo)
                }
                codec.releaseOutputBuffer(status, false)
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }

    /** Releases codec, muxer (closing the file) and EGL, then ends the encoder thread. */
    private fun finish() {
        quietly("encoder release") { encoder?.run { try { stop() } finally { release() } } }
        // A muxer that never started (no frame encoded) has no track and can't be stopped.
        quietly("muxer release") { muxer?.run { try { if (muxerStarted) stop() } finally { release() } } }
        quietly("GL release") { releaseGl() }
        inputSurface?.release()
        encoder = null
        muxer = null
        inputSurface = null
        muxerStarted = false
        trackIndex = -1
        config = null
        running = false
        Looper.myLooper()?.quit()
        Log.d(TAG, "Encoder thread done")
    }

    private inline fun quietly(what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Log.e(TAG, "$what failed", e)
        }
    }

    /**
     * Makes a recordable EGL context shared with the renderer's, a window surface on the
     * encoder's input surface, and the objects that draw a frame into it.
     */
    private fun setUpGl(sharedContext: EGLContext?) {
        val cfg = config ?: return
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == null || display == EGL14.EGL_NO_DISPLAY) throw RuntimeException("no EGL display")
        eglDisplay = display
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw RuntimeException("eglInitialize failed")
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            throw RuntimeException("no recordable EGL config")
        }
        val context = EGL14.eglCreateContext(
            display, configs[0], sharedContext ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        if (context == null || context == EGL14.EGL_NO_CONTEXT) throw RuntimeException("eglCreateContext failed")
        eglContext = context
        val surface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface, intArrayOf(EGL14.EGL_NONE), 0)
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) throw RuntimeException("eglCreateWindowSurface failed")
        eglSurface = surface
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) throw RuntimeException("eglMakeCurrent failed")

        val program = Texture2dProgram(cfg.filter)
        fullScreen = FullFrameRect(program).apply {
            program.setTexSize(0f, cfg.incomingWidth, cfg.incomingHeight, cfg.width, cfg.height)
            changeSize(cfg.width, cfg.height)
        }
        if (cfg.drawWatermark) {
            watermark = Watermark(watermarkBitmap).apply { changeSize(cfg.width, cfg.height) }
        }
    }

    private fun releaseGl() {
        fullScreen?.release(true)
        fullScreen = null
        watermark?.release()
        watermark = null
        val display = eglDisplay ?: return
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        eglSurface?.let { EGL14.eglDestroySurface(display, it) }
        eglContext?.let { EGL14.eglDestroyContext(display, it) }
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(display)
        eglDisplay = null
        eglContext = null
        eglSurface = null
    }
}
