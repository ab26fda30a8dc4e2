/*
 * Opens an Android camera2 device and streams a repeating preview into a SurfaceTexture given by
 * the caller. openCamera takes the open/close semaphore and lets setUpCameraOutputs choose a
 * camera ID and preview size. It then starts a background HandlerThread and opens the device. The
 * device callbacks release the semaphore, and on success createCameraPreviewSession builds the
 * session, starts the preview after a 500 ms delay and then reports onReady to the caller's
 * callback. closeCamera takes the same semaphore, so it waits for a pending open to reach a device
 * callback before it tears down the session, the device and the thread.
 */
package com.bridetec.cameralib

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.SurfaceView
import java.util.Arrays
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.Semaphore

/**
 * The Activity supplies the camera service and the current display rotation. The chosen preview
 * size and sensor orientation live in the companion object, so every instance shares them.
 */
class CameraHolder(private val mContext: Activity) {
    /**
     * Held from the start of openCamera until a device callback or a catch block releases it, and
     * for the whole of closeCamera. With one permit, an open and a close never overlap.
     */
    private val mCameraOpenCloseLock = Semaphore(1)
    private var mBackgroundHandlerThread: HandlerThread? = null
    /**
     * Set by setUpCameraOutputs to the first camera that passes its filters. openCamera checks
     * isInitialized to tell whether any camera was ever found.
     */
    private lateinit var mCameraID: String
    /**
     * Holds a LENS_FACING value to skip, not to use. With the default 0 (LENS_FACING_FRONT), the
     * front camera is skipped. It is read only when openCamera runs.
     */
    var cameraLens: Int = 0
    /**
     * Becomes true once the repeating preview request has been submitted.
     */
    private var done: Boolean = false

    private var mBackgroundHandler: Handler? = null
    private var mCameraDevice: CameraDevice? = null
    private var mCaptureSession: CameraCaptureSession? = null
    /**
     * Built fresh on the SurfaceTexture path. onConfigured then adds focus and exposure settings
     * before the repeating request is built from it.
     */
    private lateinit var mPreviewRequestBuilder: CaptureRequest.Builder
    private val TAG = CameraHolder::class.java.simpleName

    /**
     * Returns the shared companion value, which stays 1080x1080 until a camera has been set up.
     */
    val previewSize: Size
        get() = mPreviewSize

    /**
     * Read only when mSTexture has never been assigned. That branch adds a target to an
     * mPreviewRequestBuilder that must already exist.
     */
    lateinit var mSurfaceView: SurfaceView
    lateinit var mSTexture: SurfaceTexture

    // Elegir el sensor y tamaño de preview
    private fun chooseOptimalSize(choices:  Array<Size>,
                          textureViewWidth:  Int, textureViewHeight: Int): Size {

        // Sizes that pass the ratio test are split by whether they cover the target in both
        // dimensions. For a 1920x1080 target with choices 2560x1440, 1920x1080, 1280x720 and
        // 4032x3024: the 4:3 size fails the ratio test, the first two are big enough, and 1280x720
        // is not.
        val bigEnough = ArrayList<Size>()
        val notBigEnough = ArrayList<Size>()

        for (option in choices) {
            val ratio = option.width.toFloat() / option.height
            // Only sizes at least as wide as the target ratio are kept. For a 1080x1920 target
            // (0.5625), 1920x1080 (1.78) and an exact 1080x1920 both qualify.
            if (ratio >= (textureViewWidth.toFloat() / textureViewHeight))
            {
                if (option.width >= textureViewWidth && option.height >= textureViewHeight)
                    bigEnough.add(option)
                else
                    notBigEnough.add(option)
            }
        }
        // Takes the smallest size that covers the target (1920x1080 in the example). Failing that,
        // it takes the largest one that falls short.
        if (bigEnough.size > 0) {
            return Collections.min(bigEnough, CompareSizesByArea())
        } else if (notBigEnough.size > 0) {
            return Collections.max(notBigEnough, CompareSizesByArea())
        } else {
            // No size passed the ratio test, so the first size the AVC encoder accepts is used
            // instead.
            Log.e(TAG, "Couldn't find any suitable preview size")

            for(choice: Size in choices) {
                if (checkEncoder(choice)) {
                    Log.e(TAG, "Using the first choice")
                    return choice
                }
            }

            Log.e(TAG, "And couldn't find an encodable resolution")

            // Last resort when the encoder rejects every size. An empty array would throw here.
            return choices[0]
        }
    }

    /**
     * Only flips the stored direction; an open camera is unaffected until openCamera runs again.
     * Any value other than LENS_FACING_BACK, such as an external lens, becomes BACK.
     */
    fun switchCamera() {
        if (cameraLens == CameraCharacteristics.LENS_FACING_BACK)
        {
            cameraLens = CameraCharacteristics.LENS_FACING_FRONT
        }
        else
        {
            cameraLens = CameraCharacteristics.LENS_FACING_BACK
        }
    }


    /**
     * Sets up member variables related to camera.
     */
    private fun setUpCameraOutputs(desiredWidth:Int, desiredHeight:Int,
                                   deviceStateCallback: CameraCaptureSession.StateCallback) {

        // Takes the first camera in cameraIdList whose facing differs from cameraLens and that
        // reports a stream configuration map, then returns at once. If none qualifies, mCameraID
        // keeps whatever it held before.
        val manager = mContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            for (cameraID in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraID)

                // Skip the camera facing the direction stored in cameraLens
                val cameraDirection = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (cameraDirection != null &&
                        cameraLens == cameraDirection) {
                    continue
                }

                val map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

                if (map == null) {
                    continue
                }

                // Example: a display at ROTATION_0 with a sensor mounted at 90 degrees swaps, so a
                // requested 1080x1920 is matched against the sizes as 1920x1080.
                val rotation = mContext.windowManager.defaultDisplay.rotation

                // Written to the companion before areDimensionsSwapped runs, because that method
                // reads it from there.
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
                val swappedDimensions = areDimensionsSwapped(rotation)
                var rotatedPreviewWidth = desiredWidth
                var rotatedPreviewHeight = desiredHeight
                if (swappedDimensions) {
                    rotatedPreviewWidth = desiredHeight
                    rotatedPreviewHeight = desiredWidth
                }
                // These are the sizes the camera can deliver to a SurfaceTexture, which is the
                // kind of surface built in createCameraPreviewSession.
                val outputSizes = map.getOutputSizes(SurfaceTexture::class.java)

                mPreviewSize = chooseOptimalSize(outputSizes, rotatedPreviewWidth, rotatedPreviewHeight)
                Log.d(TAG, "Preview Size width "+mPreviewSize.width+" height "+mPreviewSize.height);

                mCameraID = cameraID
                return
            }
        } catch (ce: CameraAccessException) {
            // A CameraAccessException is only logged, and a NullPointerException is dropped
            // without a log. Either way, openCamera then sees whatever mCameraID held before.
            Log.e(TAG, ce.toString())
        } catch (npe: NullPointerException) {
        }
    }


    /**
     * Probes whether an H.264 encoder accepts the size by configuring one for Surface input at 2
     * Mbps, 15 fps and a keyframe every second. Any exception while creating or configuring the
     * encoder yields false.
     */
    private fun checkEncoder(size:  Size): Boolean {
        try {
            // create a video format with the width and height
            val format = MediaFormat.createVideoFormat("video/avc", size.width, size.height);

            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            format.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);

            format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);

            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            Log.d("CAMERA", "format: " + format);

            val codec = MediaCodec.createEncoderByType("video/avc");
            // The codec is released whether or not configure throws, so a probe never keeps an
            // encoder instance.
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } finally {
                codec.release()
            }

            return true;
        } catch (e :Exception) {
            e.printStackTrace()
        }

        return false;
    }

    /**
     * Determines if the dimensions are swapped given the phone's current rotation.
     *
     * @param displayRotation The current rotation of the display
     *
     * @return true if the dimensions are swapped, false otherwise.
     */
    private fun areDimensionsSwapped(displayRotation:  Int): Boolean {
        // Example: a 90-degree sensor on a display at ROTATION_0 gives true, and the same sensor
        // at ROTATION_90 gives false. An unknown rotation is logged and treated as not swapped.
        var swappedDimensions = false
        when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 ->
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swappedDimensions = true
                }
            Surface.ROTATION_90, Surface.ROTATION_270 ->
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swappedDimensions = true
                }
            else ->
                Log.e(TAG, "Display rotation is invalid: " + displayRotation)
        }
        return swappedDimensions
    }

    /**
     * Without the CAMERA permission the call throws SecurityException, which is logged and returns
     * the permit. On every other path, the permit taken below is returned by whichever device
     * callback fires or by a catch block.
     */
    @SuppressLint("MissingPermission")
    fun openCamera(surfaceTexture: SurfaceTexture, width: Int, height: Int,
                   deviceStateCallback: CameraCaptureSession.StateCallback) {
        try {
            // Preven abrir la camara mas de una vez
            mCameraOpenCloseLock.acquire()

            // Assigned before setup, so createCameraPreviewSession always takes the SurfaceTexture
            // path after this call.
            mSTexture = surfaceTexture
            val manager = mContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager

            setUpCameraOutputs(width, height,deviceStateCallback)
            // No camera passed the filters, or the setup failed: there is nothing to open.
            if (!this::mCameraID.isInitialized) {
                mCameraOpenCloseLock.release()
                return
            }

            // Started only once a camera is found, because the device callbacks, and through them
            // the session callbacks, run on this thread.
            startBackgroundThread()

            // onOpened hands over to createCameraPreviewSession on the background thread. A
            // disconnect or an error closes the device and clears the field, while the thread
            // keeps running.
            manager.openCamera(mCameraID, object : CameraDevice.StateCallback() {
                override fun onOpened(cameraDevice:  CameraDevice) {
                    mCameraOpenCloseLock.release()
                    mCameraDevice = cameraDevice
                    createCameraPreviewSession(deviceStateCallback)
                }

                override fun onDisconnected(cameraDevice:  CameraDevice) {
                    mCameraOpenCloseLock.release()
                    cameraDevice.close()
                    mCameraDevice = null
                }

                override fun onError(cameraDevice:  CameraDevice,  error: Int) {
                    mCameraOpenCloseLock.release()
                    cameraDevice.close()
                    mCameraDevice = null
                }

            }, mBackgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e("mr", "OpenCamera - Camera Access Exception")
            mCameraOpenCloseLock.release()
        } catch  (e:  IllegalArgumentException) {
            e.printStackTrace()
            Log.e("mr", "OpenCamera - Illegal Argument Exception")
            mCameraOpenCloseLock.release()
        } catch  (e:  SecurityException) {
            Log.e("mr", "OpenCamera - Security Exception")
            mCameraOpenCloseLock.release()
        } catch  (e:  InterruptedException) {
            // The acquire itself was interrupted, so no permit is held and none is returned.
            Log.e("mr", "OpenCamera - Interrupted Exception")
        }
    }

    /**
     * Starts a background thread and its Handler.
     */
    private fun startBackgroundThread() {
        // Each call replaces the references with a new thread, and stopBackgroundThread can stop
        // only the latest one.
        Log.d("CAMERAHOLDER", "startBackgroundThread")
        mBackgroundHandlerThread = HandlerThread("CopyDrawThread")
        mBackgroundHandlerThread!!.start()
        mBackgroundHandler = Handler(mBackgroundHandlerThread!!.looper)
    }

    /**
     * Stops the background thread and its Handler.
     */
    private fun stopBackgroundThread() {
        Log.d("CAMERAHOLDER", "stopBackgroundThread")
        if (mBackgroundHandlerThread == null)
        {
            return
        }
        Log.d("CAMERAHOLDER", "stopBackgroundThread not null")
        // quitSafely lets messages that are already due run but drops delayed ones. Closing within
        // 500 ms of onConfigured therefore cancels the pending preview start.
        mBackgroundHandlerThread?.quitSafely()
        try {
            // On the thread itself (a failed session setup) there is nothing to wait for: its
            // looper ends once this message returns.
            if (Thread.currentThread() != mBackgroundHandlerThread) {
                mBackgroundHandlerThread?.join()
            }
            mBackgroundHandlerThread = null
            mBackgroundHandler = null
            Log.d("CAMERAHOLDER", "stopBackgroundThread after join")
        } catch (e:  InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
    * Creates a new [CameraCaptureSession] for camera preview.
    */
    private fun createCameraPreviewSession(deviceStateCallback: CameraCaptureSession.StateCallback) {
        try {

            lateinit var surface:Surface

            // mSTexture is assigned in openCamera before the device opens, so this branch builds a
            // new preview request with the buffer sized to mPreviewSize.
            if(this::mSTexture.isInitialized)
            {
                mSTexture.setDefaultBufferSize(mPreviewSize.width,mPreviewSize.height)

                surface =  Surface(mSTexture)

                mPreviewRequestBuilder=  mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                mPreviewRequestBuilder.addTarget(surface)
            } else
            {
                // Adds the view's surface as a target to a builder from an earlier session.
                val surfaceHolder = mSurfaceView.holder
                surface = surfaceHolder.surface
                mPreviewRequestBuilder.addTarget(surface)
            }

            // Here, we create a CameraCaptureSession for
            // camera preview.
            mCameraDevice!!.createCaptureSession(Arrays.asList(
                    surface),
                object : CameraCaptureSession.StateCallback() {
                    // Runs on the background thread, because the session was created from onOpened
                    // with a null handler. If a disconnect or an error has cleared the device in
                    // the meantime, the method stops here.
                    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                        if (null == mCameraDevice) {
                            return
                        }
                        // When the session is ready, we start displaying the preview.
                        mCaptureSession = cameraCaptureSession
                        // Auto focus should be continuous for camera preview.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        // Flash is automatically enabled when necessary.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)

                        // Finally, we start displaying the camera preview after a short delay.
                        Handler().postDelayed( {

                            // The Handler() above is bound to the background thread's looper, so
                            // this block runs there 500 ms later. onReady is called by hand only
                            // after the repeating request is accepted; on a failure it is only
                            // logged and onReady is not called.
                            try {
                                mCaptureSession?.setRepeatingRequest(mPreviewRequestBuilder.build(),
                                        null, mBackgroundHandler)
                                done = true
                                deviceStateCallback.onReady(cameraCaptureSession)
                            } catch  (e: CameraAccessException) {
                                Log.e(TAG, "Failed to start camera preview because it couldn't access camera", e)
                            } catch  ( e: IllegalStateException) {
                                Log.e(TAG, "Failed to start camera preview.", e)
                            }
                        }, 500)
                    }

                    // Called on the background thread itself, which is why stopBackgroundThread
                    // skips the join in this case. The device stays open.
                    override fun onConfigureFailed(cameraCaptureSession:  CameraCaptureSession) {
                        Log.e("mr", "createCaptureSession Failed")
                        stopBackgroundThread()
                    }
                }, null
            )
        } catch  (e: CameraAccessException) {
            // Session creation threw at once. The thread is stopped, and the device stays open.
            Log.e("mr", "createCameraPreviewSession")
            stopBackgroundThread()
        } catch  (e:  IllegalStateException) {
            Log.e("mr", "createCameraPreviewSession IllegalStateException")
            stopBackgroundThread()
        }
    }

    /**
     * Closes the current [CameraDevice].
     */
    fun closeCamera() {
        // Waits for any open still in progress, then closes the session, then the device, and
        // stops the background thread last.
        try {
            mCameraOpenCloseLock.acquire()

            if (mCaptureSession != null) {
                mCaptureSession?.close()
                mCaptureSession = null
            }
            if (mCameraDevice != null) {
                mCameraDevice?.close()
                mCameraDevice = null
            }
            stopBackgroundThread()
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            mCameraOpenCloseLock.release()
        }
    }


    // Compares two sizes by their area
    class CompareSizesByArea : Comparator<Size> {

        /**
         * Only the sign of the area difference is returned, so equal areas compare as 0. For
         * example, 1920x1080 and 1440x1440 are both 2,073,600.
         */
        override fun compare(lhs: Size, rhs: Size): Int {
            // We cast here to ensure the multiplications won't overflow
            return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
        }
    }


    /**
     * setUpCameraOutputs writes both values. areDimensionsSwapped reads sensorOrientation, and
     * createCameraPreviewSession sizes the SurfaceTexture buffer from mPreviewSize.
     */
    companion object {
        var mPreviewSize: Size =   Size(1080, 1080)
        var sensorOrientation: Int = 0
    }
}
