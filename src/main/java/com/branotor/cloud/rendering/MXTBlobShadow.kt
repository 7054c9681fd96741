/*
 * Draws a soft shadow under a node: ProcessShadow renders the node's children from straight above
 * into a square offscreen framebuffer, then blurs that image in two screen-quad passes. Render
 * draws a flat unit quad with the result, blended over the scene as a translucent shadow. The
 * framebuffer, textures, shader programs and quad buffers sit in the companion object, so every
 * instance shares them. ReadShaderFiles must run once, with a current GL context, before
 * ProcessShadow or Render, because it builds the programs and GL objects both of them use.
 */
package com.branotor.cloud.rendering

import android.content.Context
import android.opengl.GLES30
import android.opengl.Matrix
import com.branotor.cloud.logging.MXTLogging
import glm_.glm
import glm_.mat4x4.Mat4
import glm_.quat.Quat
import glm_.vec3.Vec3
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer

class MXTBlobShadow {

    /**
     * Attribute and uniform locations are fetched again on every Render call, so these fields only
     * hold the last lookup.
     */
    var mPositionHandle = 0
    var mUVHandle = 0
    var mMMatrixHandle = 0
    var mVPMatrixHandle = 0
    /**
     * Only x and z are read: they set the width and depth of the orthographic capture area around
     * child 0's bounds center. The default of 1 captures a 1×1 square.
     */
    var extents = Vec3(1.0f, 1.0f, 1.0f)

    companion object {
        // Unit square lying in the XZ plane at y = 0, centered on the origin, so Render's scale
        // gives the footprint directly: scale (2, 1, 3) gives a 2×3 shadow.
        private val vertices = floatArrayOf(
            0.5f, 0.0f, 0.5f,
            -0.5f, 0.0f, 0.5f,
            -0.5f, 0.0f, -0.5f,
            0.5f, 0.0f, -0.5f )
        // Each corner gets the matching texture corner; for example, vertex 0 at (0.5, 0.5) maps
        // to uv (1, 1).
        private val uvs = floatArrayOf(
            1.0f, 1.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f)
        // Two triangles, 0-3-2 and 0-2-1, cover the square.
        private val indices = intArrayOf(0, 3, 2, 0, 2, 1)

        // Direct, native-order buffers filled once in init and handed to GL as client-side arrays
        // on every draw.
        private lateinit var vertexBuffer: FloatBuffer
        private lateinit var uvBuffer: FloatBuffer
        private lateinit var indexBuffer: IntBuffer

        // frameBufferTexture receives the capture and, after blurring, the final image that Render
        // samples; blurTexture only holds the intermediate blur pass.
        var frameBufferObject = IntArray(1)
        private var frameBufferTexture = IntArray(1)
        var frameBufferDepth = IntArray(1)
        private var blurTexture = IntArray(1)

        private var mProgram = 0
        private var mBlurProgram = 0
        // Pixel width and height of both textures and the depth buffer when they are allocated,
        // and of the viewport set in ProcessShadow.
        var BLOBRESOLUTION = 512
        private var vertexShaderCode = ""
        private var fragmentShaderCode = ""
        private var shadowBlurVertexShaderCode = ""
        private var shadowBlurFragmentShaderCode = ""

        // Each float or int takes 4 bytes. The position is reset to 0 after put because put
        // advances it, and GL reads from the current position.
        init {
            var bb = ByteBuffer.allocateDirect(vertices.size * 4)
            bb.order(ByteOrder.nativeOrder())
            vertexBuffer = bb.asFloatBuffer()
            vertexBuffer.put(vertices)
            vertexBuffer.position(0)

            bb = ByteBuffer.allocateDirect(uvs.size * 4)
            bb.order(ByteOrder.nativeOrder())
            uvBuffer = bb.asFloatBuffer()
            uvBuffer.put(uvs)
            uvBuffer.position(0)

            bb = ByteBuffer.allocateDirect(indices.size * 4)
            bb.order(ByteOrder.nativeOrder())
            indexBuffer = bb.asIntBuffer()
            indexBuffer.put(indices)
            indexBuffer.position(0)
        }

        // Allocates an empty RGBA texture of BLOBRESOLUTION squared. LINEAR minification is needed
        // because the default filter expects mipmaps, and without them the texture would be
        // incomplete and sample as black.
        fun CreateBlurTexture() {
            GLES30.glGenTextures(1, blurTexture, 0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, blurTexture[0])
            GLES30.glTexImage2D(
                GLES30.GL_TEXTURE_2D,
                0,
                GLES30.GL_RGBA,
                BLOBRESOLUTION,
                BLOBRESOLUTION,
                0,
                GLES30.GL_RGBA,
                GLES30.GL_UNSIGNED_BYTE,
                null
            )
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_LINEAR
            )
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_LINEAR
            )
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        }

        // Leaves frameBufferTexture as colour attachment 0 and a 24-bit depth, 8-bit stencil
        // renderbuffer as the depth-stencil attachment, all at BLOBRESOLUTION.
        fun CreateFrameBuffer() {
            //create framebuffer
            GLES30.glGenFramebuffers(1, frameBufferObject, 0)
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBufferObject[0])

            //create texture to hold frameBuffer
            GLES30.glGenTextures(1, frameBufferTexture, 0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, frameBufferTexture[0])
            GLES30.glTexImage2D(
                GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, BLOBRESOLUTION, BLOBRESOLUTION, 0,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null
            )
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_LINEAR
            )
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_LINEAR
            )
            GLES30.glFramebufferTexture2D(
                GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, frameBufferTexture[0], 0
            )

            //create frameBuffer depth
            GLES30.glGenRenderbuffers(1, frameBufferDepth, 0)
            GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, frameBufferDepth[0])
            GLES30.glRenderbufferStorage(
                GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH24_STENCIL8,
                BLOBRESOLUTION, BLOBRESOLUTION
            )
            GLES30.glFramebufferRenderbuffer(
                GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_STENCIL_ATTACHMENT,
                GLES30.GL_RENDERBUFFER, frameBufferDepth[0]
            )

            // An incomplete framebuffer is only logged; setup carries on and the unusable handles
            // stay in place.
            if (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) != GLES30.GL_FRAMEBUFFER_COMPLETE) {
                MXTLogging.WrappedLogPrintln("ERROR CREATING FRAMEBUFFER")
            }

            // Rebinding 0 sends later draws back to the default framebuffer.
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        }

        // Shared quad whose program ProcessShadow switches to the blur program before drawing.
        val screenQuad = MXTScreenQuadRenderer()

        // Reads four GLSL assets as UTF-8, compiles the capture and blur programs, then creates
        // the GL objects. A missing asset makes assets.open throw, and that exception passes to
        // the caller.
        internal fun ReadShaderFiles(context: Context) {
            //Read in the shader source
            val mtx_blob_shadow_vert_input = context.assets.open("shaders/MXT_BlobShader.vert")
            val mtx_blob_shadow_vert_byteArray = mtx_blob_shadow_vert_input.readBytes()
            mtx_blob_shadow_vert_input.close()
            vertexShaderCode = String(mtx_blob_shadow_vert_byteArray, Charsets.UTF_8)

            val mtx_blob_shadow_frag_input = context.assets.open("shaders/MXT_BlobShader.frag")
            val mtx_blob_shadow_frag_byteArray = mtx_blob_shadow_frag_input.readBytes()
            mtx_blob_shadow_frag_input.close()
            fragmentShaderCode = String(mtx_blob_shadow_frag_byteArray, Charsets.UTF_8)

            val mtx_blob_shadow_blur_vert_input = context.assets.open("shaders/MXT_BlobBlur.vert")
            val mtx_blob_shadow_blur_vert_byteArray = mtx_blob_shadow_blur_vert_input.readBytes()
            mtx_blob_shadow_blur_vert_input.close()
            shadowBlurVertexShaderCode = String(mtx_blob_shadow_blur_vert_byteArray, Charsets.UTF_8)


            val mtx_blob_shadow_blur_frag_input = context.assets.open("shaders/MXT_BlobBlur.frag")
            val mtx_blob_shadow_blur_frag_byteArray = mtx_blob_shadow_blur_frag_input.readBytes()
            mtx_blob_shadow_blur_frag_input.close()
            shadowBlurFragmentShaderCode = String(mtx_blob_shadow_blur_frag_byteArray, Charsets.UTF_8)

            mProgram = MXTShader.LoadShaders(vertexShaderCode, fragmentShaderCode)
            mBlurProgram =
                MXTShader.LoadShaders(shadowBlurVertexShaderCode, shadowBlurFragmentShaderCode)

            CreateFrameBuffer()
            CreateBlurTexture()
        }
    }

    /**
     * Matches indices.size.
     */
    val indexBufferCount = 6
    val vertexStride: Int = 3 * 4 //1 float = 4 bytes. 3 elements per vertex
    val uvStride = 2 * 4 //1 float = 4 bytes. 2 elements per vertex

    /**
     * Does nothing when the node has no children. The capture is centered on child 0's bounds
     * center, but every child the node draws goes into the image.
     */
    fun ProcessShadow(node: MXTNode) {
        if (node.children.size > 0) {
            try {
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBufferObject[0])
                GLES30.glViewport(0, 0, BLOBRESOLUTION, BLOBRESOLUTION)
                GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
                GLES30.glDepthMask(true)

                val projection = FloatArray(16)
                // With extents (1, 1, 1) the view spans -0.5..0.5 in x and z around the center.
                // With the eye at y = 10, near 0.01 and far 50 keep world heights from 9.99 down
                // to -40.
                Matrix.orthoM(projection, 0, -extents.x / 2.0f, extents.x / 2.0f, -extents.z / 2.0f, extents.z / 2.0f, 0.01f, 50f)
                val view = FloatArray(16)
                // The eye sits 10 units above the center and looks straight down. The up vector is
                // -Z because the usual +Y would be parallel to the view direction, which gives a
                // degenerate matrix.
                Matrix.setLookAtM(
                    view, 0,
                    node.children[0].modelSpaceBoundsCenter.x,
                    10.0f,
                    node.children[0].modelSpaceBoundsCenter.z,
                    node.children[0].modelSpaceBoundsCenter.x,
                    0.0f, node.children[0].modelSpaceBoundsCenter.z,
                    0.0f, 0.0f, -1.0f
                )
                val model = FloatArray(16)
                Matrix.setIdentityM(model, 0)

                // Child 0 is drawn with zero position and identity rotation, so the capture is in
                // its own local frame. The original values are put back after the two passes.
                var origPos = node.children[0].localPosition
                var origRot = node.children[0].localRotation
                node.children[0].localPosition = Vec3()
                node.children[0].localRotation = Quat()
                // The two calls share camera matrices and differ only in the float argument, 0.0
                // then 1.0. There is no clear between them, so both draw into the same image.
                node.DrawNodeWithReplacementShader(
                    Vec3(),
                    Vec3(),
                    Quat(),
                    Vec3(1.0f, 1.0f, 1.0f),
                    view,
                    projection,
                    0.0f,
                    null)
                node.DrawNodeWithReplacementShader(
                    Vec3(),
                    Vec3(),
                    Quat(),
                    Vec3(1.0f, 1.0f, 1.0f),
                    view,
                    projection,
                    1.0f,
                    null)
                node.children[0].localPosition = origPos
                node.children[0].localRotation = origRot

                // Blur ping-pong: a texture cannot be sampled while it is the render target, so
                // the colour attachment is swapped. The first pass reads frameBufferTexture into
                // blurTexture, and the second reads blurTexture back into frameBufferTexture,
                // where Render expects it.
                GLES30.glUseProgram(0)
                //Let's try blurring

                GLES30.glFramebufferTexture2D(
                    GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                    GLES30.GL_TEXTURE_2D, blurTexture[0], 0
                )
                GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
                screenQuad.mProgram = mBlurProgram
                screenQuad.Draw(frameBufferTexture[0], true)
                // Reattaching frameBufferTexture means the final pass writes into the texture
                // Render samples.
                GLES30.glFramebufferTexture2D(
                    GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                    GLES30.GL_TEXTURE_2D, frameBufferTexture[0], 0
                )
                GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
                screenQuad.Draw(blurTexture[0], false)

                // The viewport is still BLOBRESOLUTION squared, so the caller must set it again
                // before drawing to the screen.
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
            } catch (ex: Exception) {
                MXTLogging.WrappedErrorLogPrintln(ex.message!!)
            }
        }
    }

    /**
     * Draws the shadow quad using the capture from the latest ProcessShadow call, placed by
     * position, rotation and scale under the caller's view and projection.
     */
    fun Render(
        campos: Vec3,
        position: Vec3,
        rotation: Quat,
        scale: Vec3,
        viewmtx: FloatArray,
        projmtx: FloatArray,
        level: Float
    ) {
        val vpMatrix = FloatArray(16)
        val modelMatrix = FloatArray(16)

        val identity = Mat4(1.0)

        Matrix.setIdentityM(modelMatrix, 0)
        val rot = rotation.toMat4()
        val trans = glm.translate(identity, position)
        val scl = glm.scale(identity, Vec3(-scale.x, scale.y, scale.z))

        // Builds model = translate * rotate * scale, so scaling applies first and translation
        // last. The X scale is negated in scl, which mirrors the quad and its texture along X.
        Matrix.multiplyMM(modelMatrix, 0, rot.array, 0, scl.array, 0)
        Matrix.multiplyMM(modelMatrix, 0, trans.array, 0, modelMatrix.copyOf(), 0)

        // The shader receives projection × view as one matrix, with the model matrix passed
        // separately.
        Matrix.multiplyMM(vpMatrix, 0, projmtx, 0, viewmtx, 0)

        // Depth writes are turned off so the translucent quad does not hide geometry drawn after
        // it, while blending uses source alpha.
        GLES30.glDepthMask(false)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES30.glUseProgram(mProgram)

        // A location of -1 means the shader has no attribute or uniform by that name.
        mPositionHandle = GLES30.glGetAttribLocation(mProgram, "a_Position")
        mUVHandle = GLES30.glGetAttribLocation(mProgram, "a_UV")

        GLES30.glEnableVertexAttribArray(mPositionHandle)
        GLES30.glEnableVertexAttribArray(mUVHandle)

        GLES30.glVertexAttribPointer(
            mPositionHandle,
            3,
            GLES30.GL_FLOAT,
            false,
            vertexStride,
            vertexBuffer
        )
        GLES30.glVertexAttribPointer(
            mUVHandle,
            2,
            GLES30.GL_FLOAT,
            false,
            uvStride,
            uvBuffer
        )

        val colorHandle = GLES30.glGetUniformLocation(mProgram, "_Color")
        // Shadow colour is black with 0.4 alpha.
        GLES30.glUniform4f(colorHandle, 0.0f, 0.0f, 0.0f, 0.4f)

        val maintexHandle = GLES30.glGetUniformLocation(mProgram, "_MainTex")
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        // Binds the blurred capture to texture unit 0, which _MainTex is set to.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, frameBufferTexture[0])
        GLES30.glUniform1i(maintexHandle, 0)

        mMMatrixHandle = GLES30.glGetUniformLocation(mProgram, "u_ModelMatrix")
        GLES30.glUniformMatrix4fv(mMMatrixHandle, 1, false, modelMatrix, 0)

        mVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "u_VPMatrix")
        GLES30.glUniformMatrix4fv(mVPMatrixHandle, 1, false, vpMatrix, 0)

        // Indices come from a client-side int buffer; 32-bit indices are supported in core ES 3.0.
        GLES30.glDrawElements(
            GLES30.GL_TRIANGLES, indexBufferCount, GLES30.GL_UNSIGNED_INT, indexBuffer
        )

        GLES30.glDisableVertexAttribArray(mPositionHandle)
        GLES30.glDisableVertexAttribArray(mUVHandle)

        // Puts back the depth-write and blend state that the caller's later draws expect.
        GLES30.glUseProgram(0)
        GLES30.glDepthMask(true)
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
    }
}
