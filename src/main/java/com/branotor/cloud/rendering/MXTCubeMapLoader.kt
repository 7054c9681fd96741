package com.branotor.cloud.rendering

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES30
import android.opengl.GLUtils

/**
 * The environment cube map that materials reflect (u_EnvironmentMap): the six face images from
 * assets, with a full mip chain, which glossy materials sample at lower detail.
 */
internal class MXTCubeMapLoader {
    /** The faces are used as they are loaded, so there is no shader to load. */
    fun LoadShaders(context: Context) {}

    /** Returns the new cube map's name, or 0 when a face image does not decode. */
    fun LoadCubemapTexture(context: Context): Int {
        val faces = FACES.map { face ->
            context.assets.open("cubemap/$face.png").use { BitmapFactory.decodeStream(it) } ?: return 0
        }
        val textures = IntArray(1)
        GLES30.glGenTextures(1, textures, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_CUBE_MAP, textures[0])
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_CUBE_MAP, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_CUBE_MAP, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_CUBE_MAP, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_CUBE_MAP, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        faces.forEachIndexed { i, bitmap -> GLUtils.texImage2D(GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, 0, bitmap, 0) }
        GLES30.glBindTexture(GLES30.GL_TEXTURE_CUBE_MAP, 0)
        return textures[0]
    }

    /** Builds the loaded map's mip chain and returns the map; 0 when nothing is loaded. */
    fun Draw(): Int {
        val texture = cubeMapTextureHandle
        if (texture <= 0) return texture
        GLES30.glBindTexture(GLES30.GL_TEXTURE_CUBE_MAP, texture)
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_CUBE_MAP)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_CUBE_MAP, 0)
        return texture
    }

    companion object {
        /** The map MXTMaterial binds to u_EnvironmentMap; 0 until the surface is created. */
        internal var cubeMapTextureHandle = 0
        /** Face order of GL_TEXTURE_CUBE_MAP_POSITIVE_X onwards: +X, -X, +Y, -Y, +Z, -Z. */
        private val FACES = listOf("px", "nx", "py", "ny", "pz", "nz")
    }
}
