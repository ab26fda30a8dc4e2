package com.bridetec.cameralib.recorder

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface

import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Plays the video track of a movie file once, decoding it with MediaCodec straight to
 * outputSurface. frameCallback holds each decoded frame until its presentation time is due.
 *
 * The constructor reads the track's size and throws (IOException or RuntimeException) when the
 * file can't be read or has no video track.
 */
class MoviePlayer(
    private val sourceFile: File,
    private val outputSurface: Surface,
    private val frameCallback: SpeedControlCallback
) {
    companion object {
        private const val TAG = "MoviePlayer"
        private const val TIMEOUT_USEC = 10000L
    }

    /** Told on the main thread when playback has ended or was stopped. */
    interface PlayerFeedback {
        fun playbackStopped()
    }

    val videoWidth: Int
    val videoHeight: Int

    @Volatile
    private var isStopRequested = false

    init {
        val extractor = MediaExtractor()
        try {
            val format = extractor.getTrackFormat(openVideoTrack(extractor))
            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH)
            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
        } finally {
            extractor.release()
        }
    }

    /** Opens the file and returns the index of its first video track. */
    private fun openVideoTrack(extractor: MediaExtractor): Int {
        extractor.setDataSource(sourceFile.toString())
        for (i in 0 until extractor.trackCount) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
                return i
            }
        }
        throw RuntimeException("No video track found in $sourceFile")
    }

    /** Decodes the whole track, or until requestStop, on the calling thread. */
    private fun play() {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            val track = openVideoTrack(extractor)
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            decoder.configure(format, outputSurface, null, 0)
            decoder.start()
            doExtract(extractor, decoder)
        } finally {
            decoder?.run {
                try {
                    stop()
                } finally {
                    release()
                }
            }
            extractor.release()
        }
    }

    private fun doExtract(extractor: MediaExtractor, decoder: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var frames = 0
        while (!isStopRequested) {
            if (!inputDone) {
                val inIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC)
                if (inIndex >= 0) {
                    val size = extractor.readSampleData(decoder.getInputBuffer(inIndex)!!, 0)
                    if (size < 0) {
                        decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC)
            if (outIndex >= 0) {
                val render = info.size != 0
                if (render) {
                    frameCallback.preRender(info.presentationTimeUs)
                    frames++
                }
                decoder.releaseOutputBuffer(outIndex, render)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    Log.d(TAG, "end of stream after $frames frames")
                    return
                }
            }
        }
        Log.d(TAG, "stop requested after $frames frames")
    }

    fun requestStop() {
        isStopRequested = true
    }

    /**
     * Plays on a thread of its own and tells feedback on the main thread when playback is over.
     */
    class PlayTask(private val player: MoviePlayer, private val feedback: PlayerFeedback) {
        private val stopped = CountDownLatch(1)
        private val mainHandler = Handler(Looper.getMainLooper())

        fun execute() {
            Thread({ run() }, "Movie Player").start()
        }

        fun requestStop() {
            player.requestStop()
        }

        /** Blocks until the playing thread has released the decoder. */
        fun waitForStop() {
            stopped.await()
        }

        private fun run() {
            try {
                player.play()
            } catch (e: Exception) {
                Log.e(TAG, "Playback failed", e)
            } finally {
                stopped.countDown()
                mainHandler.post { feedback.playbackStopped() }
            }
        }
    }
}
