/*
 * Keeps the GL renderer's camera preview size in step with the capture session. Both callbacks
 * lock on the activity's screenOrientation object, so size and mode changes don't interleave with
 * other code holding that lock. onReady posts its work to the GL surface view, which then
 * reapplies the splash or full-color mode and requests a redraw.
 */
package com.bridetec.splashcam

import android.hardware.camera2.CameraCaptureSession
import android.util.Log

import com.bridetec.cameralib.GbView

class CameraSessionCallback(private val activity: MainActivity) : CameraCaptureSession.StateCallback() {
    override fun onConfigureFailed(session: CameraCaptureSession) {
        TODO("Not yet implemented")
    }

    override fun onConfigured(session: CameraCaptureSession) {
        Log.d(activity.TAG, "Camera::onConfigured")
        synchronized(activity.screenOrientation) {
            // If the camera holder or its preview size is null, that dimension is passed as 0.
            activity.captureGLRender.setCameraPreviewSize(
                activity.cameraHolder?.previewSize?.width ?: 0,
                activity.cameraHolder?.previewSize?.height ?: 0
            )
        }
    }

    override fun onReady(session: CameraCaptureSession) {
        super.onReady(session)
        Log.d(activity.TAG, "Camera::onReady")

        // View.post runs the block on the UI thread after this callback returns, rather than on
        // the camera callback's thread.
        activity.findViewById<GbView>(R.id.glSurface).post {
            synchronized(activity.screenOrientation) {
                activity.captureGLRender.setCameraPreviewSize(
                    activity.cameraHolder?.previewSize?.width ?: 0,
                    activity.cameraHolder?.previewSize?.height ?: 0
                )

                if (activity.selectSplashColorMode) {
                    activity.selectSplashMode()
                } else {
                    activity.selectFullColorMode(true)
                }

                activity.findViewById<GbView>(R.id.glSurface).requestRender()
            }
        }
    }
}
