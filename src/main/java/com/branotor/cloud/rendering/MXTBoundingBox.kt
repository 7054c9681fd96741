/*
 * Draws a translucent box with OpenGL ES 3.0 and gives its triangles in transformed space. The
 * constructor turns a center and full-size extents into eight corner vertices. It packs them, with
 * the shared 36-entry index list, into direct native-order buffers. draw builds a model matrix
 * with the x axis mirrored, combines it with the caller's view and projection matrices, builds the
 * shader program on first use and issues one indexed triangle draw. GetTransformedTriangle applies
 * the same mirrored scale, rotation and translation on the CPU to one of the twelve triangles, so
 * its points match what draw shows for the same arguments.
 */
package com.branotor.cloud.rendering

import android.opengl.GLES30
import android.opengl.Matrix
import glm_.glm
import glm_.mat4x4.Mat4
import glm_.quat.Quat
import glm_.vec3.Vec3
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer

/**
 * The constructor makes no GL calls, so an instance can exist before a GL context does; GL work
 * starts in draw.
 */
class MXTBoundingBox(boundscenter: Vec3, boundsextents: Vec3) {
    /**
     * RGBA color; with the blending set up in draw, the 0.25 alpha makes the box translucent.
     */
    val vertexcolor = floatArrayOf(0.23671874f, 0.76953125f, 0.22265625f, 0.25f)
    /**
     * A value of 0 means the program has not been built yet; draw checks this before using it.
     */
    var sProgram = 0

    /**
     * Copies of the constructor arguments, kept for the getters; drawing uses
     * BoundingBoxMeshvertices instead.
     */
    internal var center: Vec3
    internal var extents: Vec3

    var vertexBuffer: FloatBuffer
    var indexBuffer: IntBuffer

    var vertexShaderCode =
                    // This matrix member variable provides a hook to manipulate
                    // the coordinates of the objects that use this vertex shader
                    "uniform mat4 u_MVPMatrix;" +
                            "attribute vec4 a_Position;" +
                            "void main() {" +
                            // The matrix must be included as a modifier of gl_Position.
                            // Note that the u_MVPMatrix factor *must be first* in order
                            // for the matrix multiplication product to be correct.
                            "  gl_Position = u_MVPMatrix * a_Position;" +
                            "}"

    var fragmentShaderCode =
                    "precision mediump float;" +
                            "uniform vec4 vColor;" +
                            "void main() {" +
                            "  gl_FragColor = vColor;" +
                            "}"
    /**
     * Both handles are looked up again and overwritten on every draw call.
     */
    var sColorHandle = 0
    var sPositionHandle = 0

    fun getCenter(): Vec3 = center

    fun getExtents(): Vec3 = extents

    /**
     * Called only from draw while sProgram is 0, so it runs on the thread with the current GL
     * context.
     */
    private fun LoadShaders() {
        val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentShaderCode)

        // create empty OpenGL ES Program
        sProgram = GLES30.glCreateProgram().also {

            // add the vertex shader to program
            GLES30.glAttachShader(it, vertexShader)

            // add the fragment shader to program
            GLES30.glAttachShader(it, fragmentShader)

            GLES30.glLinkProgram(it)
        }
    }

    /**
     * Returns the new shader object's handle; the shader is compiled but not yet attached to a
     * program.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        // create a vertex shader type (GLES30.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES30.GL_FRAGMENT_SHADER)
        return GLES30.glCreateShader(type).also { shader ->

            // add the source code to the shader and compile it
            GLES30.glShaderSource(shader, shaderCode)
            GLES30.glCompileShader(shader)
        }
    }

    /**
     * 24 floats: corner k sits at offsets 3k to 3k+2, and the entries of BoundingBoxMeshTriangles
     * are corner numbers k.
     */
    internal var BoundingBoxMeshvertices: FloatArray

    /**
     * Extents are full sizes, so each corner is offset by half of them: center (0,0,0) with
     * extents (2,4,6) gives corner 0 = (-1,-2,-3) and corner 6 = (1,2,3).
     */
    init {
        // Eight corners of the box: center plus or minus half the extents on each axis
        BoundingBoxMeshvertices = floatArrayOf(
            boundscenter.x + -boundsextents.x / 2, boundscenter.y + -boundsextents.y / 2, boundscenter.z + -boundsextents.z / 2,
            boundscenter.x + boundsextents.x / 2, boundscenter.y + -boundsextents.y / 2, boundscenter.z + -boundsextents.z / 2,
            boundscenter.x + boundsextents.x / 2, boundscenter.y + boundsextents.y / 2, boundscenter.z + -boundsextents.z / 2,
            boundscenter.x + -boundsextents.x / 2, boundscenter.y + boundsextents.y / 2, boundscenter.z + -boundsextents.z / 2,
            boundscenter.x + -boundsextents.x / 2, boundscenter.y + -boundsextents.y / 2, boundscenter.z + boundsextents.z / 2,
            boundscenter.x + boundsextents.x / 2, boundscenter.y + -boundsextents.y / 2, boundscenter.z + boundsextents.z / 2,
            boundscenter.x + boundsextents.x / 2, boundscenter.y + boundsextents.y / 2, boundscenter.z + boundsextents.z / 2,
            boundscenter.x + -boundsextents.x / 2, boundscenter.y + boundsextents.y / 2, boundscenter.z + boundsextents.z / 2
        )
        center = Vec3(boundscenter)
        extents = Vec3(boundsextents)

        // 24 floats times 4 bytes. GL reads the raw memory, so it must use native byte order.
        // position(0) rewinds after put has advanced to 24, so GL starts at corner 0.
        vertexBuffer = ByteBuffer.allocateDirect(24 * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().apply {
                put(BoundingBoxMeshvertices)
                position(0)
            }
        }

        // 36 ints times 4 bytes, read by draw as GL_UNSIGNED_INT indices into the eight corners.
        indexBuffer = ByteBuffer.allocateDirect(36 * 4).run {
            order(ByteOrder.nativeOrder())
            asIntBuffer().apply {
                put(BoundingBoxMeshTriangles)
                position(0)
            }
        }
    }

    /**
     * i picks one of the 12 triangles (0 to 11); any higher i runs past the index list and throws.
     * For i = 1 the indices are 0, 2, 3, read from float offsets 0, 6 and 9.
     */
    internal fun GetTransformedTriangle(i: Int, localPosition: Vec3, localRotation: Quat, localScale: Vec3): Array<Vec3> {
        // Negating x here matches the mirrored scale matrix in draw.
        val scaleby = Vec3(-1f,1f,1f)
        var vec0 = Vec3()
        var vec1 = Vec3()
        var vec2 = Vec3()

        vec0.put(
            BoundingBoxMeshvertices[BoundingBoxMeshTriangles[3 * i] * 3],
            BoundingBoxMeshvertices[BoundingBoxMeshTriangles[3 * i] * 3 + 1],
            BoundingBoxMeshvertices[BoundingBoxMeshTriangles[3 * i] * 3 + 2]
        )

        vec1.put(
            BoundingBoxMeshvertices[BoundingBoxMeshTriangles[3 * i + 1] * 3],
            BoundingBoxMeshvertices[BoundingBoxMeshTriangles[3 * i + 1] * 3 + 1],
            BoundingBoxMeshvertices[BoundingBoxMeshTriangles[3 * i + 1] * 3 + 2]
        )

        vec2.put(
            BoundingBoxMeshvertices[BoundingBoxMeshTriangles[3 * i + 2] * 3],
            BoundingBoxMeshvertices[BoundingBoxMeshTriangles[3 * i + 2] * 3 + 1],
            BoundingBoxMeshvertices[BoundingBoxMeshTriangles[3 * i + 2] * 3 + 2]
        )

        // Scale first, then rotate, then translate, the same order as the T*R*S model matrix in
        // draw. Corner (1,2,3) with unit scale, identity rotation and position (0,0,5) becomes
        // (-1,2,8).
        vec0 = (localPosition + localRotation * ((vec0 * (localScale * scaleby))))
        vec1 = (localPosition + localRotation * ((vec1 * (localScale * scaleby))))
        vec2 = (localPosition + localRotation * ((vec2 * (localScale * scaleby))))

        return arrayOf(
            vec0, vec1, vec2
        )
    }

    companion object {
        /**
         * Two triangles per face, six faces, shared by all instances. indexBuffer takes a copy of
         * it at construction.
         */
        internal var BoundingBoxMeshTriangles = intArrayOf(
            0, 1, 2, 0, 2, 3, 4, 7, 6, 4, 6, 5, 4, 0, 3, 4, 3, 7, 2, 1, 5, 2, 5, 6, 3, 2, 6, 3, 6, 7, 0, 5, 1, 0, 4, 5
        )
    }

    /**
     * Needs a current GL context; viewmtx and projmtx are 16-float column-major matrices as used
     * by android.opengl.Matrix.
     */
    internal fun draw(position: Vec3, rotation: Quat, scale: Vec3, viewmtx: FloatArray, projmtx: FloatArray) {
        val modelViewMatrix = FloatArray(16)
        val modelviewprojectmatrix = FloatArray(16)
        val modelMatrix = FloatArray(16)

        val identity = Mat4(1.0)
        val rotationMat = rotation.toMat4()
        val translation = glm.translate(identity, position)
        val scaleMat = glm.scale(identity, Vec3(-scale.x, scale.y, scale.z))

        // multiplyMM(result, lhs, rhs) stores lhs*rhs, so this gives R*S.
        Matrix.multiplyMM(modelMatrix, 0, rotationMat.array, 0, scaleMat.array, 0)
        // Android's multiplyMM leaves the result undefined when it overlaps an input, hence the
        // copy; the result is T*R*S.
        Matrix.multiplyMM(modelMatrix, 0, translation.array, 0, modelMatrix.copyOf(), 0)
        Matrix.multiplyMM(modelViewMatrix, 0, viewmtx, 0, modelMatrix, 0)
        // Final order is P*V*M, applied to each vertex by the shader.
        Matrix.multiplyMM(modelviewprojectmatrix, 0, projmtx, 0, modelViewMatrix, 0)

        // Add program to OpenGL environment
        if (sProgram == 0) {
            // Builds the program on the first draw, so it is built in the GL context that draws
            // it.
            LoadShaders()
        }
        GLES30.glUseProgram(sProgram)

        // get handle to vertex shader's a_Position member
        sPositionHandle = GLES30.glGetAttribLocation(sProgram, "a_Position").also { positionHandle ->

            // Enable a handle to the box vertices
            GLES30.glEnableVertexAttribArray(positionHandle)

            // Prepare the box coordinate data
            GLES30.glVertexAttribPointer(
                positionHandle,
                3,
                GLES30.GL_FLOAT,
                false,
                12,
                vertexBuffer
            )

            // get handle to fragment shader's vColor member
            sColorHandle = GLES30.glGetUniformLocation(sProgram, "vColor").also { colorHandle ->

                // Set color for drawing the box
                GLES30.glUniform4fv(colorHandle, 1, vertexcolor, 0)

                // get handle to shape's transformation matrix
                GLES30.glUniformMatrix4fv(
                    GLES30.glGetUniformLocation(sProgram, "u_MVPMatrix"),
                    1,
                    false,
                    modelviewprojectmatrix,
                    0
                )

                // Draw the box triangles
                GLES30.glDisable(GLES30.GL_CULL_FACE)
                // With depth testing off, the box shows over the scene. With culling off, the back
                // faces show through the translucent front.
                GLES30.glDisable(GLES30.GL_DEPTH_TEST)
                GLES30.glEnable(GLES30.GL_BLEND)
                // Standard alpha blending, so the 0.25 alpha lets the scene show through.
                GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
                // Draws all 36 indices, which is 12 triangles.
                GLES30.glDrawElements(
                    GLES30.GL_TRIANGLES,
                    BoundingBoxMeshTriangles.size,
                    GLES30.GL_UNSIGNED_INT,
                    indexBuffer
                )
                // Turns depth testing back on and blending back off for whatever is drawn next.
                GLES30.glEnable(GLES30.GL_DEPTH_TEST)
                GLES30.glDisable(GLES30.GL_BLEND)

                // Disable vertex array
                GLES30.glDisableVertexAttribArray(positionHandle)
            }
        }
    }
}
