package com.bridetec.cameralib.recorder

import android.opengl.GLES11Ext
import android.opengl.GLES20

/**
 * A quad covering the whole target, drawn with a [Texture2dProgram].
 */
class FullFrameRect(program: Texture2dProgram) {
    var program: Texture2dProgram? = program
        private set

    private val vertices = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val texCoords = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    private var width = 0
    private var height = 0

    /** Creates a texture for a SurfaceTexture to fill (GL_TEXTURE_EXTERNAL_OES). */
    fun createTextureObject(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return textures[0]
    }

    /**
     * Only stored: callers may run on the UI thread. The viewport is set when a frame is drawn.
     */
    fun changeSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /** Clears the target to black (the bars around the frame) and draws the texture over it. */
    fun drawFrame(textureId: Int, texMatrix: FloatArray) {
        if (width > 0 && height > 0) GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        program?.draw(vertices, texCoords, texMatrix, textureId)
    }

    /** Releases the old program and draws with the new one. */
    fun changeProgram(program: Texture2dProgram) {
        this.program?.release()
        this.program = program
    }

    /**
     * Pass true to delete the program while its context is current; false when the context is
     * already going away.
     */
    fun release(doEglCleanup: Boolean) {
        if (doEglCleanup) program?.release()
        program = null
    }
}
