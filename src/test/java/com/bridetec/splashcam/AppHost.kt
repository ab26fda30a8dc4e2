package com.bridetec.splashcam

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraCaptureSession
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.util.Size
import com.bridetec.cameralib.GbView
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.opengles.GL10

/**
 * What the device and the GL thread give the app under Robolectric: cameras on the camera service,
 * a GL10 handle, and the renderer calls that GLSurfaceView makes once it has a surface.
 */
object AppHost {
    val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    fun addCamera(id: String, facing: Int, size: Size = Size(1920, 1080)) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(size).build())
        }
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera(id, characteristics)
    }

    /** onSurfaceCreated, onSurfaceChanged with the view's size, and one frame. */
    fun surfaceUp(activity: MainActivity) {
        val view = activity.findViewById<GbView>(R.id.glSurface)
        view.mRenderer.onSurfaceCreated(gl, null)
        view.mRenderer.onSurfaceChanged(gl, view.width, view.height)
        view.mRenderer.onDrawFrame(gl)
    }

    /** Camera thread and main looper run to onReady, past CameraHolder's 500 ms delay. */
    fun settle() = repeat(3) {
        val main = Looper.getMainLooper()
        shadowOf(main).idle()
        ShadowLooper.getAllLoopers().filter { it != main && it.thread.isAlive }.forEach { shadowOf(it).idle() }
        shadowOf(main).idleFor(Duration.ofSeconds(1))
    }
}

/**
 * Robolectric's camera device posts the session callbacks to the handler it is given; Android posts
 * them to the calling thread's looper when that handler is null, as CameraHolder passes it.
 * Registered in robolectric.properties.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class CameraDeviceHost : ShadowCameraDeviceImpl() {
    companion object {
        /** Set by a test: createCaptureSession throws it, and [failedOn] keeps the calling thread. */
        var failure: Exception? = null
        var failedOn: Thread? = null
    }

    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) {
        failure?.let { failedOn = Thread.currentThread(); throw it }
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
    }
}
