/*
 * Draws ARCore's camera image as the background. createOnGlThread must run first on the GL thread:
 * it makes the external texture and the program. After that, draw runs once per frame. It redraws
 * a fixed full-screen quad, and it recomputes that quad's texture coordinates only when the
 * display geometry changes. Between frames the mapping is kept in quadTexCoords.
 */
package com.branotor.cloud.rendering

import android.content.Context
import android.opengl.GLES11Ext
import android.opengl.GLES30
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** A direct, native-order buffer holding values, as GL's client-side arrays need. */
internal fun floatBufferOf(vararg values: Float): FloatBuffer =
    ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(values); position(0) }

/**
 * Draws the camera image, which ARCore streams into an external OES texture, as a full-screen quad
 * behind the scene.
 */
internal class ARCoreBackgroundRenderer {
    /** The camera texture's name, handed to the session; -1 until createOnGlThread. */
    var textureId = -1
        private set
    private var program = 0
    /**
     * The screen's corners in normalized device coordinates, ordered (-1,-1), (1,-1), (-1,1),
     * (1,1) so that a triangle strip covers the whole screen.
     */
    private val quadCoords = floatBufferOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    /**
     * All zeros until draw sees a display-geometry change and fills them with the matching
     * camera-image coordinates.
     */
    private val quadTexCoords = floatBufferOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)

    fun createOnGlThread(context: Context) {
        val textures = IntArray(1)
        GLES30.glGenTextures(1, textures, 0)
        textureId = textures[0]
        // External OES textures allow no mipmaps, so only clamp-to-edge wrapping and plain linear
        // filtering are set here.
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        program = MXTShader.LoadShaders(VERTEX, FRAGMENT)
    }

    /** Draws nothing until the session delivers its first camera image. */
    fun draw(frame: Frame) {
        // The coordinates are updated before the timestamp check, so they are already correct when
        // the first image arrives.
        if (frame.hasDisplayGeometryChanged()) {
            frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, quadCoords,
                Coordinates2d.TEXTURE_NORMALIZED, quadTexCoords)
        }
        if (frame.timestamp == 0L) return

        // With depth testing and depth writes off, the quad never occludes anything. Depth is
        // restored at the end so that later draws test against each other normally.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthMask(false)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES30.glUseProgram(program)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "u_Texture"), 0)
        val position = GLES30.glGetAttribLocation(program, "a_Position")
        val texCoord = GLES30.glGetAttribLocation(program, "a_TexCoord")
        // The attributes are client-side arrays of 2 tightly packed floats (stride 0), which is
        // why floatBufferOf makes direct buffers.
        GLES30.glVertexAttribPointer(position, 2, GLES30.GL_FLOAT, false, 0, quadCoords)
        GLES30.glVertexAttribPointer(texCoord, 2, GLES30.GL_FLOAT, false, 0, quadTexCoords)
        GLES30.glEnableVertexAttribArray(position)
        GLES30.glEnableVertexAttribArray(texCoord)
        // 4 vertices in a strip make the two triangles of the quad.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        GLES30.glDisableVertexAttribArray(position)
        GLES30.glDisableVertexAttribArray(texCoord)
        GLES30.glUseProgram(0)
        GLES30.glDepthMask(true)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
    }

    private companion object {
        /**
         * The positions are already in clip space, so they pass through unchanged.
         */
        const val VERTEX = "in vec4 a_Position;\nin vec2 a_TexCoord;\nout vec2 v_TexCoord;\n" +
            "void main() { gl_Position = a_Position; v_TexCoord = a_TexCoord; }\n"
        /**
         * Sampling a samplerExternalOES needs this extension.
         */
        const val FRAGMENT = "#extension GL_OES_EGL_image_external_essl3 : require\nprecision mediump float;\n" +
            "uniform samplerExternalOES u_Texture;\nin vec2 v_TexCoord;\nout vec4 o_Color;\n" +
            "void main() { o_Color = texture(u_Texture, v_TexCoord); }\n"
    }
}
