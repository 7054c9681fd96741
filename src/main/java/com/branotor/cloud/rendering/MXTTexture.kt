/*
 * Keeps a process-wide cache of decoded textures keyed by their VCN string. LoadMXTTexture
 * downloads the asset bytes, decodes them into a Bitmap, and caches the entry only when decoding
 * succeeds. GetTextureHandleFor later turns a cached Bitmap into a GL texture name, so it needs a
 * current GL context. TextureBuffer stays at -1 until that upload, and ClearMXTextureMaps deletes
 * the GL textures and empties the cache. The map is a plain HashMap with no locking.
 */
package com.branotor.cloud.rendering

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES30
import android.opengl.GLUtils
import com.branotor.VisualCommerceCPP.DataVariant
import com.branotor.cloud.assets.MXTAssetDownloader
import com.branotor.cloud.cdn.GCPAssetManager
import com.branotor.cloud.logging.MXTLogging

internal class MXTTexture {
    internal var textureVCN: String = ""
    internal var Image: Bitmap? = null
    /**
     * The value -1 means no GL texture has been created yet, and GetTextureHandleFor checks this
     * sentinel before uploading.
     */
    internal var TextureBuffer: Int = -1
    internal companion object {
        internal val TEXTURE_MAP = HashMap<String, MXTTexture>()
        internal var MINIMUM_RESOLUTION = 64
        internal var MAXIMUM_RESOLUTION = 512

        fun deleteTex(buffer: Int) {
            val deleteResources = IntArray(1)
            deleteResources[0] = buffer
            GLES30.glDeleteTextures(deleteResources.count(), deleteResources, 0)
        }

        /**
         * Deletes each cached entry's GL texture and drops its Bitmap before clearing, so any
         * later lookup must load the asset again.
         */
        internal fun ClearMXTextureMaps() {
            MXTLogging.WrappedLogPrintln("Textures in cache ${TEXTURE_MAP.count()}")
            TEXTURE_MAP.iterator().forEach {
                deleteTex(it.value.TextureBuffer)
                it.value.Image =null
            }
            TEXTURE_MAP.clear()
        }

        internal fun GetMXTTexture(vcn: String): MXTTexture? {
            if (TEXTURE_MAP.containsKey(vcn))
                return TEXTURE_MAP[vcn]
            return null
        }

        /**
         * Returns -1 when the VCN is not cached, or when its Bitmap is null and nothing was
         * uploaded. An entry that already holds a texture name returns it without another upload.
         */
        internal fun GetTextureHandleFor(vcn: String): Int {
            if (TEXTURE_MAP.containsKey(vcn)) {
                val tex = TEXTURE_MAP[vcn]!!
                // Upload the bitmap to the GPU lazily on first request
                if (tex.TextureBuffer == -1 && tex.Image != null) {
                    val returnValue = IntArray(1)
                    GLES30.glGenTextures(1, returnValue, 0)
                    GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, returnValue[0])
                    // Trilinear minification needs the mipmap chain that glGenerateMipmap builds
                    // after the upload.
                    GLES30.glTexParameteri(
                        GLES30.GL_TEXTURE_2D,
                        GLES30.GL_TEXTURE_MIN_FILTER,
                        GLES30.GL_LINEAR_MIPMAP_LINEAR
                    )
                    GLES30.glTexParameteri(
                        GLES30.GL_TEXTURE_2D,
                        GLES30.GL_TEXTURE_MAG_FILTER,
                        GLES30.GL_LINEAR
                    )
                    GLES30.glTexParameteri(
                        GLES30.GL_TEXTURE_2D,
                        GLES30.GL_TEXTURE_WRAP_S,
                        GLES30.GL_REPEAT
                    )
                    GLES30.glTexParameteri(
                        GLES30.GL_TEXTURE_2D,
                        GLES30.GL_TEXTURE_WRAP_T,
                        GLES30.GL_REPEAT
                    )
                    GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, tex.Image, 0)
                    GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
                    // Unbinding leaves texture unit 0 free for later draws, and the name is stored
                    // only once the upload has finished.
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
                    tex.TextureBuffer = returnValue[0]
                }
                if (tex.TextureBuffer != -1)
                    return tex.TextureBuffer
            }
            return -1
        }

        // Picks the png variant with the highest resolution between the maximum and minimum
        internal fun GetTextureID(variants: ArrayList<DataVariant>) : String? {
            // With the defaults, the loop tries widths 512, 256, 128 and 64, then stops when the
            // width halves to 32 and returns null if nothing matched.
            var desiredWidth = MAXIMUM_RESOLUTION
            var variantID: String? = null
            while (variantID == null && desiredWidth >= MINIMUM_RESOLUTION) {
                for (variant in variants) {
                    // This is a substring match, so an id containing "256" and "png" matches width
                    // 256. Ids are checked in list order, and break only leaves the for loop.
                    if(variant.id.contains(desiredWidth.toString())
                        && variant.id.contains("png")) {
                        variantID = variant.id
                        break
                    }
                }
                desiredWidth /= 2
            }
            return variantID
        }

        internal suspend fun LoadMXTTexture(VCN: String): MXTTexture? {

            if (TEXTURE_MAP.containsKey(VCN)) {
                return TEXTURE_MAP[VCN]
            }

            val assetURL = GCPAssetManager.BuildETC2URL(VCN)
            // A null download returns null and caches nothing, so a later call tries again.
            val textureBytes = MXTAssetDownloader.DownloadAsset(assetURL, VCN) ?: return null

            val returnValue = MXTTexture()
            returnValue.textureVCN = VCN
            returnValue.Image = BitmapFactory.decodeByteArray(
                textureBytes,
                0,
                textureBytes.size)

            // When decodeByteArray cannot decode the bytes it returns null, and that result is not
            // cached. No GL upload happens here.
            if (returnValue.Image != null) {
                TEXTURE_MAP[VCN] = returnValue
                return returnValue
            }

            return null
        }
    }
}
