package com.bridetec.cameralib.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionHelper {

    private const val TAG = "PermissionHelper"

    /**
     * The request code MainActivity.onRequestPermissionsResult answers with starting the camera.
     */
    private const val PERMISSIONS_FOR_APP_CAMERA = 555

    fun hasCameraPermission(activity: Activity): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Asks for the camera. Once the user has denied it, the system dialog is shown again only when
     * requestIfDenied is true.
     */
    fun requestCameraPermission(activity: Activity, requestIfDenied: Boolean) {
        if (!requestIfDenied &&
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
        ) {
            Log.w(TAG, "Camera permission was denied before, not asking again")
            return
        }
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), PERMISSIONS_FOR_APP_CAMERA)
    }
}
