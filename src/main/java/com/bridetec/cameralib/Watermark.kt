package com.bridetec.cameralib

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log

import com.bridetec.cameralib.recorder.createProgram
import com.bridetec.cameralib.recorder.drawQuad
import com.bridetec.cameralib.recorder.floatBuffer

/**
 * Draws the watermark bitmap, blended, in the bottom-right corner of the target. The texture and
 * program are made on the first draw, on the thread that owns the GL context.
 */
class Watermark(private val bitmap: Bitmap) {
    companion object {
        private const val TAG = "Watermark"
        /** Side of the watermark square as a share of the target's shorter side. */
        private const val SCALE = 0.4f
        private const val VERTEX_SHADER = """
attribute vec4 aPosition;
attribute vec2 aTextureCoord;
varying vec2 vTextureCoord;
void main() {
    gl_Position = aPosition;
    vTextureCoord = aTextureCoord;
}
"""
        private const val FRAGMENT_SHADER = """
precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
void main() {
    gl_FragColor = texture2D(sTexture, vTextureCoord);
}
"""
    }

    private val vertices = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    // Bitmap rows start at the top, so t runs downwards.
    private val texCoords = floatBuffer(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)
    private var textureId = 0
    private var programHandle = 0
    private var created = false
    private var width = 0
    private var height = 0

    /** Only stored: callers may run on the UI thread. */
    fun changeSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun draw() {
        if (width <= 0 || height <= 0) return
        if (!created) create()
        val side = (minOf(width, height) * SCALE).toInt()
        GLES20.glViewport(width - side, 0, side, side)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Android bitmaps hold premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUseProgram(programHandle)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "sTexture"), 0)
        drawQuad(programHandle, vertices, texCoords)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glViewport(0, 0, width, height)
    }

    private fun create() {
        created = true
        programHandle = createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        Log.d(TAG, "watermark texture $textureId, program $programHandle")
    }

    /** Deletes the texture and program; a later draw makes them again. */
    fun release() {
        if (!created) return
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        GLES20.glDeleteProgram(programHandle)
        created = false
    }
}
