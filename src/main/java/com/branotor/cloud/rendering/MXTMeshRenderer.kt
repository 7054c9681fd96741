/*
 * Turns a mesh object, looked up by variant name, into direct native-order NIO buffers grouped per
 * submesh, and keeps one renderer per variant in a map shared through the companion object.
 * CacheMeshRenderer builds the renderer: it walks each submesh list, copies vertices, normals,
 * tangents, UV sets and triangle index lists into MeshBuffers, and stores the result under the
 * variant key. GetCachedMeshRenderer then hands it out. A caller passes shader attribute locations
 * in MXTShaderAttribArrayPointers to DrawIndexBuffer, which enables the attributes, points them at
 * the buffers, draws, and disables them again.
 */
package com.branotor.cloud.rendering

import android.opengl.GLES30
import com.branotor.VisualCommerceCPP.MeshObject
import com.branotor.cloud.assets.MXTMeshManager
import com.branotor.cloud.logging.MXTLogging
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * @file      MXTMeshRenderer.kt
 * @brief     Holds the vertices, normals and indices for the mesh, renderer owner takes care of binding
 * attributes to the shader and then later on drawing itself
 */
internal class MXTMeshRenderer {

    /**
     * direct buffers holding the data of a single submesh
     */
    internal class MeshBuffers(meshvertices: FloatArray, meshnormals: FloatArray, meshtangents: FloatArray, meshuvs: List<FloatArray>) {
        /**
         * Tightly packed xyz floats, rewound to position 0 so GL reads from the first vertex.
         */
        val vertexBuffer: FloatBuffer
        val normalBuffer: FloatBuffer
        val tangentBuffer: FloatBuffer
        val indexBuffers: MutableList<ShortBuffer>
        val uvBuffers: MutableList<FloatBuffer>
        /**
         * Whole vertices only: 12 floats give 4, and 13 floats would also give 4 because the
         * division drops the remainder.
         */
        val vertexCount: Int
        val normalCount: Int
        /**
         * Counts 4-float tangents, so 16 floats give 4 tangents.
         */
        val tangentCount: Int
        /**
         * One entry per UV set, each being its float count divided by 2.
         */
        val uvCounts: MutableList<Int>
        val uvStride: Int
        /**
         * Kept parallel to indexBuffers and holding element counts, not byte sizes, which is what
         * glDrawElements expects.
         */
        val indexBufferSizes: MutableList<Int>
        val vertexStride: Int
        val normalStride: Int
        val tangentStride: Int
        /**
         * Filled from the submesh's materialIDs in CacheMeshRenderer; nothing in this class reads
         * it.
         */
        internal val materilids: HashMap<Short, Short>

        /**
         * Allocates 2 bytes per index, so 36 indices take 72 bytes, then rewinds the buffer and
         * appends to both lists together so index i in each refers to the same buffer.
         */
        internal fun AddIndexBuffer(meshindices: ShortArray) {
            val bb = ByteBuffer.allocateDirect(meshindices.size * (Short.SIZE_BITS/8))
            bb.order(ByteOrder.nativeOrder())
            val indbuf = bb.asShortBuffer()
            indbuf.put(meshindices)
            indbuf.position(0)
            indexBuffers.add(indbuf)
            indexBufferSizes.add(meshindices.size)
        }

        /**
         * Draws index buffer i as triangles. It does nothing when there are no index buffers or no
         * vertices, when i is not below the buffer count, or when the vertex location is negative.
         */
        internal fun DrawIndexBuffer(i: Int, arraypointers: MXTShaderAttribArrayPointers) {
            if (indexBuffers.size > 0 && vertexCount > 0 && i < indexBuffers.size && arraypointers.vertexArrayPointer >= 0) {
                GLES30.glEnableVertexAttribArray(arraypointers.vertexArrayPointer)
                // Uses client-side buffer memory with a 12-byte stride, which is 3 floats per
                // position.
                GLES30.glVertexAttribPointer(arraypointers.vertexArrayPointer, 3, GLES30.GL_FLOAT, false, vertexStride, vertexBuffer)
                //if normals are present, render them too
                if (normalCount > 0 && arraypointers.normalArrayPointer >= 0) {
                    GLES30.glEnableVertexAttribArray(arraypointers.normalArrayPointer)
                    GLES30.glVertexAttribPointer(arraypointers.normalArrayPointer, 3, GLES30.GL_FLOAT, false, normalStride, normalBuffer)
                }
                //if any tangents are present, render them too
                if (tangentCount > 0 && arraypointers.tangentArrayPointer >= 0) {
                    GLES30.glEnableVertexAttribArray(arraypointers.tangentArrayPointer)
                    // Tangents have 4 components, so the stride is 16 bytes.
                    GLES30.glVertexAttribPointer(arraypointers.tangentArrayPointer, 4, GLES30.GL_FLOAT, false, tangentStride, tangentBuffer)
                }
                //if any uv's are present, render them too
                if (uvBuffers.size > 0) {
                    for (k in 0 until uvBuffers.size) {
                        // UV set k is bound to uvArrayPointers[k]; sets beyond the number of
                        // supplied locations are skipped.
                        if (arraypointers.uvArrayPointers.size > k) {
                            GLES30.glEnableVertexAttribArray(arraypointers.uvArrayPointers[k])
                            GLES30.glVertexAttribPointer(arraypointers.uvArrayPointers[k], 2, GLES30.GL_FLOAT, false, uvStride, uvBuffers[k])
                        }
                    }
                }
                //draw the mesh
                GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexBufferSizes[i], GLES30.GL_UNSIGNED_SHORT, indexBuffers[i])
                //restore state
                GLES30.glDisableVertexAttribArray(arraypointers.vertexArrayPointer)
                //if normals were present, un render them too
                if (normalCount > 0 && arraypointers.normalArrayPointer >= 0)
                    // Disabling uses the same conditions as enabling, so only arrays enabled above
                    // are turned off and no enabled array is left for later draws.
                    GLES30.glDisableVertexAttribArray(arraypointers.normalArrayPointer)
                //if tangents were present, un render them too
                if (tangentCount > 0 && arraypointers.tangentArrayPointer >= 0)
                    GLES30.glDisableVertexAttribArray(arraypointers.tangentArrayPointer)
                //if uv's were present unrender them too
                if (uvBuffers.size > 0) {
                    // Walks the same index range as the enable loop so each UV array enabled above
                    // is disabled here.
                    for (k in 0 until uvBuffers.size) {
                        if (arraypointers.uvArrayPointers.size > k) {
                            GLES30.glDisableVertexAttribArray(arraypointers.uvArrayPointers[k])
                        }
                    }
                }
            }
        }

        internal fun IndexBufferCount(): Int {
            return indexBuffers.size
        }

        companion object {
            /**
             * Bytes per float, used to size every float buffer and stride.
             */
            const val FLOAT_SIZE_BYTES = Float.SIZE_BITS/8//4
        }

        init {
            // Each stream is allocated, filled and rewound in turn. An empty input array gives a
            // zero-capacity buffer and a count of 0, so DrawIndexBuffer skips that attribute, or
            // the whole draw in the case of vertices.
            var bb = ByteBuffer.allocateDirect(meshvertices.size * FLOAT_SIZE_BYTES)
            bb.order(ByteOrder.nativeOrder())
            vertexBuffer = bb.asFloatBuffer()
            vertexBuffer.put(meshvertices)
            vertexBuffer.position(0)
            vertexCount = meshvertices.size / 3
            vertexStride = 3 * FLOAT_SIZE_BYTES

            bb = ByteBuffer.allocateDirect(meshnormals.size * FLOAT_SIZE_BYTES)
            bb.order(ByteOrder.nativeOrder())
            normalBuffer = bb.asFloatBuffer()
            normalBuffer.put(meshnormals)
            normalBuffer.position(0)
            normalCount = meshnormals.size / 3
            normalStride = 3 * FLOAT_SIZE_BYTES

            bb = ByteBuffer.allocateDirect(meshtangents.size * FLOAT_SIZE_BYTES)//*vec4
            bb.order(ByteOrder.nativeOrder())
            tangentBuffer = bb.asFloatBuffer()
            tangentBuffer.put(meshtangents)
            tangentBuffer.position(0)
            tangentCount = meshtangents.size / 4
            tangentStride = 4 * FLOAT_SIZE_BYTES

            uvBuffers = ArrayList()
            uvCounts = ArrayList()
            uvStride = 2 * FLOAT_SIZE_BYTES
            MXTLogging.WrappedLogPrintln("MESH UVS " + meshuvs.size)
            // Every UV set gets its own buffer and they all share the 8-byte stride.
            meshuvs.forEach { uvs ->
                bb = ByteBuffer.allocateDirect(uvs.size * FLOAT_SIZE_BYTES)
                bb.order(ByteOrder.nativeOrder())
                val uvbuf = bb.asFloatBuffer()
                uvbuf.put(uvs)

                uvbuf.position(0)
                uvBuffers.add(uvbuf)
                uvCounts.add(uvs.size / 2)
            }

            // These lists start empty and are filled later through AddIndexBuffer, after
            // construction.
            indexBuffers = ArrayList()
            indexBufferSizes = ArrayList()
            materilids = HashMap()
        }
    }

    /**
     * Holds shader attribute locations; the order of uvpointers must match the order of the UV
     * sets in MeshBuffers.
     */
    class MXTShaderAttribArrayPointers(internal val vertexArrayPointer: Int, internal val normalArrayPointer: Int, internal val tangentArrayPointer: Int, uvpointers: List<Int>) {
        internal val uvArrayPointers: List<Int> = uvpointers

    }

    /**
     * The outer list has one entry per non-null submesh list; each inner list has one MeshBuffers
     * per submesh.
     */
    internal var model: MutableList<MutableList<MeshBuffers>> = ArrayList()

    /**
     * Also clears the companion cache, which is shared by every instance, so no variant can be
     * retrieved afterwards until it is cached again.
     */
    internal fun ClearMXTMeshRenderers() {
        meshcache.clear()
        model.clear()
    }

    companion object {
        /**
         * Keyed by variant name and shared by all callers of the companion functions.
         */
        private val meshcache = HashMap<String, MXTMeshRenderer>()
        /**
         * Returns true if the variant was already cached or has just been built. It returns false
         * when the mesh manager yields null or no subMeshes. An existing entry is never rebuilt.
         */
        internal fun CacheMeshRenderer(meshvariant: String): Boolean {
            if (!meshcache.containsKey(meshvariant)) {
                val systemmesh: MeshObject?
                systemmesh = MXTMeshManager.GetMXTMeshObject(meshvariant)
                if (systemmesh != null && systemmesh.subMeshes != null) {
                    val rtv = MXTMeshRenderer()
                    systemmesh.subMeshes.forEach { sublist ->
                        if (sublist != null) {
                            val sublistrenderers = ArrayList<MeshBuffers>()
                            sublist.forEach { submesh ->
                                var k = 0
                                val meshvertices = FloatArray(submesh.vertices.size)
                                for (vertdata in submesh.vertices) {
                                    // A null component becomes NaN, so the array keeps its length
                                    // and the xyz triples stay aligned.
                                    meshvertices[k++] = vertdata ?: Float.NaN
                                }
                                k = 0
                                val meshnormals = FloatArray(submesh.normals.size)
                                for (normdata in submesh.normals) {
                                    meshnormals[k++] = normdata ?: Float.NaN
                                }
                                k = 0
                                val meshtangents = FloatArray(submesh.tangents.size)
                                for (tandata in submesh.tangents) {
                                    meshtangents[k++] = tandata ?: Float.NaN
                                }
                                val uvs = ArrayList<FloatArray>()
                                // Empty UV sets are dropped, which shifts the later sets down: for
                                // sets [empty, A], set A becomes set 0 and binds to
                                // uvArrayPointers[0].
                                submesh.uVs.forEach { souvs ->
                                    if (souvs.size > 0) {
                                        val uvdata = FloatArray(souvs.size)
                                        k = 0
                                        for (uvfloat in souvs) {
                                            // Throws if an element is null.
                                            uvdata[k++] = uvfloat
                                        }
                                        uvs.add(uvdata)
                                    }
                                }
                                val meshbuffers = MeshBuffers(meshvertices, meshnormals, meshtangents, uvs)
                                // Each triangles entry becomes its own index buffer, which
                                // DrawIndexBuffer selects by its position.
                                submesh.triangles.forEach { indicesarr ->
                                    var i = 0
                                    val indices = ShortArray(indicesarr.size)
                                    for (objind in indicesarr) {
                                        // A null index becomes 0, which points at the first
                                        // vertex.
                                        indices[i++] = objind ?: 0
                                    }
                                    meshbuffers.AddIndexBuffer(indices)
                                }
                                for ((key, value) in submesh.materialIDs) {
                                    meshbuffers.materilids[key] = value

                                }
                                sublistrenderers.add(meshbuffers)
                            }
                            rtv.model.add(sublistrenderers)
                        }
                    }
                    // The renderer is stored only after every submesh list has been converted.
                    meshcache[meshvariant] = rtv
                } else {
                    return false
                }
            }
            return true
        }

        internal fun GetCachedMeshRenderer(meshvariant: String): MXTMeshRenderer? {
            // Returns null for a variant that CacheMeshRenderer has not stored.
            return if (meshcache.containsKey(meshvariant)) {
                meshcache[meshvariant]
            } else {
                null
            }
        }
    }
}
