/*
 * Draws one texture on a quad covering clip space from -1 to 1, using the shader program stored in
 * mProgram, which this class never sets itself. The constructor copies fixed positions, UVs and
 * indices into direct native-order buffers. Draw passes these buffers to GL as client-side
 * attribute and index arrays on each call. bindBlobShadowTex sets the _Offset and _MainTex
 * uniforms before the draw.
 */
package com.branotor.cloud.rendering

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer

class MXTScreenQuadRenderer
{
    companion object
    {
        // Corners at z 0, paired in order with the UVs below.
        private val vertices = floatArrayOf(
                1.0f, 1.0f, 0.0f,
                -1.0f, 1.0f, 0.0f,
                -1.0f, -1.0f, 0.0f,
                1.0f, -1.0f, 0.0f)

        private val uvs = floatArrayOf(
                1.0f, 1.0f,
                0.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f,
        )

        // Two triangles, 0-3-2 and 0-2-1, cover the quad.
        private val indices = intArrayOf(0, 3, 2, 0, 2, 1)

        private val indexBufferCount = indices.size

        // Byte strides: 3 floats and 2 floats, each float 4 bytes.
        private val vertexStride = 3 * 4
        private val uvStride = 2 * 4
    }

    // Stays 0 until set, and Draw binds whatever program is stored here.
    var mProgram = 0

    private var mPositionHandle = 0
    private var mUVHandle = 0

    private var vertexBuffer: FloatBuffer
    private var uvBuffer: FloatBuffer
    private var indexBuffer: IntBuffer

    init {
        var vbb = ByteBuffer.allocateDirect(vertices.size * 4)
        vbb.order(ByteOrder.nativeOrder())
        vertexBuffer = vbb.asFloatBuffer()
        vertexBuffer.put(vertices)
        // Rewinds after put so GL reads from the first element.
        vertexBuffer.position(0)

        val ubb = ByteBuffer.allocateDirect(uvs.size * 4)
        ubb.order(ByteOrder.nativeOrder())
        uvBuffer = ubb.asFloatBuffer()
        uvBuffer.put(uvs)
        uvBuffer.position(0)

        val ibb = ByteBuffer.allocateDirect(indices.size * 4)
        ibb.order(ByteOrder.nativeOrder())
        indexBuffer = ibb.asIntBuffer()
        indexBuffer.put(indices)
        indexBuffer.position(0)
    }

    fun Draw(texture: Int, istoponly: Boolean) {
        GLES30.glUseProgram(mProgram)
        bindBlobShadowTex(texture, istoponly)
        // Attribute locations are looked up on every draw, after the program is bound.
        mPositionHandle = GLES30.glGetAttribLocation(mProgram, "a_Position")
        mUVHandle = GLES30.glGetAttribLocation(mProgram, "a_UV")
        GLES30.glEnableVertexAttribArray(mPositionHandle)
        GLES30.glEnableVertexAttribArray(mUVHandle)
        GLES30.glVertexAttribPointer(mPositionHandle, 3, GLES30.GL_FLOAT, false, vertexStride, vertexBuffer)
        GLES30.glVertexAttribPointer(mUVHandle, 2, GLES30.GL_FLOAT, false, uvStride, uvBuffer)
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexBufferCount, GLES30.GL_UNSIGNED_INT, indexBuffer)
        GLES30.glDisableVertexAttribArray(mPositionHandle)
        GLES30.glDisableVertexAttribArray(mUVHandle)
        // Leaves texture unit 0 active with no 2D texture bound.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
    }

    fun bindBlobShadowTex(shadowmaptex: Int, istop: Boolean) {
        val mOffset = GLES30.glGetUniformLocation(mProgram, "_Offset")
        // Top uses an offset of 1/256 on X only, and otherwise the same step on Y only.
        if (istop) {
            GLES30.glUniform2f(mOffset, 1.0f / 256.0f, 0.0f)
        } else {
            GLES30.glUniform2f(mOffset, 0.0f, 1.0f / 256.0f)
        }

        val mMainTex = GLES30.glGetUniformLocation(mProgram, "_MainTex")
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, shadowmaptex)
        GLES30.glUniform1i(mMainTex, 0)
    }
}
