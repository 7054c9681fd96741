/*
 * Draws the detected planes. createOnGlThread must run first on the GL thread, to upload the grid
 * texture with its mipmaps and build the program. Each frame, drawPlanes builds one
 * view-projection matrix from the camera. Each drawable plane then gets its center pose as the
 * model matrix and its polygon as a triangle fan. Blending is switched on and depth writes off for
 * the loop, and both are put back afterwards.
 */
package com.branotor.cloud.rendering

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState

/**
 * Draws each tracked plane that no other plane has absorbed as a translucent polygon, tiled with
 * the grid texture every 25 cm of world space.
 */
internal class PlaneRenderer {
    private var program = 0
    private var texture = 0

    fun createOnGlThread(context: Context, gridTextureAssetName: String) {
        val grid = context.assets.open(gridTextureAssetName).use { BitmapFactory.decodeStream(it) }
        val textures = IntArray(1)
        GLES30.glGenTextures(1, textures, 0)
        texture = textures[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
        // A mipmapped min filter samples nothing useful without the glGenerateMipmap call that
        // follows the upload.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, grid, 0)
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        program = MXTShader.LoadShaders(VERTEX, FRAGMENT)
    }

    fun drawPlanes(allPlanes: Collection<Plane>, cameraPose: Pose, cameraPerspective: FloatArray) {
        val view = FloatArray(16)
        // The view matrix is the inverse of the camera's pose, taking world space into camera
        // space.
        cameraPose.inverse().toMatrix(view, 0)
        val viewProjection = FloatArray(16)
        // The order is projection × view, so a point is moved into camera space before it is
        // projected.
        Matrix.multiplyMM(viewProjection, 0, cameraPerspective, 0, view, 0)
        val model = FloatArray(16)
        val modelViewProjection = FloatArray(16)

        GLES30.glUseProgram(program)
        // The translucent planes leave the depth buffer untouched, so whatever is drawn later is
        // not hidden behind them.
        GLES30.glDepthMask(false)
        GLES30.glEnable(GLES30.GL_BLEND)
        // Standard alpha blending, using the fixed 0.5 alpha the fragment shader writes.
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "u_Texture"), 0)
        val xz = GLES30.glGetAttribLocation(program, "a_XZ")
        GLES30.glEnableVertexAttribArray(xz)
        for (plane in allPlanes) {
            if (plane.trackingState != TrackingState.TRACKING || plane.subsumedBy != null) continue
            // The polygon is (x, z) pairs in the plane's own space, around its center pose.
            val polygon = plane.polygon
            plane.centerPose.toMatrix(model, 0)
            Matrix.multiplyMM(modelViewProjection, 0, viewProjection, 0, model, 0)
            // The vertex shader uses u_Model to tile in world coordinates, so the grid lines up
            // across planes and stays still as a plane grows. The tiling relies on the texture's
            // default REPEAT wrap. For example, a point at world x = 0.5 m gets texture coordinate
            // 2.0, which is two tiles.
            GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(program, "u_Model"), 1, false, model, 0)
            GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(program, "u_ModelViewProjection"), 1, false, modelViewProjection, 0)
            GLES30.glVertexAttribPointer(xz, 2, GLES30.GL_FLOAT, false, 0, polygon)
            // Each vertex is an (x, z) pair, so a polygon of 8 floats gives 4 fan vertices.
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, polygon.limit() / 2)
        }
        // Unbinds everything so the next renderer does not inherit this program, texture or blend
        // state.
        GLES30.glDisableVertexAttribArray(xz)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glDepthMask(true)
        GLES30.glUseProgram(0)
    }

    private companion object {
        const val VERTEX = "uniform mat4 u_Model;\nuniform mat4 u_ModelViewProjection;\nin vec2 a_XZ;\nout vec2 v_TexCoord;\n" +
            "void main() {\n  vec4 p = vec4(a_XZ.x, 0.0, a_XZ.y, 1.0);\n  v_TexCoord = (u_Model * p).xz * 4.0;\n" +
            "  gl_Position = u_ModelViewProjection * p;\n}\n"
        const val FRAGMENT = "precision mediump float;\nuniform sampler2D u_Texture;\nin vec2 v_TexCoord;\nout vec4 o_Color;\n" +
            "void main() { o_Color = vec4(texture(u_Texture, v_TexCoord).rgb, 0.5); }\n"
    }
}
