/*
 * Draws an animated reticle as flat square quads whose fragment shaders cut discs, rings and arc
 * sectors out of each quad by distance and angle from its centre. Setup scales the shared square
 * mesh by a size, fills the vertex buffers and links two shader programs. Draw runs Setup lazily,
 * calls Animate to advance the animation by wall-clock time, then draws an inner disc and two
 * counter-rotating outer rings with alpha blending. SetState0, SetState1 and SetState2 only pick
 * the target state and reset the clock; Animate then moves the uniform values toward that state
 * frame by frame. Setup and Draw issue GLES30 calls, so they need a current GL context on the
 * calling thread.
 */
package com.branotor.cloud.rendering

import android.opengl.GLES30
import android.opengl.Matrix
import glm_.glm
import glm_.mat4x4.Mat4
import glm_.quat.Quat
import glm_.vec3.Vec3
import glm_.vec4.Vec4
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer

class MXTDefaultReticle {
    /**
     * Subtracting u_UVOffset (0.5 for every part) moves the quad's 0..1 UVs to -0.5..0.5, so the
     * fragment shaders measure length and atan from the quad's centre.
     */
    private val vertexShaderCodeOuter =
            "" +
                    "attribute vec4 a_Position;" +
                    "attribute vec2 a_UV;" +
                    "uniform mat4 u_MVPMatrix;" +
                    "uniform float u_UVOffset;" +
                    "varying vec2 v_UV;" +
                    "void main() {" +
                        "v_UV = a_UV - vec2(u_UVOffset, u_UVOffset);" +
                        "gl_Position = u_MVPMatrix * a_Position;" +
                    "}"
    /**
     * A pixel is kept only when its distance is at most u_MaxRadius, it lies outside the band
     * [u_InnerCircle, u_InnerRadius), and its atan angle (range -π..π) is at most u_MaxAngle.
     * Example: radii .47 and .5 with InnerCircle 0 leave a ring .47 to .5 wide, and MaxAngle -3.0
     * keeps only the arc from -π to -3.0.
     */
    private val fragmentShaderCodeOuter =
            "" +
                    "precision mediump float;" +
                    "varying vec2 v_UV;" +
                    "uniform vec4 u_Color;" +
                    "uniform float u_MaxRadius;" +
                    "uniform float u_InnerRadius;" +
                    "uniform float u_MaxAngle;" +
                    "uniform float u_InnerCircle;" +
                    "uniform float u_Alpha;" +
                    "void main() {" +
                        "float dist = length(v_UV);" +
                        "if(dist > u_MaxRadius || (dist < u_InnerRadius && dist >= u_InnerCircle) || atan(v_UV.y, v_UV.x) > u_MaxAngle) discard;" +
                        "gl_FragColor = vec4(u_Color.r, u_Color.g, u_Color.b, u_Color.a * u_Alpha);" +
                    "}"

    private val vertexShaderCodeInner =
            "" +
                    "attribute vec4 a_Position;" +
                    "attribute vec2 a_UV;" +
                    "uniform mat4 u_MVPMatrix;" +
                    "uniform float u_UVOffset;" +
                    "varying vec2 v_UV;" +
                    "void main() {" +
                        "v_UV = a_UV - vec2(u_UVOffset, u_UVOffset);" +
                        "gl_Position = u_MVPMatrix * a_Position;" +
                    "}"
    /**
     * Keeps a filled disc of radius u_MaxRadius around the quad centre and discards everything
     * outside it.
     */
    private val fragmentShaderCodeInner =
            "" +
                    "precision highp float;" +
                    "varying vec2 v_UV;" +
                    "uniform vec4 u_Color;" +
                    "uniform float u_MaxRadius;" +
                    "uniform float u_Alpha;" +
                    "void main() {" +
                        "float dist = length(v_UV);" +
                        "if(dist > u_MaxRadius) discard;" +
                        "gl_FragColor = vec4(u_Color.r, u_Color.g, u_Color.b, u_Color.a * u_Alpha);" +
                    "}"

    /**
     * Stays null until Setup runs; isSetup depends on it.
     */
    private var vertexBuffer: FloatBuffer? = null
    private var uvBuffer: FloatBuffer
    private var indexBuffer: IntBuffer
    /**
     * Built from the same square scaled by centerScaleProportion; the inner disc uses it only
     * while nextState is 2.
     */
    private var centerVertexBuffer: FloatBuffer? = null

    val isSetup: Boolean
        get() = vertexBuffer != null && centerVertexBuffer != null && sProgramOuter != 0
    /**
     * Draw reruns Setup while this is true, and Setup clears it.
     */
    var didChangeSetup = false
    /**
     * Passed to Setup by Draw as the half-width of the quad in model units.
     */
    internal var showScale = 1.0f
    /**
     * With showScale 1 the centre quad spans -1.25 to 1.25 instead of -1 to 1.
     */
    private var centerScaleProportion = 1.25f //Scale of the center circle height

    /**
     * Program ids; 0 means not linked yet, and LoadShaders builds only the ones still at 0.
     */
    private var sProgramOuter = 0
    private var sProgramInner = 0
    private var sPositionHandle = 0

    /**
     * States are 0, 1 and 2; Animate copies nextState into curState only when one of the two is 0,
     * so going from 1 to 2 leaves curState at 1.
     */
    private var curState: Int = 0
    private var nextState: Int = 0
    /**
     * Millisecond timestamp that each Animate step measures its delta from.
     */
    private var prevTime: Long = 0
    /**
     * Degrees, kept in [0, 360) by Animate.
     */
    private var rotatedAngle: Float = 0f
    /**
     * Seconds per full turn: 2.0 gives 180 degrees per second.
     */
    private var rotateTime = 2.0f
    private var fadeTime = 0.5f
    /**
     * Draw passes curStateAlpha while curState is not 0, otherwise nextStateAlpha.
     */
    private var curStateAlpha = 1.0f
    private var nextStateAlpha = 1.0f
    /**
     * Progress through the current state 2 phase, from 0 up to 1; the phase counter runs 0 to 4,
     * and 4 has no branch, so the state 2 animation stops there.
     */
    private var animateState2Time: Float = 0f
    private var animateState2Phase: Int = 0
    private var lerpTarget_1: Float = 0f
    private var lerpTarget_2: Float = 0f

    /**
     * Arc limits in radians on the atan scale: -3.0 leaves about 0.14 rad of arc, -0.8 about 2.34
     * rad.
     */
    private var minAngle = -3.0f
    private var maxAngle = -0.8f

    private var u_Color_1 = Vec4(1.0f)
    private var u_UVOffset_1 = 0.5f
    /**
     * With MaxRadius .46 below InnerRadius .47 and InnerCircle 0, every pixel is discarded, so the
     * rings stay invisible until SetState1 raises MaxRadius to .5.
     */
    private var u_MaxRadius_1 = .46f
    private var u_InnerRadius_1 = .47f
    private var u_MaxAngle_1 = minAngle
    /**
     * Ring 1 starts at minAngle and grows while ring 2 starts at maxAngle and shrinks, so the two
     * arcs pulse out of step.
     */
    private var shrink_1 = false
    private var u_InnerCircle_1: Float = 0f
    private var phase2MaxAngle_1: Float = 0f
    private var phase2InnerRadius_1: Float = 0f
    private var phase2InnerCircle_1: Float = 0f

    private var u_Color_2 = Vec4(1.0f)
    private var u_UVOffset_2 = 0.5f
    private var u_MaxRadius_2 = .46f
    private var u_InnerRadius_2 = .47f
    private var u_MaxAngle_2 = maxAngle
    private var shrink_2 = true
    private var u_InnerCircle_2: Float = 0f
    private var phase2MaxAngle_2: Float = 0f
    private var phase2InnerRadius_2: Float = 0f
    private var phase2InnerCircle_2: Float = 0f

    /**
     * Vec4(.5f) fills all four components, so the disc is mid grey at half alpha before u_Alpha is
     * applied.
     */
    private var u_Color_3 = Vec4(.5f)
    private var u_UVOffset_3 = 0.5f
    private var u_MaxRadius_3 = 0.5f
    private var phase2MaxRadius_3: Float = 0f

    /**
     * GL reads vertex data from client memory, so the UVs and indices go into direct, native-order
     * buffers; they do not depend on size and are built once here.
     */
    init {
        var bb = ByteBuffer.allocateDirect(ReticleSquareMeshUVs.size * 4) // float is 4 bytes
        bb.order(ByteOrder.nativeOrder())
        var fb = bb.asFloatBuffer()
        fb.put(ReticleSquareMeshUVs)
        fb.position(0)
        uvBuffer = fb

        bb = ByteBuffer.allocateDirect(ReticleSquareMeshTriangles.size * 4) // 4 is int bytes
        bb.order(ByteOrder.nativeOrder())
        val ib = bb.asIntBuffer()
        ib.put(ReticleSquareMeshTriangles)
        ib.position(0)
        indexBuffer = ib
    }

    /**
     * A repeated call with the same state changes nothing, so the clock is not reset every frame.
     */
    internal fun SetState0() {
        if (nextState != 0) {
            nextState = 0
            prevTime = System.currentTimeMillis()
        }
    }

    /**
     * Besides choosing state 1, restores every ring and disc value, including the .5 outer radius
     * that makes the rings visible and a disc radius of .46 for Animate to grow.
     */
    internal fun SetState1() {
        if (nextState != 1) {
            nextState = 1
            prevTime = System.currentTimeMillis()

            u_Color_1 = Vec4(1.0f)
            u_UVOffset_1 = 0.5f
            u_MaxRadius_1 = .5f
            u_InnerRadius_1 = .47f
            u_MaxAngle_1 = minAngle
            u_InnerCircle_1 = 0.0f
            shrink_1 = false
            lerpTarget_1 = 0.0f

            u_Color_2 = Vec4(1.0f)
            u_UVOffset_2 = 0.5f
            u_MaxRadius_2 = .5f
            u_InnerRadius_2 = .47f
            u_MaxAngle_2 = maxAngle
            u_InnerCircle_2 = 0.0f
            shrink_2 = true
            lerpTarget_2 = 0.0f

            u_Color_3 = Vec4(.5f)
            u_UVOffset_3 = 0.5f
            u_MaxRadius_3 = .46f
        }
    }

    /**
     * Resets the phase timeline so AnimateState2Helper starts again from phase 0.
     */
    internal fun SetState2() {
        if (nextState != 2) {
            nextState = 2
            prevTime = System.currentTimeMillis()
            animateState2Phase = 0
            animateState2Time = 0.0f

            // Captures the current angles and radii as the start points of the state 2 blends, so
            // each phase eases from wherever state 1 left off.
            phase2MaxAngle_1 = u_MaxAngle_1
            phase2MaxAngle_2 = u_MaxAngle_2
            phase2InnerRadius_1 = u_InnerRadius_1
            phase2InnerRadius_2 = u_InnerRadius_2
            phase2InnerCircle_1 = u_InnerCircle_1
            phase2InnerCircle_2 = u_InnerCircle_2
            phase2MaxRadius_3 = u_MaxRadius_3
        }
    }

    /**
     * Plays four phases in order, one per call stream: arcs open to 3.14 rad, the ring inner edge
     * drops to .43, a centre dot of radius .2 appears (the discard band becomes [.2, .43)), then
     * the disc grows to .5. delta is in seconds and scaled by 1.2, so each phase lasts about 0.83
     * s; with 30 ms frames each call adds .036, about 28 frames per phase. The else branches snap
     * to the exact target because the last step usually overshoots 1.
     */
    internal fun AnimateState2Helper(delta: Float) {
        animateState2Time += delta * 1.2f
        when(animateState2Phase) {
            0 -> {
                if(animateState2Time < 1.0f) {
                    u_MaxAngle_1 = phase2MaxAngle_1 * (1.0f - animateState2Time) + 3.14f * animateState2Time
                    u_MaxAngle_2 = phase2MaxAngle_2 * (1.0f - animateState2Time) + 3.14f * animateState2Time
                }
                else {
                    u_MaxAngle_1 = 3.14f
                    u_MaxAngle_2 = 3.14f
                    animateState2Phase = 1
                    animateState2Time = 0.0f
                }
            }
            1 -> {
                if(animateState2Time < 1.0f) {
                    u_InnerRadius_1 = phase2InnerRadius_1 * (1.0f - animateState2Time) + 0.43f * animateState2Time
                    u_InnerRadius_2 = phase2InnerRadius_2 * (1.0f - animateState2Time) + 0.43f * animateState2Time
                }
                else {
                    u_InnerRadius_1 = 0.43f
                    u_InnerRadius_2 = 0.43f
                    animateState2Phase = 2
                    animateState2Time = 0.0f
                }
            }
            2 -> {
                if(animateState2Time < 1.0f) {
                    u_InnerCircle_1 = phase2InnerCircle_1 * (1.0f - animateState2Time) + 0.2f * animateState2Time
                    u_InnerCircle_2 = phase2InnerCircle_2 * (1.0f - animateState2Time) + 0.2f * animateState2Time
                }
                else {
                    u_InnerCircle_1 = 0.2f
                    u_InnerCircle_2 = 0.2f
                    animateState2Phase = 3
                    animateState2Time = 0.0f
                }
            }
            3 -> {
                if(animateState2Time < 1.0f) {
                    u_MaxRadius_3 = phase2MaxRadius_3 * (1.0f - animateState2Time) + 0.5f * animateState2Time
                }
                else {
                    u_MaxRadius_3 = 0.5f
                    animateState2Phase = 4
                    animateState2Time = 0.0f
                }
            }
        }
    }

    /**
     * When the target is 2 and curState is still 1, the state 2 phases play. When state 1 is
     * involved, the rings rotate and breathe. When entering 2 straight from 0, the first check
     * sets curState to 2 at once, so neither branch runs.
     */
    internal fun Animate() {
        val curTime = System.currentTimeMillis()
        val delta = (curTime - prevTime).toFloat()
        // Any change that involves state 0 takes effect at once with full current alpha; changes
        // between 1 and 2 are left to the branches below.
        if(curState != nextState && (curState == 0 || nextState == 0)) {
            curState = nextState
            curStateAlpha = 1.0f
            nextStateAlpha = 0.0f
        }

        if (curState != nextState && nextState == 2) {
            AnimateState2Helper(delta / 1000.0f)
            prevTime = curTime
        }
        else if(curState == 1 || nextState == 1) {
            // Example: a 16 ms frame adds 0.016 / 2 * 360 = 2.88 degrees.
            rotatedAngle += delta / 1000.0f / rotateTime * 360.0f
            if(rotatedAngle >= 360.0f)
                rotatedAngle -= 360.0f

            lerpTarget_1 = if(shrink_1) minAngle else maxAngle
            lerpTarget_2 = if(shrink_2) minAngle else maxAngle

            // The shrink direction is decided from the angle before this frame's step
            val prevMaxAngle_1 = u_MaxAngle_1
            // Exponential easing with factor k = delta / 1000 * 1.2; at 16 ms k is .0192, so the
            // angle covers about 1.9% of the remaining gap each frame and never lands exactly on
            // the target, hence the 0.01 tolerance below.
            u_MaxAngle_1 = lerpTarget_1 * (delta / 1000.0f * 1.2f) + u_MaxAngle_1 * (1.0f - delta / 1000.0f * 1.2f)
            // Near maxAngle the arc starts shrinking toward minAngle, and near minAngle it starts
            // growing again.
            if(prevMaxAngle_1 >= maxAngle - 0.01f)
                shrink_1 = true
            else if(prevMaxAngle_1 <= minAngle + 0.01f)
                shrink_1 = false

            val prevMaxAngle_2 = u_MaxAngle_2
            u_MaxAngle_2 = lerpTarget_2 * (delta / 1000.0f * 1.2f) + u_MaxAngle_2 * (1.0f - delta / 1000.0f * 1.2f)
            if(prevMaxAngle_2 >= maxAngle - 0.01f)
                shrink_2 = true
            else if(prevMaxAngle_2 <= minAngle + 0.01f)
                shrink_2 = false

            // Eases the disc radius toward 0.5 until it passes .49, then drops it to 0 so it grows
            // again from the centre. Example: at .46 with k .0192, .46 * .9808 + .0096 gives about
            // .4608.
            u_MaxRadius_3 = if(u_MaxRadius_3 < 0.49f) u_MaxRadius_3 * (1.0f - delta / 1000.0f * 1.2f) + (delta / 1000.0f * 1.2f * 0.5f) else 0.0f

            // The clock moves forward here and in the state 2 branch, so delta always counts from
            // the last frame that animated.
            prevTime = curTime
        }
    }

    /**
     * Creates the shader object, attaches the source, compiles it and hands back its id.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)
        return shader
    }

    /**
     * Builds each program at most once; the ids are kept for every later frame.
     */
    private fun LoadShaders() {
        if (sProgramOuter == 0) {
            val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vertexShaderCodeOuter)
            val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentShaderCodeOuter)
            var program = GLES30.glCreateProgram()
            GLES30.glAttachShader(program, vertexShader)
            GLES30.glAttachShader(program, fragmentShader)
            GLES30.glLinkProgram(program)
            sProgramOuter = program
        }
        if (sProgramInner == 0) {
            val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vertexShaderCodeInner)
            val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentShaderCodeInner)
            var program = GLES30.glCreateProgram()
            GLES30.glAttachShader(program, vertexShader)
            GLES30.glAttachShader(program, fragmentShader)
            GLES30.glLinkProgram(program)
            sProgramInner = program
        }
    }


    /**
     * Scales the 4 x 3 mesh coordinates by size; y is 0, so the quad lies in the model's XZ plane
     * spanning ±size. Example: size 0.1 puts the corners at ±0.1. Each call allocates new buffers
     * that replace the old ones.
     */
    internal fun Setup(size: Float) {
        didChangeSetup = false

        // The vertex buffer.
        var bb = ByteBuffer.allocateDirect(ReticleSquareMeshvertices.size * 4)
        bb.order(ByteOrder.nativeOrder())

        var vertices = FloatArray(ReticleSquareMeshvertices.size)
        vertices[0] = ReticleSquareMeshvertices[0] * size
        vertices[1] = ReticleSquareMeshvertices[1] * size
        vertices[2] = ReticleSquareMeshvertices[2] * size

        vertices[3] = ReticleSquareMeshvertices[3] * size
        vertices[4] = ReticleSquareMeshvertices[4] * size
        vertices[5] = ReticleSquareMeshvertices[5] * size

        vertices[6] = ReticleSquareMeshvertices[6] * size
        vertices[7] = ReticleSquareMeshvertices[7] * size
        vertices[8] = ReticleSquareMeshvertices[8] * size

        vertices[9] = ReticleSquareMeshvertices[9] * size
        vertices[10] = ReticleSquareMeshvertices[10] * size
        vertices[11] = ReticleSquareMeshvertices[11] * size

        var fb = bb.asFloatBuffer()
        fb.put(vertices)
        fb.position(0)
        vertexBuffer = fb

        bb = ByteBuffer.allocateDirect(ReticleSquareMeshvertices.size * 4) // float is 4 bytes
        bb.order(ByteOrder.nativeOrder())

        vertices = FloatArray(ReticleSquareMeshvertices.size)
        vertices[0] = ReticleSquareMeshvertices[0] * size * centerScaleProportion
        vertices[1] = ReticleSquareMeshvertices[1] * size * centerScaleProportion
        vertices[2] = ReticleSquareMeshvertices[2] * size * centerScaleProportion

        vertices[3] = ReticleSquareMeshvertices[3] * size * centerScaleProportion
        vertices[4] = ReticleSquareMeshvertices[4] * size * centerScaleProportion
        vertices[5] = ReticleSquareMeshvertices[5] * size * centerScaleProportion

        vertices[6] = ReticleSquareMeshvertices[6] * size * centerScaleProportion
        vertices[7] = ReticleSquareMeshvertices[7] * size * centerScaleProportion
        vertices[8] = ReticleSquareMeshvertices[8] * size * centerScaleProportion

        vertices[9] = ReticleSquareMeshvertices[9] * size * centerScaleProportion
        vertices[10] = ReticleSquareMeshvertices[10] * size * centerScaleProportion
        vertices[11] = ReticleSquareMeshvertices[11] * size * centerScaleProportion

        fb = bb.asFloatBuffer()
        fb.put(vertices)
        fb.position(0)
        centerVertexBuffer = fb

        // After the first call, a rerun caused by didChangeSetup only rebuilds the vertex buffers.
        if (sProgramOuter == 0 || sProgramInner == 0) {
            LoadShaders()
        }
    }

    /**
     * Sets uniforms on whichever program is current, so Draw must bind sProgramInner first.
     * Strides 12 and 8 are three and two floats, and the six indices draw the two triangles as
     * unsigned ints.
     */
    internal fun RenderInnerSquare(mvpMatrix: FloatArray, alpha: Float) {

        val mPositionHandle = GLES30.glGetAttribLocation(sProgramInner, "a_Position")
        GLES30.glEnableVertexAttribArray(mPositionHandle)
        // During state 2 the larger centre quad is used, so the .5 disc reaches 1.25 times as far
        // as the rings in model units.
        GLES30.glVertexAttribPointer(mPositionHandle, 3, GLES30.GL_FLOAT, false,
                12, if(nextState == 2) centerVertexBuffer else vertexBuffer)

        val uvHandle = GLES30.glGetAttribLocation(sProgramInner, "a_UV")
        GLES30.glEnableVertexAttribArray(uvHandle)
        GLES30.glVertexAttribPointer(uvHandle, 2, GLES30.GL_FLOAT, false, 8, uvBuffer)

        val mMVPMatrixHandle = GLES30.glGetUniformLocation(sProgramInner, "u_MVPMatrix")
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0)

        val u_MaxRadius_Handle = GLES30.glGetUniformLocation(sProgramInner, "u_MaxRadius")
        GLES30.glUniform1f(u_MaxRadius_Handle, u_MaxRadius_3)

        val u_Alpha_Handle = GLES30.glGetUniformLocation(sProgramInner, "u_Alpha")
        GLES30.glUniform1f(u_Alpha_Handle, alpha)

        val u_UVOffset_Handle = GLES30.glGetUniformLocation(sProgramInner, "u_UVOffset")
        GLES30.glUniform1f(u_UVOffset_Handle, u_UVOffset_3)

        val u_Color_Handle = GLES30.glGetUniformLocation(sProgramInner, "u_Color")
        GLES30.glUniform4f(u_Color_Handle, u_Color_3.x, u_Color_3.y, u_Color_3.z, u_Color_3.w)

        // With depth testing off, the reticle draws over the scene. Afterward depth testing is
        // switched back on and blending off, whatever their state was before.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, ReticleSquareMeshTriangles.size, GLES30.GL_UNSIGNED_INT, indexBuffer)

        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glDisableVertexAttribArray(mPositionHandle)
        GLES30.glDisableVertexAttribArray(uvHandle)
        sPositionHandle = mPositionHandle
    }


    /**
     * Any ring value other than 1 selects the ring 2 values.
     */
    internal fun RenderOuterSquare(mvpMatrix: FloatArray, alpha: Float, ring: Int) {

        val mPositionHandle = GLES30.glGetAttribLocation(sProgramOuter, "a_Position")
        GLES30.glEnableVertexAttribArray(mPositionHandle)
        GLES30.glVertexAttribPointer(mPositionHandle, 3, GLES30.GL_FLOAT, false,
                12, vertexBuffer)

        val uvHandle = GLES30.glGetAttribLocation(sProgramOuter, "a_UV")
        GLES30.glEnableVertexAttribArray(uvHandle)
        GLES30.glVertexAttribPointer(uvHandle, 2, GLES30.GL_FLOAT, false, 8, uvBuffer)

        val mMVPMatrixHandle = GLES30.glGetUniformLocation(sProgramOuter, "u_MVPMatrix")
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0)

        val u_MaxRadius_Handle = GLES30.glGetUniformLocation(sProgramOuter, "u_MaxRadius")
        GLES30.glUniform1f(u_MaxRadius_Handle, if(ring == 1) u_MaxRadius_1 else u_MaxRadius_2)

        val u_InnerRadius_Handle = GLES30.glGetUniformLocation(sProgramOuter, "u_InnerRadius")
        GLES30.glUniform1f(u_InnerRadius_Handle, if(ring == 1) u_InnerRadius_1 else u_InnerRadius_2)

        val u_Alpha_Handle = GLES30.glGetUniformLocation(sProgramOuter, "u_Alpha")
        GLES30.glUniform1f(u_Alpha_Handle, alpha)

        val u_UVOffset_Handle = GLES30.glGetUniformLocation(sProgramOuter, "u_UVOffset")
        GLES30.glUniform1f(u_UVOffset_Handle, if(ring == 1) u_UVOffset_1 else u_UVOffset_2)

        val u_Color_Handle = GLES30.glGetUniformLocation(sProgramOuter, "u_Color")
        GLES30.glUniform4f(u_Color_Handle, if(ring == 1) u_Color_1.x else u_Color_2.x, if(ring == 1) u_Color_1.y else u_Color_2.y, if(ring == 1) u_Color_1.z else u_Color_2.z, if(ring == 1) u_Color_1.w else u_Color_2.w)

        val u_MaxAngle_Handle = GLES30.glGetUniformLocation(sProgramOuter, "u_MaxAngle")
        GLES30.glUniform1f(u_MaxAngle_Handle, if(ring == 1) u_MaxAngle_1 else u_MaxAngle_2)

        val u_InnerCircle_Handle = GLES30.glGetUniformLocation(sProgramOuter, "u_InnerCircle")
        GLES30.glUniform1f(u_InnerCircle_Handle, if(ring == 1) u_InnerCircle_1 else u_InnerCircle_2)

        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, ReticleSquareMeshTriangles.size, GLES30.GL_UNSIGNED_INT, indexBuffer)

        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glDisableVertexAttribArray(mPositionHandle)
        GLES30.glDisableVertexAttribArray(uvHandle)
        sPositionHandle = mPositionHandle
    }

    /**
     * Model matrix is translation times rotation, and MVP is projection times view times model;
     * glm and android.opengl.Matrix both store 4x4 matrices column-major, so their arrays combine
     * directly. In state 0 none of the draw guards pass, but Animate still runs.
     */
    internal fun Draw(position: Vec3, rotation: Quat, viewmtx: FloatArray, projmtx: FloatArray) {
        if (!isSetup || didChangeSetup) {
            Setup(showScale)
        }

        if (isSetup) {
            Animate()

            // Draw the reticle
            GLES30.glUseProgram(sProgramInner)
            // Draw order is the disc first, then ring 1 and ring 2 blended over it.
            if (curState == 1 || curState == 2 || nextState == 1 || nextState == 2) {
                val mvmtx = FloatArray(16)
                val mvpmtx = FloatArray(16)
                val modelmtx = FloatArray(16)
                val rotationMat = rotation.toMat4()
                Matrix.multiplyMM(modelmtx, 0, glm.translate(Mat4(1.0), position).array, 0, rotationMat.array, 0)
                Matrix.multiplyMM(mvmtx, 0, viewmtx, 0, modelmtx, 0)
                Matrix.multiplyMM(mvpmtx, 0, projmtx, 0, mvmtx, 0)

                // While a state is current, its alpha is used; the next state's alpha only while
                // none is.
                RenderInnerSquare(mvpmtx, if(curState != 0) curStateAlpha else nextStateAlpha)
            }

            GLES30.glUseProgram(0)
            GLES30.glUseProgram(sProgramOuter)
            if (curState == 1 || curState == 2 || nextState == 1 || nextState == 2) {
                val mvmtx = FloatArray(16)
                val mvpmtx = FloatArray(16)
                val modelmtx = FloatArray(16)
                val rotationMat = rotation.toMat4()
                val translation = glm.translate(Mat4(1.0), position)
                val rotationArray = rotationMat.array
                // Rotates rotationArray in place about the local Y axis; the two rings turn in
                // opposite directions by the same angle.
                Matrix.rotateM(rotationArray, 0, -rotatedAngle, 0.0f, 1.0f, 0.0f)
                Matrix.multiplyMM(modelmtx, 0, translation.array, 0, rotationArray, 0)
                Matrix.multiplyMM(mvmtx, 0, viewmtx, 0, modelmtx, 0)
                Matrix.multiplyMM(mvpmtx, 0, projmtx, 0, mvmtx, 0)

                RenderOuterSquare(mvpmtx, if(curState != 0) curStateAlpha else nextStateAlpha, 1)
            }

            if (curState == 1 || curState == 2 || nextState == 1 || nextState == 2) {
                val mvmtx = FloatArray(16)
                val mvpmtx = FloatArray(16)
                val modelmtx = FloatArray(16)
                val rotationMat = rotation.toMat4()
                val translation = glm.translate(Mat4(1.0), position)
                val rotationArray = rotationMat.array
                // Positive angle here, negative for ring 1.
                Matrix.rotateM(rotationArray, 0, rotatedAngle, 0.0f, 1.0f, 0.0f)
                Matrix.multiplyMM(modelmtx, 0, translation.array, 0, rotationArray, 0)
                Matrix.multiplyMM(mvmtx, 0, viewmtx, 0, modelmtx, 0)
                Matrix.multiplyMM(mvpmtx, 0, projmtx, 0, mvmtx, 0)

                RenderOuterSquare(mvpmtx, if(curState != 0) curStateAlpha else nextStateAlpha, 2)
            }
            GLES30.glUseProgram(0)
        }
    }

    companion object {

        /**
         * Two triangles, 0-1-2 and 0-2-3, cover the square.
         */
        var ReticleSquareMeshTriangles = intArrayOf(0, 1, 2, 0, 2, 3)

        val ReticleSquareMeshvertices = floatArrayOf(
                -1.0f, 0.0f, 1.0f,
                1.0f, 0.0f, 1.0f,
                1.0f, 0.0f, -1.0f,
                -1.0f, 0.0f, -1.0f)

        /**
         * One UV per corner; after the 0.5 offset the corners sit at (±0.5, ±0.5), so a radius of
         * .5 touches the quad edges and the corners beyond it are discarded.
         */
        val ReticleSquareMeshUVs = floatArrayOf(
                0.0f, 0.0f,
                1.0f, 0.0f,
                1.0f, 1.0f,
                0.0f, 1.0f)
    }
}
