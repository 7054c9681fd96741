/*
 * Draws a cached mesh with a list of mappings from mesh index and material index to an
 * MXTMaterial. GetMXTRenderer builds that list from a product's virtual product materials through
 * MXTProductMaterial and MXTMaterial. It returns a renderer only when a cached mesh renderer and
 * at least one mapping exist. Render builds the object, normal and view-projection matrices once.
 * It then walks every mesh, buffer group and index buffer of the mesh renderer's model, finds the
 * mapped material and draws between InitMaterialDrawState and DeInitMaterialDrawState.
 */
package com.branotor.cloud.rendering

import android.opengl.Matrix
import com.branotor.VisualCommerceCPP.Material
import com.branotor.VisualCommerceCPP.Product
import com.branotor.VisualCommerceCPP.VirtualProductMaterial
import glm_.glm
import glm_.mat4x4.Mat4
import glm_.quat.Quat
import glm_.vec3.Vec3

internal class MXTRenderer(meshrenderer: MXTMeshRenderer) {

    /**
     * Each entry holds a mesh or buffer index, a material index and a material, and Render matches
     * on the first two.
     */
    val materials: MutableList<Triple<Byte, Byte, MXTMaterial>> = ArrayList()

    private val meshRenderer = meshrenderer

    /**
     * Scans the whole list without stopping, so with duplicate keys the last match wins, and it
     * returns null when nothing matches.
     */
    internal fun GetMXTMaterialForMeshMat(MeshIndex: Short, MaterialIndex: Short): MXTMaterial? {
        var mat: MXTMaterial? = null

        for (materialmapping in materials) {
            if (materialmapping.first.toShort() == MeshIndex && materialmapping.second.toShort() == MaterialIndex) {
                mat = materialmapping.third
            }
        }

        return mat
    }

    internal fun Render(campos: Vec3, position: Vec3, rotation: Quat, scale: Vec3, viewmtx: FloatArray, projmtx: FloatArray, renderMode: Float, replacementShader: Int?) {
        // An empty mapping list draws nothing.
        if (materials.size > 0) {
            val viewprojectionmtx = FloatArray(16)
            val objectxf = FloatArray(16)
            val objectitxf = FloatArray(16)
            val objectxfwithoutscale = FloatArray(16)
            val identitymat = Mat4(1.0)
            Matrix.setIdentityM(objectxf, 0)

            val rot = rotation.toMat4()
            val trans = glm.translate(identitymat, position)
            // The X scale is negated, so the model is mirrored on X; for example, scale (1,2,1)
            // becomes (-1,2,1).
            val scal = glm.scale(identitymat, Vec3(-scale.x, scale.y, scale.z))

            // objectxf becomes R * S here and T * (R * S) below, so vertices are scaled, then
            // rotated, then moved.
            Matrix.multiplyMM(objectxf, 0, rot.array, 0, scal.array, 0)

            // Android's Matrix.multiplyMM must not write into one of its own inputs, so the
            // current objectxf is passed as a copy.
            Matrix.multiplyMM(objectxf, 0, trans.array, 0, objectxf.copyOf(), 0)

            Matrix.setIdentityM(objectxfwithoutscale, 0)

            // The same R * S product without the translation, used for the normal matrix and
            // passed to the material.
            Matrix.multiplyMM(objectxfwithoutscale, 0, rot.array, 0, scal.array, 0)

            Matrix.setIdentityM(objectitxf, 0)

            // The inverse-transpose of R * S gives the matrix for transforming normals, and the
            // transpose again reads from a copy.
            Matrix.invertM(objectitxf, 0, objectxfwithoutscale, 0)

            Matrix.transposeM(objectitxf, 0, objectitxf.copyOf(), 0)

            // Projection times view, computed once for all draws of this object.
            Matrix.multiplyMM(viewprojectionmtx, 0, projmtx, 0, viewmtx, 0)

            for (meshcount in meshRenderer.model.indices) {
                var meshModel = meshRenderer.model[meshcount]

                for (matindex in meshModel.indices) {
                    var eboindexcount = meshModel[matindex].IndexBufferCount()

                    if (eboindexcount > 0) {
                        for (eboindex in 0 until eboindexcount) {
                            // Only index buffers that have a material id are drawn.
                            if (meshModel[matindex].materilids.containsKey(eboindex.toShort())) {
                                // Models with several meshes are looked up by mesh number, single meshes by buffer number
                                val mat = GetMXTMaterialForMeshMat(if(meshRenderer.model.size > 1) meshcount.toShort() else matindex.toShort(), meshModel[matindex].materilids[eboindex.toShort()]!!)

                                // Drawing and DeInitMaterialDrawState happen only when the
                                // material exists and its init reports success, so init and deinit
                                // stay paired.
                                if (mat != null && mat.InitMaterialDrawState(
                                        campos,
                                        viewprojectionmtx,
                                        objectxf,
                                        objectitxf,
                                        objectxfwithoutscale,
                                        renderMode,
                                        replacementShader
                                    )
                                ) {
                                    meshModel[matindex].DrawIndexBuffer(
                                        eboindex,
                                        mat.GetMXTShaderAttribArrayPointers()
                                    )

                                    mat.DeInitMaterialDrawState()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Returns null when the product has no mesh variant ending in .vc (case-insensitive, so
         * b.VC counts), when no mesh renderer is cached for that variant, or when no material
         * mapping could be made.
         */
        internal fun GetMXTRenderer(binarydata: Product, instantiatedVirtualProductMaterials: HashMap<String, Pair<VirtualProductMaterial, Material>>?): MXTRenderer? {
            var renderer: MXTRenderer? = null
            var vcn: String? = null

            if (binarydata.virtualProduct != null && binarydata.virtualProduct.mesh != null && binarydata.virtualProduct.mesh.asset != null && binarydata.virtualProduct.mesh.asset.variants != null) {
                for (variant in binarydata.virtualProduct.mesh.asset.variants) {
                    // The first matching variant is used.
                    if (variant.id.endsWith(".vc", true)) {
                        vcn = variant.id
                        break
                    }
                }

                val renderermesh = if(vcn != null) MXTMeshRenderer.GetCachedMeshRenderer(vcn) else null

                if (renderermesh != null) {
                    val mats = ArrayList<Triple<Byte, Byte, MXTMaterial>>()
                    // The mesh's own material is passed to each product material load as its mesh
                    // material.
                    val parentmaterial = binarydata.virtualProduct.mesh.material


                    for (productmaterial in binarydata.virtualProduct.virtualProductMaterials) {
                        val mxtproductmaterial = MXTProductMaterial.LoadProductMaterialFromVirtualProductMaterial(productmaterial, parentmaterial)

                        val mxtmaterialmapping: Triple<Byte, Byte, MXTMaterial>
                        // When this material's VCN names an instantiated parent, the draw uses the
                        // parent's loaded MXTMaterial but keeps this entry's mesh and material
                        // indices.
                        if (productmaterial.material != null && instantiatedVirtualProductMaterials != null && instantiatedVirtualProductMaterials.containsKey(productmaterial.material.asset.dataAsset.vcn)) {
                            val parentproductmaterial = instantiatedVirtualProductMaterials[productmaterial.material.asset.dataAsset.vcn]!!

                            val parentmxtproductmaterial = MXTProductMaterial.LoadProductMaterialFromVirtualProductMaterial(parentproductmaterial.first, parentproductmaterial.second)

                            // Both records need a non-empty material VCN, or this product material
                            // is skipped and the loop goes on, the same as after a failed material
                            // lookup below.
                            if (mxtproductmaterial != null && !mxtproductmaterial.MXTMaterialVCN.isEmpty() && parentmxtproductmaterial != null && !parentmxtproductmaterial.MXTMaterialVCN.isEmpty()) {
                                val mxtmaterial = MXTMaterial.GetMaterialFromVCN(parentmxtproductmaterial.MXTMaterialVCN)

                                if (mxtmaterial != null) {
                                    mxtmaterialmapping = Triple(mxtproductmaterial.MeshIndex, mxtproductmaterial.MaterialIndex, mxtmaterial)
                                } else {
                                    continue
                                }
                            } else {
                                continue
                            }
                        } else {
                            if (mxtproductmaterial != null && !mxtproductmaterial.MXTMaterialVCN.isEmpty()) {
                                val mxtmaterial = MXTMaterial.GetMaterialFromVCN(mxtproductmaterial.MXTMaterialVCN)

                                if (mxtmaterial != null) {
                                    mxtmaterialmapping = Triple(mxtproductmaterial.MeshIndex, mxtproductmaterial.MaterialIndex, mxtmaterial)
                                } else {
                                    continue
                                }
                            } else {
                                continue
                            }
                        }

                        mats.add(mxtmaterialmapping)
                    }

                    // A renderer is built only when at least one mapping survived.
                    if (mats.size > 0) {
                        renderer = MXTRenderer(renderermesh)

                        for (materialmapping in mats) {
                            renderer.materials.add(materialmapping)
                        }
                    }
                }
            }
            return renderer
        }
    }
}
