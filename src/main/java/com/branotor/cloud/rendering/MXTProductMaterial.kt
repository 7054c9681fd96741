/*
 * Builds and caches product-material records that tie a virtual product material's ID, group and
 * mesh and material indices to the VCN of a loaded MXTMaterial.
 * LoadProductMaterialFromVirtualProductMaterial checks the shared companion map first. Otherwise
 * it asks MXTMaterial to load the material, fills a new record and stores it under a space-joined
 * key from getKey. ClearMXTProductMaterialMaps empties that map, and nothing else in this class
 * removes entries.
 */
package com.branotor.cloud.rendering

import com.branotor.VisualCommerceCPP.Material
import com.branotor.VisualCommerceCPP.VirtualProductMaterial
import com.branotor.cloud.logging.MXTLogging

internal class MXTProductMaterial {
    internal var MaterialIndex: Byte = 0
    internal var MeshIndex: Byte = 0
    /**
     * ID stays -1 and GroupID stays empty until the loader copies values from the source data.
     */
    internal var ID = -1
    internal var GroupID = ""
    internal var MXTMaterialVCN = ""

    companion object {
        /**
         * A process-wide cache shared by all callers, whose entries live until
         * ClearMXTProductMaterialMaps runs.
         */
        internal val PRODUCTMATERIAL_MAP = HashMap<String, MXTProductMaterial>()

        internal fun ClearMXTProductMaterialMaps() {
            PRODUCTMATERIAL_MAP.clear()
        }

        internal fun LoadProductMaterialFromVirtualProductMaterial(virtualProductMaterial: VirtualProductMaterial, meshmaterial: Material?): MXTProductMaterial? {
            // With a mesh material this branch is always entered, so the plain key gives a cache
            // hit only when meshmaterial is null.
            if (!PRODUCTMATERIAL_MAP.containsKey(getKey(virtualProductMaterial)) || meshmaterial != null) {
                // With a mesh material the cache is keyed by the two material VCNs joined together
                if (meshmaterial != null && PRODUCTMATERIAL_MAP.containsKey(virtualProductMaterial.material.asset.dataAsset.vcn + meshmaterial.asset.dataAsset.vcn)) {
                    return PRODUCTMATERIAL_MAP[virtualProductMaterial.material.asset.dataAsset.vcn + meshmaterial.asset.dataAsset.vcn]
                }

                val mxtmaterialvcn = MXTMaterial.LoadMaterialFromVirtualProductMaterial(virtualProductMaterial, meshmaterial)

                // A null or empty VCN means no material was loaded, so no record is made or
                // cached.
                if (mxtmaterialvcn == null || mxtmaterialvcn.isEmpty())
                    return null


                val mxtproductmaterial = MXTProductMaterial()
                mxtproductmaterial.ID = virtualProductMaterial.dataVirtualProductMaterial.id
                mxtproductmaterial.GroupID = virtualProductMaterial.dataVirtualProductMaterial.groupId
                mxtproductmaterial.MaterialIndex = virtualProductMaterial.dataVirtualProductMaterial.materialIndex
                mxtproductmaterial.MeshIndex = virtualProductMaterial.dataVirtualProductMaterial.meshIndex
                mxtproductmaterial.MXTMaterialVCN = mxtmaterialvcn

                MXTLogging.WrappedLogPrintln("MATERIAL id " + virtualProductMaterial.dataVirtualProductMaterial.id)
                MXTLogging.WrappedLogPrintln("MATERIAL group id " + virtualProductMaterial.dataVirtualProductMaterial.groupId)
                MXTLogging.WrappedLogPrintln("MATERIAL mat index " + virtualProductMaterial.dataVirtualProductMaterial.materialIndex)
                MXTLogging.WrappedLogPrintln("MATERIAL mesh index " + virtualProductMaterial.dataVirtualProductMaterial.meshIndex)

                // The storage key ends in the loaded material VCN, taken from the new record's own
                // fields.
                PRODUCTMATERIAL_MAP[getKey(mxtproductmaterial)] = mxtproductmaterial

                return mxtproductmaterial
            } else {
                return PRODUCTMATERIAL_MAP[getKey(virtualProductMaterial)]
            }
        }

        /**
         * Joins the four parts with single spaces, and bytes go through toInt; ID 12, mesh 0,
         * material 3 and VCN v1 give "12 0 3 v1".
         */
        fun getKey(ID: Int, MeshIndex: Byte, MaterialIndex: Byte, materialVcn: String): String {
            return ID.toString() + " " + MeshIndex.toInt() + " " + MaterialIndex.toInt() + " " + materialVcn
        }

        fun getKey(productMaterial: VirtualProductMaterial): String {
            return getKey(productMaterial.dataVirtualProductMaterial.id, productMaterial.dataVirtualProductMaterial.meshIndex, productMaterial.dataVirtualProductMaterial.materialIndex, productMaterial.dataVirtualProductMaterial.virtualProductVcn)
        }

        fun getKey(productMaterial: MXTProductMaterial): String {
            return getKey(productMaterial.ID, productMaterial.MeshIndex, productMaterial.MaterialIndex, productMaterial.MXTMaterialVCN)
        }
    }
}
