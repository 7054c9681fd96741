/*
 * Draws ARCore's feature points. update copies the latest cloud into a buffer this class owns, and
 * draw renders that copy with one view-projection matrix. The points are already in world space,
 * so no model matrix is used. Until the first update, points is null and draw does nothing.
 */
package com.branotor.cloud.rendering

import android.content.Context
import android.opengl.GLES30
import android.opengl.Matrix
import com.google.ar.core.PointCloud
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** Draws the feature points of the latest point cloud as dots. */
internal class PointCloudRenderer {
    private var program = 0
    /** x, y, z and confidence per point, copied because the cloud's own buffer ends with its release. */
    private var points: FloatBuffer? = null

    fun createOnGlThread(context: Context) {
        program = MXTShader.LoadShaders(VERTEX, FRAGMENT)
    }

    fun update(cloud: PointCloud) {
        // Copying from a duplicate leaves the cloud's own buffer position unchanged.
        val source = cloud.points.duplicate()
        points = ByteBuffer.allocateDirect(source.remaining() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .apply { put(source); position(0) }
    }

    fun draw(view: FloatArray, proj: FloatArray) {
        val cloud = points ?: return
        val viewProjection = FloatArray(16)
        Matrix.multiplyMM(viewProjection, 0, proj, 0, view, 0)
        GLES30.glUseProgram(program)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(program, "u_ModelViewProjection"), 1, false, viewProjection, 0)
        val position = GLES30.glGetAttribLocation(program, "a_Position")
        GLES30.glEnableVertexAttribArray(position)
        // Each point is 4 floats (16 bytes). The shader uses xyz and replaces the confidence value
        // with w = 1.
        GLES30.glVertexAttribPointer(position, 4, GLES30.GL_FLOAT, false, 16, cloud)
        // The point count is the number of floats divided by 4, so 400 floats are drawn as 100
        // points.
        GLES30.glDrawArrays(GLES30.GL_POINTS, 0, cloud.limit() / 4)
        GLES30.glDisableVertexAttribArray(position)
        GLES30.glUseProgram(0)
    }

    private companion object {
        const val VERTEX = "uniform mat4 u_ModelViewProjection;\nin vec4 a_Position;\n" +
            "void main() { gl_Position = u_ModelViewProjection * vec4(a_Position.xyz, 1.0); gl_PointSize = 8.0; }\n"
        const val FRAGMENT = "precision mediump float;\nout vec4 o_Color;\nvoid main() { o_Color = vec4(0.12, 0.74, 0.82, 1.0); }\n"
    }
}
