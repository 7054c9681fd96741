package com.branotor.cloud.rendering

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES30
import android.opengl.GLUtils

/**
 * The environment cube map that materials reflect (u_EnvironmentMap). LoadCubemapTexture uploads
 * the six face images from assets; Draw renders them through the cube map shader into a new cube
 * map with a full mip chain, which glossy materials sample at lower detail.
 */
internal class MXTCubeMapLoader {
    private var program = 0
    private var faceSize = 0

    fun LoadShaders(context: Context) {
        val source = { name: String -> context.assets.open("shaders/$name").bufferedReader().use { it.readText() } }
        program = MXTShader.LoadShaders(source("MXT_CubeMap.vert"), source("MXT_CubeMap.frag"))
    }

    /** Returns the new cube map's name, or 0 when a face image does not decode. */
    fun LoadCubemapTexture(context: Context): Int {
        val faces = FACES.map { face ->
            context.assets.open("cubemap/$face.png").use { BitmapFactory.decodeStream(it) } ?: return 0
        }
        faceSize = faces[0].width
        val texture = newCubeMap()
        faces.forEachIndexed { i, bitmap -> GLUtils.texImage2D(GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, 0, bitmap, 0) }
        GLES30.glBindTexture(GLES30.GL_TEXTURE_CUBE_MAP, 0)
        return texture
    }

    /** Returns the rendered map, or the loaded one as it is when there is no program or nothing loaded. */
    fun Draw(): Int {
        val source = cubeMapTextureHandle
        if (program == 0 || source <= 0) return source
        val target = newCubeMap()
        for (i in 0 until 6) {
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, 0, GLES30.GL_RGBA, faceSize, faceSize, 0,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
        }
        val frameBuffer = IntArray(1)
        GLES30.glGenFramebuffers(1, frameBuffer, 0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer[0])
        GLES30.glViewport(0, 0, faceSize, faceSize)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glUseProgram(program)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_CUBE_MAP, source)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "u_Source"), 0)
        val position = GLES30.glGetAttribLocation(program, "a_Position")
        GLES30.glEnableVertexAttribArray(position)
        GLES30.glVertexAttribPointer(position, 2, GLES30.GL_FLOAT, false, 0, QUAD)
        for (face in 0 until 6) {
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, target, 0)
            GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "u_Face"), face)
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        }
        GLES30.glDisableVertexAttribArray(position)
        GLES30.glUseProgram(0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glDeleteFramebuffers(1, frameBuffer, 0)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_CUBE_MAP, target)
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_CUBE_MAP)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_CUBE_MAP, 0)
        return target
    }

    /** Generates and binds a cube map texture with linear, mipmapped sampling. */
    private fun newCubeMap(): Int {
        val textures = IntArray(1)
        GLES30.glGenTextures(1, textures, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_CUBE_MAP, textures[0])
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_CUBE_MAP, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_CUBE_MAP, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_CUBE_MAP, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_CUBE_MAP, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        return textures[0]
    }

    companion object {
        /** The map MXTMaterial binds to u_EnvironmentMap; 0 until the surface is created. */
        internal var cubeMapTextureHandle = 0
        /** Face order of GL_TEXTURE_CUBE_MAP_POSITIVE_X onwards: +X, -X, +Y, -Y, +Z, -Z. */
        private val FACES = listOf("px", "nx", "py", "ny", "pz", "nz")
        private val QUAD = floatBufferOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    }
}
