package com.bridetec.cameralib

/**
 * Listener type that CaptureGLRender accepts. Picked colours reach the activity through
 * CameraHandler.MSG_COLOR_PICKED, so it declares no members.
 */
interface ColorPickedListener
