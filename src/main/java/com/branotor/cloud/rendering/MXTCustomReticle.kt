/*
 * Draws a square reticle with OpenGL ES 3.0 at a given world pose, built from up to four bitmap
 * layers grouped into display states. The caller assigns the bitmaps, their flip flags and
 * showScale, sets didChangeSetup when those change, picks a state with SetState0, SetState1 or
 * SetState2, and calls Draw every frame with the pose and the view and projection matrices. Draw
 * runs Setup when needed to build the scaled vertex buffer, the shader program and the textures,
 * then calls Animate to advance the fade and spin, then calls RenderSquare once per visible layer.
 * All GL calls expect a current GL context on the calling thread.
 */
package com.branotor.cloud.rendering

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils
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
 * Holds the GL objects, the layer bitmaps and the fade and spin state that Setup, Animate, Draw
 * and RenderSquare share.
 */
class MXTCustomReticle {
    companion object {
        /**
         * Two triangles, 0-1-2 and 0-2-3, that cover the four corners of the quad.
         */
        var ReticleSquareMeshTriangles = intArrayOf(0, 1, 2, 0, 2, 3)
        /**
         * Four corners as x,y,z triples on the y = 0 plane, spanning -1 to 1 in x and z, so the
         * quad lies flat in the model's XZ plane before Setup scales it.
         */
        val ReticleSquareMeshvertices = floatArrayOf(-1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, -1.0f, -1.0f, 0.0f, -1.0f)
        /**
         * One u,v pair per corner, in the same order as the vertices, covering the whole texture.
         */
        val ReticleSquareMeshUVs = floatArrayOf(0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f)
    }

    private var sProgram: Int = 0
    private var sPositionHandle: Int = 0
    private var vertexBuffer: FloatBuffer? = null
    private lateinit var uvBuffer: FloatBuffer
    private lateinit var indexBuffer: IntBuffer
    private var textures: IntArray? = null
    /**
     * When true, the next Draw calls Setup again, so changed bitmaps or showScale take effect.
     */
    var didChangeSetup:Boolean = false
    /**
     * Layers 1 to 3 are drawn in state 1 and layer 4 in state 2. A null bitmap skips its upload
     * and its draw.
     */
    internal var bitmap1: Bitmap? = null
    internal var bitmap1flipped = false
    internal var bitmap2: Bitmap? = null
    internal var bitmap2flipped = false
    internal var bitmap3: Bitmap? = null
    internal var bitmap3flipped = false
    internal var bitmap4: Bitmap? = null
    internal var bitmap4flipped = false
    /**
     * Half-width of the quad in model units, passed to Setup from Draw.
     */
    internal var showScale = 1.0f
    /**
     * Sets u to 1 - u when u_Flipped is 0.0 and keeps u when it is 1.0, so a false flag mirrors
     * the texture horizontally.
     */
    private val vertexShaderCode =
        "attribute vec4 a_Position;" +
                "attribute vec2 a_UV;" +
                "uniform mat4 u_MVPMatrix;" +
                "uniform float u_Flipped;" +
                "varying vec2 v_TexCoord;" +
                "void main() {" +
                "   v_TexCoord = a_UV;" +
                "   v_TexCoord.x = mix(1.0 - v_TexCoord.x, v_TexCoord.x, u_Flipped);" +
                "   gl_Position = u_MVPMatrix * a_Position;" +
                "}"
    /**
     * Passes the texture colour through and scales only its alpha by u_Alpha, which the state
     * cross-fade uses.
     */
    private val fragmentShaderCode =
        "precision mediump float;" +
                "uniform sampler2D u_Texture;" +
                "uniform float u_Alpha;" +
                "varying vec2 v_TexCoord;" +
                "void main() {" +
                "   vec4 control = texture2D(u_Texture, v_TexCoord.xy);" +
                "   gl_FragColor = vec4(control.x, control.y, control.z, control.a * u_Alpha);" +
                "}"

    init {
        // 8 floats of 4 bytes each. A direct buffer in native order is needed so GL can read it.
        var bb = ByteBuffer.allocateDirect(8 * 4)
        bb.order(ByteOrder.nativeOrder())
        uvBuffer = bb.asFloatBuffer()
        uvBuffer.put(ReticleSquareMeshUVs)
        uvBuffer.position(0)

        // 6 indices of 4 bytes each, to match GL_UNSIGNED_INT in RenderSquare.
        bb = ByteBuffer.allocateDirect(6 * 4)
        bb.order(ByteOrder.nativeOrder())
        indexBuffer = bb.asIntBuffer()
        indexBuffer.put(ReticleSquareMeshTriangles)
        indexBuffer.position(0)

    }

    /**
     * Compiles both shaders, links them into one program and stores it in sProgram. isSetup and
     * Setup treat a nonzero sProgram as already loaded.
     */
    private fun LoadShaders() {
        val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentShaderCode)

        // create empty OpenGL ES Program
        val mProgram = GLES30.glCreateProgram()

        // add the vertex shader to program
        GLES30.glAttachShader(mProgram, vertexShader)

        // add the fragment shader to program
        GLES30.glAttachShader(mProgram, fragmentShader)

        // creates OpenGL ES program executables
        GLES30.glLinkProgram(mProgram)

        sProgram = mProgram
    }

    /**
     * Returns the shader name right after compiling, without checking the compile status.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)

        return shader
    }


    private var rotatedAngle = 0f
    /**
     * State 0 draws no layer, state 1 draws layers 1 to 3, and state 2 draws layer 4.
     */
    private var curState = 0
    private var nextState = 0
    /**
     * Opacity of the layers of curState and of nextState while a fade runs.
     */
    private var curStateAlpha = 1.0f
    private var nextStateAlpha = 1.0f
    /**
     * Seconds per full turn of the spinning layers. 2.0 gives 180 degrees per second.
     */
    private var rotateTime = 2.0f
    private var prevTime: Long = System.currentTimeMillis()
    /**
     * Seconds for a cross-fade. At 0.5 a 100 ms frame moves each alpha by 0.2, so a fade takes
     * five such frames.
     */
    private var fadeTime = 0.5f

    // Cross-fades between the current and next state and spins the reticle.
    internal fun Animate() {

        // Milliseconds since the last Animate or SetState call, or since the reticle was made.
        val currentTime = System.currentTimeMillis()
        val delta = currentTime - prevTime

        // During a change, the incoming alpha rises and the outgoing alpha falls by the same step.
        if (this.curState != this.nextState) {
            this.nextStateAlpha += delta.toFloat() / 1000.0f / fadeTime
            this.curStateAlpha -= delta.toFloat() / 1000.0f / fadeTime
            // Once the incoming layers are fully opaque they become current and the alphas reset
            // for the next change.
            if (this.nextStateAlpha >= 1.0f) {
                this.curState = this.nextState
                this.nextStateAlpha = 0.0f
                this.curStateAlpha = 1.0f
            }
        } else if (this.curStateAlpha <= 1.0f) {
            // With no change pending, any alpha left below 1 climbs back to 1 and is clamped
            // there.
            this.curStateAlpha += delta.toFloat() / 1000.0f / fadeTime
            this.nextStateAlpha = 0.0f
            if (this.curStateAlpha >= 1.0f)
                this.curStateAlpha = 1.0f
        }

        // Example: with a 100 ms delta, the angle grows by 0.1 / 2.0 * 360 = 18 degrees.
        this.rotatedAngle += delta.toFloat() / 1000.0f / rotateTime * 360.0f
        // A single subtraction keeps the angle in range only while one delta covers less than a
        // full extra turn.
        if (this.rotatedAngle >= 360.0f)
            this.rotatedAngle -= 360.0f

        prevTime = currentTime
    }

    /**
     * True once Setup has built the vertex buffer and linked a program. The texture names are
     * created in the same Setup call.
     */
    val isSetup: Boolean
        get() = vertexBuffer != null && sProgram != 0

    internal fun Draw(position: Vec3, rotation: Quat, viewmtx: FloatArray, projmtx: FloatArray) {
        // Setup runs lazily on the GL thread, on the first draw or after didChangeSetup is set.
        if (!this.isSetup || this.didChangeSetup) {
            Setup(showScale)
        }
        if (!this.isSetup) {
            return
        }

        GLES30.glUseProgram(sProgram)

        // Animate runs once per Draw, so fade and spin speed follow wall-clock time rather than
        // frame count.
        Animate()

        // Layers are drawn during a fade into or out of their state, using the alpha of whichever
        // side holds that state.
        if (this.bitmap1 != null && (this.curState == 1 || this.nextState == 1)) {
            val mViewxModel = FloatArray(16)
            val mvp = FloatArray(16)
            val model:FloatArray = FloatArray(16)
            val identity = Mat4(1.0)
            val rotationMat = rotation.toMat4()

            val translation = glm.translate(identity, position)
            val rotationArray = rotationMat.array
            // Appends a spin about the local Y axis after the pose rotation, so the flat quad
            // turns in its own plane. The result is mvp = projection * view * translation *
            // rotation * spin.
            Matrix.rotateM(rotationArray, 0, this.rotatedAngle, 0.0f, 1.0f, 0.0f)
            Matrix.multiplyMM(model, 0, translation.array, 0, rotationArray, 0)
            Matrix.multiplyMM(mViewxModel, 0, viewmtx, 0, model, 0)
            Matrix.multiplyMM(mvp, 0, projmtx, 0, mViewxModel, 0)
            RenderSquare(this.textures!![0], mvp, this.bitmap1flipped, if (this.curState == 1) this.curStateAlpha else this.nextStateAlpha)
        }
        if (this.bitmap2 != null && (this.curState == 1 || this.nextState == 1)) {

            val mViewxModel = FloatArray(16)
            val mvp = FloatArray(16)
            val model:FloatArray = FloatArray(16)
            val identity = Mat4(1.0)
            val rotationMat = rotation.toMat4()

            val translation = glm.translate(identity, position)
            val rotationArray = rotationMat.array
            // Spins in the opposite direction to layer 1.
            Matrix.rotateM(rotationArray, 0, -this.rotatedAngle, 0.0f, 1.0f, 0.0f)
            Matrix.multiplyMM(model, 0, translation.array, 0, rotationArray, 0)
            Matrix.multiplyMM(mViewxModel, 0, viewmtx, 0, model, 0)
            Matrix.multiplyMM(mvp, 0, projmtx, 0, mViewxModel, 0)
            RenderSquare(this.textures!![1], mvp, this.bitmap2flipped, if (this.curState == 1) this.curStateAlpha else this.nextStateAlpha)
        }
        // Layer 3 uses only the pose, without any spin.
        if (this.bitmap3 != null && (this.curState == 1 || this.nextState == 1)) {
            val mViewxModel = FloatArray(16)
            val mvp = FloatArray(16)
            val model:FloatArray = FloatArray(16)
            val identity = Mat4(1.0)
            val rotationMat = rotation.toMat4()

            val translation = glm.translate(identity, position)
            Matrix.multiplyMM(model, 0, translation.array, 0, rotationMat.array, 0)
            Matrix.multiplyMM(mViewxModel, 0, viewmtx, 0, model, 0)
            Matrix.multiplyMM(mvp, 0, projmtx, 0, mViewxModel, 0)

            RenderSquare(this.textures!![2], mvp, this.bitmap3flipped, if (this.curState == 1) this.curStateAlpha else this.nextStateAlpha)
        }
        if (this.bitmap4 != null && (this.curState == 2 || this.nextState == 2)) {
            val mViewxModel = FloatArray(16)
            val mvp = FloatArray(16)
            val model:FloatArray = FloatArray(16)
            val identity = Mat4(1.0)
            val rotationMat = rotation.toMat4()

            val translation = glm.translate(identity, position)
            Matrix.multiplyMM(model, 0, translation.array, 0, rotationMat.array, 0)
            Matrix.multiplyMM(mViewxModel, 0, viewmtx, 0, model, 0)
            Matrix.multiplyMM(mvp, 0, projmtx, 0, mViewxModel, 0)

            // Takes curStateAlpha when curState is 2, and nextStateAlpha while fading into state
            // 2.
            RenderSquare(this.textures!![3], mvp, this.bitmap4flipped, if (this.curState != 1 && this.curState != 0) this.curStateAlpha else this.nextStateAlpha)
        }
        GLES30.glUseProgram(0)
    }

    /**
     * Draws one quad with the given texture, matrix, flip flag and alpha, using the buffers from
     * init and Setup. Attribute and uniform locations are looked up on every call.
     */
    internal fun RenderSquare(renderTexture: Int, mvpMatrix: FloatArray, renderTextureFlipped: Boolean, alpha: Float) {
        val mPositionHandle = GLES30.glGetAttribLocation(sProgram, "a_Position")
        GLES30.glEnableVertexAttribArray(mPositionHandle)
        // A stride of 12 bytes means 3 packed floats per vertex, and the UV stride of 8 bytes
        // means 2 floats.
        GLES30.glVertexAttribPointer(mPositionHandle, 3, GLES30.GL_FLOAT, false, 12, vertexBuffer)

        val mUVCoordHandle = GLES30.glGetAttribLocation(sProgram, "a_UV")
        GLES30.glEnableVertexAttribArray(mUVCoordHandle)
        GLES30.glVertexAttribPointer(mUVCoordHandle, 2, GLES30.GL_FLOAT, false, 8, uvBuffer)

        val mMVPMatrixHandle = GLES30.glGetUniformLocation(sProgram, "u_MVPMatrix")
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0)

        val mAlphaHandle = GLES30.glGetUniformLocation(sProgram, "u_Alpha")
        GLES30.glUniform1f(mAlphaHandle, alpha)

        val mFlippedHandle = GLES30.glGetUniformLocation(sProgram, "u_Flipped")
        GLES30.glUniform1f(mFlippedHandle, if (renderTextureFlipped) 1.0f else 0.0f)

        val mTextureHandle = GLES30.glGetUniformLocation(sProgram, "u_Texture")
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, renderTexture)
        GLES30.glUniform1i(mTextureHandle, 0)

        // With the depth test off the reticle draws over scene geometry, and the blend function
        // mixes it by its alpha.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, ReticleSquareMeshTriangles.size, GLES30.GL_UNSIGNED_INT, indexBuffer)

        // Leaves depth testing on and blending off afterwards, whatever they were before the call.
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDisable(GLES30.GL_BLEND)

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)

        GLES30.glDisableVertexAttribArray(mPositionHandle)
        GLES30.glDisableVertexAttribArray(mUVCoordHandle)

        sPositionHandle = mPositionHandle
    }

    /**
     * Fades out whatever is shown. Resetting prevTime drops the time since the last frame, so that
     * the fade starts from the moment of the call.
     */
    internal fun SetState0() {
        this.nextState = 0
        this.prevTime = System.currentTimeMillis()
    }

    internal fun SetState1() {
        this.nextState = 1
        this.prevTime = System.currentTimeMillis()
    }

    internal fun SetState2() {
        this.nextState = 2
        this.prevTime = System.currentTimeMillis()
    }

    /**
     * Rebuilds the vertex buffer at the given scale and makes the program and texture names only
     * once. It re-uploads every non-null bitmap on each call.
     */
    internal fun Setup(scale: Float) {
        // Cleared first so the next Draw does not run Setup again.
        this.didChangeSetup = false

        val radiusByte = ByteBuffer.allocateDirect(12 * 4) //4 is sizeof(float)
        radiusByte.order(ByteOrder.nativeOrder())
        // Scales every coordinate. With scale 0.5 the corners sit at ±0.5 in x and z, and y stays
        // 0.
        val radiusScale = floatArrayOf(ReticleSquareMeshvertices[0] * scale, ReticleSquareMeshvertices[1] * scale, ReticleSquareMeshvertices[2] * scale, ReticleSquareMeshvertices[3] * scale, ReticleSquareMeshvertices[4] * scale, ReticleSquareMeshvertices[5] * scale, ReticleSquareMeshvertices[6] * scale, ReticleSquareMeshvertices[7] * scale, ReticleSquareMeshvertices[8] * scale, ReticleSquareMeshvertices[9] * scale, ReticleSquareMeshvertices[10] * scale, ReticleSquareMeshvertices[11] * scale)
        val scaledVertexBuffer = radiusByte.asFloatBuffer()
        scaledVertexBuffer.put(radiusScale)
        scaledVertexBuffer.position(0)
        vertexBuffer = scaledVertexBuffer

        if (sProgram == 0)
            LoadShaders()

        // Four texture names, one per layer, indexed 0 to 3 in the same order as bitmap1 to
        // bitmap4.
        if (this.textures == null) {
            this.textures = IntArray(4)
            GLES30.glGenTextures(this.textures!!.size, this.textures, 0)
        }

        if (this.bitmap1 != null) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.textures!![0])
            // The minification filter samples mipmaps, so glGenerateMipmap below is needed or the
            // texture would be incomplete.
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, this.bitmap1, 0)
            GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
            // Unbinding keeps later texture calls from changing this layer.
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        }
        if (this.bitmap2 != null) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.textures!![1])
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, this.bitmap2, 0)
            GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        }
        if (this.bitmap3 != null) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.textures!![2])
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, this.bitmap3, 0)
            GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        }
        if (this.bitmap4 != null) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.textures!![3])
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, this.bitmap4, 0)
            GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        }
    }
}
