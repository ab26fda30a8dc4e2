/*
 * Renders camera preview frames, or a bitmap pushed through the same SurfaceTexture, onto a
 * GLSurfaceView through a filter program, optionally adds a watermark, and drives a
 * TextureMovieEncoder from the GL thread. onSurfaceCreated builds the FullFrameRect, its texture
 * and the SurfaceTexture and hands that texture to CameraHandler, and onSurfaceChanged records the
 * target size. Each onDrawFrame latches a frame, brings the encoder in line with the recording
 * flag, applies pending filter and size changes, draws, and then answers screenshot or color-pick
 * requests by posting results to CameraHandler. Requests set from outside (changeFilter,
 * screenshot, readPixelColorAt, changeRecordingState) are only flags that the next frame consumes,
 * and after notifyPausing no frame can be drawn until onSurfaceCreated runs again.
 */
package com.bridetec.cameralib.recorder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.Surface

import com.bridetec.cameralib.ColorPickedListener
import com.bridetec.cameralib.Watermark
import com.bridetec.cameralib.filter.Filter

import java.io.File
import java.nio.ByteBuffer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class CaptureGLRender(
    private val mCameraHandler: CameraHandler,
    private val mVideoEncoder: TextureMovieEncoder,
    private val mOutputFile: File,
    private val defaultFilter: Filter,
    private val watermarkBitmap: Bitmap,
    private val listener: ColorPickedListener?=null
) : GLSurfaceView.Renderer {
    companion object {
        private const val TAG = "GlRenderer"
        /**
         * RECORDING_RESUMED marks a surface that was recreated while the encoder kept recording,
         * so the next frame only refreshes the encoder's shared context instead of starting a new
         * recording.
         */
        private const val RECORDING_OFF = 0
        private const val RECORDING_ON = 1
        private const val RECORDING_RESUMED = 2
        private const val VERBOSE = true
    }

    private var mFullScreen: FullFrameRect? = null

    private var bitmapMode=false

    /**
     * Filled from the SurfaceTexture on every drawn frame and passed to drawFrame with the
     * texture.
     */
    private val mSTMatrix = FloatArray(16)
    private var mTextureId = 0
    var colorPick=false
    var pointColorPick= PointF()
    /**
     * Coordinates are taken with y measured from the top; onDrawFrame reads the GL row
     * targetHeight - 1 - y, so on a 1920-pixel-high surface y = 0 maps to row 1919.
     */
    fun readPixelColorAt(x:Float,y:Float){
        colorPick=true
        pointColorPick= PointF(x,y)
    }


    val isImageMode:Boolean
        get()=bitmapMode

    /**
     * Frees the GL-side objects and resets the incoming size to -1, which makes onDrawFrame skip
     * drawing until setCameraPreviewSize or loadBitmapTexture sets a size again.
     */
    fun notifyPausing() {
        if (surfaceTexture != null) {
            Log.d(TAG, "renderer pausing -- releasing SurfaceTexture")
            surfaceTexture!!.release()
            surfaceTexture = null
        }
        if (mFullScreen != null) {
            mFullScreen!!.release(false)
            mFullScreen = null
        }
        watermark?.release()
        watermark=null
        mIncomingWidth = -1
        mIncomingHeight = -1
    }


    var surfaceTexture: SurfaceTexture? = null
        private set
    @Volatile
    var drawWatermark = true

    var surfaceForBitmap:Surface?=null

    private var targetWidth = 0
    private var targetHeight = 0
    private var mRecordingEnabled = false
    /**
     * Stays -1 until onSurfaceCreated sets it; onDrawFrame throws on any value it does not know,
     * so drawing before surface creation fails.
     */
    private var mRecordingStatus = -1
    private var mFrameCount = -1
    private var mIncomingSizeUpdated = false
    /**
     * Passed as the first argument of setTexSize whenever the incoming size is reapplied;
     * recording start passes 0f there instead.
     */
    var myVariable = 0f
    private var mIncomingWidth = -1
    private var mIncomingHeight = -1

    /**
     * Only stores the flag; the encoder is started or stopped on the next onDrawFrame, on the GL
     * thread that owns the EGL context.
     */
    fun changeRecordingState(isRecording: Boolean) {
        Log.d(TAG, "changeRecordingState: was $mRecordingEnabled now $isRecording")
        mRecordingEnabled = isRecording
    }

    var watermark: Watermark?=null






    private var mCurrentFilter: Filter? = defaultFilter

    private var newFilter: Filter? = null
    /**
     * The filter is held as pending and applied by updateFilter during the next drawn frame,
     * because the program must be built on the GL thread.
     */
    fun changeFilter(filter: Filter) {
        newFilter = filter
    }




    fun updateFilter() {
        // The program is rebuilt when the name changes, when the new configuration is non-null and
        // differs, or when any configuration entry is dirty; a filter with the same name, an equal
        // configuration and no dirty entries keeps the old program but still becomes
        // mCurrentFilter.
        if (newFilter?.name != mCurrentFilter?.name || (newFilter?.configurationFilter != null && newFilter?.configurationFilter !=  mCurrentFilter?.configurationFilter) || newFilter?.configurationFilter?.configurations?.any { it.dirty }==true) {
            mFullScreen!!.changeProgram(Texture2dProgram(newFilter))
            // The new program has not received setTexSize yet, so the size update is forced for
            // this frame and image mode is carried over.
            mIncomingSizeUpdated = true
            mFullScreen!!.program?.imageMode=bitmapMode
        }
        mCurrentFilter = newFilter
        newFilter = null
        // Dirty flags are cleared after the check so the same settings do not rebuild the program
        // again on the next change.
        mCurrentFilter?.configurationFilter?.configurations?.forEach {
            it.dirty=false
        }
    }

    /**
     * Records the size of the incoming camera preview frames.
     */
    fun setCameraPreviewSize(width: Int, height: Int) {
        Log.d(
            TAG,
            "setCameraPreviewSize mIncomingWidth $width mIncomingHeight$height targetWidth $targetWidth targetHeight $targetHeight"
        )
        mIncomingWidth = width
        mIncomingHeight = height
        mIncomingSizeUpdated = true
        // The frame rectangle and watermark are resized to the surface size, not the preview size;
        // the preview size reaches the program through mIncomingSizeUpdated on the next frame.
        mFullScreen?.changeSize(targetWidth, targetHeight)
        watermark?.changeSize(targetWidth, targetHeight)

    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        Log.d(TAG, "onSurfaceCreated")
        // Reading the encoder's state lets a recording that outlived the old surface resume
        // instead of being restarted.
        mRecordingEnabled = mVideoEncoder.isRecording()
        mRecordingStatus = if (mRecordingEnabled) {
            RECORDING_RESUMED
        } else {
            RECORDING_OFF
        }
        val program = Texture2dProgram(mCurrentFilter)
        mFullScreen = FullFrameRect(program)
        // The texture belongs to this GL context and the SurfaceTexture is bound to it; the camera
        // side receives it through a message.
        mTextureId = mFullScreen!!.createTextureObject()
        surfaceTexture = SurfaceTexture(mTextureId)
        mCameraHandler.sendMessage(
            mCameraHandler.obtainMessage(
                CameraHandler.MSG_SET_SURFACE_TEXTURE,
                surfaceTexture
            )
        )
        watermark = Watermark(watermarkBitmap)


    }

    private val projectionMatrix = FloatArray(16)



    override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
        mIncomingSizeUpdated = true

        Log.e(
            TAG,
            "onSurfaceChanged $width" + "x" + height + "mIncomingWidth " + mIncomingWidth + "mIncomingHeight " + mIncomingHeight
        )
        targetWidth = width
        targetHeight = height
        mFullScreen?.changeSize(width, height)
        watermark?.changeSize(width, height)
    }

    fun screenshot(){
        createBmp=true
    }

    private var createBmp = false


    override fun onDrawFrame(unused: GL10) {
        // Requires a non-null SurfaceTexture, that is, onSurfaceCreated has run and notifyPausing
        // has not run since.
        surfaceTexture!!.updateTexImage()

        if (mRecordingEnabled) {
            when (mRecordingStatus) {
                RECORDING_OFF -> {
                    Log.d(TAG, "START recording")
                    // start recording
                    mVideoEncoder.startRecording(
                        TextureMovieEncoder.EncoderConfig(
                            mOutputFile, targetWidth, targetHeight, 2000000,
                            EGL14.eglGetCurrentContext(), mIncomingWidth, mIncomingHeight,mCurrentFilter,drawWatermark
                        )
                    )
                    // Recording start reapplies the texture size with 0f as the first argument
                    // instead of myVariable.
                    mFullScreen!!.program?.setTexSize(
                        0f,
                        mIncomingWidth,
                        mIncomingHeight,
                        targetWidth,
                        targetHeight
                    )
                    mRecordingStatus = RECORDING_ON
                }
                RECORDING_RESUMED -> {
                    Log.d(TAG, "RESUME recording")
                    // The surface was recreated, so the encoder is handed the new current EGL
                    // context.
                    mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext())
                    mRecordingStatus = RECORDING_ON
                }
                RECORDING_ON -> {
                }
                else -> throw RuntimeException("unknown status $mRecordingStatus")
            }
        } else {
            when (mRecordingStatus) {
                RECORDING_ON, RECORDING_RESUMED -> {
                    Log.d(TAG, "STOP recording")
                    mVideoEncoder.stopRecording()
                    mRecordingStatus = RECORDING_OFF
                }
                RECORDING_OFF -> {
                }
                else -> throw RuntimeException("unknown status " + mRecordingStatus)
            }
        }

        // The texture id and frame go to the encoder on every frame, before the size check,
        // whether or not recording is active.
        mVideoEncoder.setTextureId(mTextureId)
        mVideoEncoder.frameAvailable(surfaceTexture!!)

        if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
            // Texture size isn't set yet; skip drawing.
            Log.i(TAG, "Drawing before incoming texture size set; skipping")
            return
        }
        if (newFilter != null) {
            updateFilter()
        }


        // setTexSize runs once per change in preview, surface, bitmap or filter, not on every
        // frame.
        if (mIncomingSizeUpdated) {
            mFullScreen!!.program?.setTexSize(
                myVariable,
                mIncomingWidth,
                mIncomingHeight,
                targetWidth,
                targetHeight
            )
            mIncomingSizeUpdated = false
        }

        // Draw the video frame.
        surfaceTexture!!.getTransformMatrix(mSTMatrix)
        mFullScreen!!.drawFrame(mTextureId, mSTMatrix)



        if (drawWatermark){
            watermark?.draw()
        }

        // Pixels are read after the frame and watermark are drawn, so the screenshot shows the
        // filtered image and the watermark when it is enabled.
        if (createBmp){
            createBmp=false
            val bmp=createBitmap()

            mCameraHandler.sendMessage(
                mCameraHandler.obtainMessage(
                    CameraHandler.MSG_BITMAP_AVAILABLE,
                    bmp
                )
            )

        }
        if (colorPick){
            colorPick=false


            // Four bytes hold one RGBA pixel; alpha is read but not used.
            val buf = ByteBuffer.allocateDirect(4)
            GLES20.glReadPixels(
                pointColorPick.x.toInt(),
                targetHeight - 1 - pointColorPick.y.toInt(),
                1,
                1,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                buf
            )

            // %02X prints each byte as two unsigned hex digits, so bytes FF, 80, 00 give
            // "#FF8000", which parseColor turns into an opaque color.
            val r= String.format("%02X", buf.get(0))
            val g= String.format("%02X", buf.get(1))
            val b= String.format("%02X", buf.get(2))
            val color=Color.parseColor("#"+r+g+b)

            mCameraHandler.sendMessage(
                mCameraHandler.obtainMessage(
                    CameraHandler.MSG_COLOR_PICKED,
                    color
                )
            )
        }
    }

    /**
     * Reads the whole surface at target size, which needs width × height × 4 bytes, for example
     * 8,294,400 bytes at 1080 × 1920.
     */
    private fun createBitmap(): Bitmap {
        val snapshotWidth = targetWidth
        val snapshotHeight = targetHeight
        val bitmapBuffer = ByteBuffer.allocateDirect(snapshotHeight * snapshotWidth * 4)
        GLES20.glReadPixels(
            0,
            0,
            snapshotWidth,
            snapshotHeight,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            bitmapBuffer
        )

        // GL rows start at the bottom, so flip vertically
        val matrix = Matrix()
        // Scale 1, -1 mirrors rows so the bottom-up GL rows appear top-down in the returned
        // bitmap.
        matrix.setScale(1f, -1f)
        val bitmap=Bitmap.createBitmap(snapshotWidth, snapshotHeight, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(bitmapBuffer)

        return Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
        )
    }

    private fun drawBox() {
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        GLES20.glScissor(0, 0, 100, 100)
        GLES20.glClearColor(1f, 1f, 1f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }

    /**
     * The bitmap is drawn with a Canvas into a Surface that feeds the camera SurfaceTexture, so it
     * passes through the same texture, filter and encoder path as preview frames; mFullScreen must
     * exist, so the GL surface must already be created.
     */
    fun loadBitmapTexture(bitmap: Bitmap) {
        releaseBirmapTexture()

        surfaceTexture?.setDefaultBufferSize(bitmap.width,bitmap.height)

        surfaceForBitmap= Surface(surfaceTexture)
        val canvas: Canvas? = surfaceForBitmap?.lockCanvas(Rect(0, 0, bitmap.width, bitmap.height))
        canvas?.drawBitmap(bitmap, Matrix(), Paint())
        surfaceForBitmap?.unlockCanvasAndPost(canvas)

        // The bitmap size becomes the incoming size and forces setTexSize on the next frame.
        mIncomingHeight=bitmap.height
        mIncomingWidth=bitmap.width
        mIncomingSizeUpdated=true
        mFullScreen!!.program?.imageMode=true
        bitmapMode=true
    }

    /**
     * Turns off image mode in both the flag and the current program and releases the Surface that
     * fed the bitmap.
     */
    fun releaseBirmapTexture() {
        bitmapMode=false
        mFullScreen!!.program?.imageMode=false
        surfaceForBitmap?.release()
    }

    fun pickColor() {
    }


}
