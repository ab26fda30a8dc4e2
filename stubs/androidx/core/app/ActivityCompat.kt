// Stand-in for androidx.core.app.ActivityCompat: hands on to the platform Activity permission calls.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    fun shouldShowRequestPermissionRationale(activity: Activity, permission: String): Boolean =
        activity.shouldShowRequestPermissionRationale(permission)

    /** The answer arrives in the activity's onRequestPermissionsResult with [requestCode]. */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
