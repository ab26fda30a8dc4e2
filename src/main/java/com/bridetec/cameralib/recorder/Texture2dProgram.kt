package com.bridetec.cameralib.recorder

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Log

import com.bridetec.cameralib.filter.Filter
import com.bridetec.splashcam.filter.SplashFilter

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

private const val TAG = "Texture2dProgram"

private const val VERTEX_SHADER = """
uniform mat4 uMVPMatrix;
uniform mat4 uTexMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;
void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = (uTexMatrix * aTextureCoord).xy;
}
"""

private const val FRAGMENT_HEADER = """
#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
"""

private const val FRAGMENT_FULL_COLOR = FRAGMENT_HEADER + """
void main() {
    gl_FragColor = texture2D(sTexture, vTextureCoord);
}
"""

/** A pixel within uThreshold (RGB distance) of a picked colour keeps its colour; others go grey. */
private const val FRAGMENT_SPLASH = FRAGMENT_HEADER + """
uniform vec3 uColor0;
uniform vec3 uColor1;
uniform float uThreshold;
void main() {
    vec4 c = texture2D(sTexture, vTextureCoord);
    if (distance(c.rgb, uColor0) > uThreshold && distance(c.rgb, uColor1) > uThreshold) {
        float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));
        c = vec4(l, l, l, c.a);
    }
    gl_FragColor = c;
}
"""

/** Far outside the RGB unit cube: no pixel lies within any threshold of it. */
private val NO_COLOR = floatArrayOf(-10f, -10f, -10f)

/**
 * Compiles and links a program. A failure is logged and 0 is returned, so drawing goes on without
 * throwing (under Robolectric every GL call returns 0).
 */
internal fun createProgram(vertexSource: String, fragmentSource: String): Int {
    val vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
    val fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
    val program = GLES20.glCreateProgram()
    GLES20.glAttachShader(program, vs)
    GLES20.glAttachShader(program, fs)
    GLES20.glLinkProgram(program)
    val status = IntArray(1)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
    GLES20.glDeleteShader(vs)
    GLES20.glDeleteShader(fs)
    if (status[0] != GLES20.GL_TRUE) {
        Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program))
        GLES20.glDeleteProgram(program)
        return 0
    }
    return program
}

private fun loadShader(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] == 0) {
        Log.e(TAG, "Could not compile shader $type: " + GLES20.glGetShaderInfoLog(shader))
    }
    return shader
}

/** Draws a triangle strip of four vertices through the program's aPosition and aTextureCoord. */
internal fun drawQuad(programHandle: Int, vertices: FloatBuffer, texCoords: FloatBuffer) {
    val position = GLES20.glGetAttribLocation(programHandle, "aPosition")
    val texCoord = GLES20.glGetAttribLocation(programHandle, "aTextureCoord")
    GLES20.glEnableVertexAttribArray(position)
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertices)
    GLES20.glEnableVertexAttribArray(texCoord)
    GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords)
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    GLES20.glDisableVertexAttribArray(position)
    GLES20.glDisableVertexAttribArray(texCoord)
}

/** A direct float buffer for vertex data. */
internal fun floatBuffer(vararg values: Float): FloatBuffer =
    ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(values).also { it.position(0) }

/**
 * Draws the external OES texture (camera frame or gallery picture) through the shader that the
 * filter names: the splash shader for [SplashFilter], plain colours otherwise.
 */
class Texture2dProgram(filter: Filter?) {
    private val splash = filter?.name == SplashFilter.NAME
    private val programHandle =
        createProgram(VERTEX_SHADER, if (splash) FRAGMENT_SPLASH else FRAGMENT_FULL_COLOR)
    private val mvpMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private val threshold: Float
    private val color0: FloatArray
    private val color1: FloatArray

    /**
     * True when the texture holds a gallery picture, drawn upright; camera frames are turned a
     * quarter by the texture matrix, so their width and height swap on screen.
     */
    var imageMode = false

    init {
        val configs = filter?.configurationFilter?.configurations.orEmpty()
        fun value(name: String) = configs.firstOrNull { it.name == name }?.currentValue ?: Int.MIN_VALUE
        fun color(r: String, g: String, b: String): FloatArray {
            val c = intArrayOf(value(r), value(g), value(b))
            return if (c.any { it == Int.MIN_VALUE }) NO_COLOR
            else FloatArray(3) { c[it] / 1000f }
        }
        threshold = value(SplashFilter.THRESHOLD) / 100f
        color0 = color(SplashFilter.RED, SplashFilter.GREEN, SplashFilter.BLUE)
        color1 = color(SplashFilter.RED1, SplashFilter.GREEN1, SplashFilter.BLUE1)
    }

    /**
     * Scales the quad so the incoming frame keeps its aspect ratio and fits inside the target.
     */
    fun setTexSize(unused: Float, incomingWidth: Int, incomingHeight: Int, targetWidth: Int, targetHeight: Int) {
        Matrix.setIdentityM(mvpMatrix, 0)
        if (incomingWidth <= 0 || incomingHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) return
        val frameAspect = if (imageMode) incomingWidth.toFloat() / incomingHeight
        else incomingHeight.toFloat() / incomingWidth
        val targetAspect = targetWidth.toFloat() / targetHeight
        if (frameAspect > targetAspect) {
            Matrix.scaleM(mvpMatrix, 0, 1f, targetAspect / frameAspect, 1f)
        } else {
            Matrix.scaleM(mvpMatrix, 0, frameAspect / targetAspect, 1f, 1f)
        }
    }

    /** Draws a triangle strip of four vertices with the texture bound as external OES. */
    fun draw(vertices: FloatBuffer, texCoords: FloatBuffer, texMatrix: FloatArray, textureId: Int) {
        GLES20.glUseProgram(programHandle)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "sTexture"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programHandle, "uMVPMatrix"), 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programHandle, "uTexMatrix"), 1, false, texMatrix, 0)
        if (splash) {
            GLES20.glUniform3fv(GLES20.glGetUniformLocation(programHandle, "uColor0"), 1, color0, 0)
            GLES20.glUniform3fv(GLES20.glGetUniformLocation(programHandle, "uColor1"), 1, color1, 0)
            GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "uThreshold"), threshold)
        }
        drawQuad(programHandle, vertices, texCoords)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES20.glUseProgram(0)
    }

    /** Deletes the program; needs the GL context it was made on. */
    fun release() {
        Log.d(TAG, "deleting program $programHandle")
        GLES20.glDeleteProgram(programHandle)
    }
}
