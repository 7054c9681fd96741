/*
 * Caches parsed mesh objects by key in one shared map: LoadMXTMeshObject returns a cached entry,
 * or downloads and parses the bytes and stores only successful results, while GetMXTMeshObject
 * only reads the cache.
 */
package com.branotor.cloud.assets

import com.branotor.VisualCommerceCPP.MeshObject
import com.branotor.VisualCommerceCPP.MeshReader
import com.branotor.cloud.cdn.GCPAssetManager

class MXTMeshManager {

	companion object {
		private val MXTMeshObjectMap = HashMap<String, MeshObject>()

		internal fun ClearMXTMeshObjectMaps() {
			MXTMeshObjectMap.clear()
		}

		internal fun GetMXTMeshObject(meshvcn: String): MeshObject? {
			if (MXTMeshObjectMap.containsKey(meshvcn)) {
				return MXTMeshObjectMap[meshvcn]
			}

			return null
		}

		/**
		 * Function to download Mesh VCN file & create internal Mesh Object data using MeshReader logic
		 */
		internal suspend fun LoadMXTMeshObject(meshvcn: String): MeshObject? {
			// A cache hit skips the download entirely.
			if (MXTMeshObjectMap.containsKey(meshvcn)) {
				return MXTMeshObjectMap[meshvcn]
			}

			val sasset_data_url = GCPAssetManager.BuildVCURL(meshvcn)

			val meshBytes = MXTAssetDownloader.DownloadAsset(sasset_data_url, meshvcn)

			meshBytes?.let {

				val meshObj = MeshReader.CppProxy.loadVCFileData(it)

				// Failed downloads or parses are not stored, so a later call retries them.
				meshObj?.let {
					MXTMeshObjectMap[meshvcn] = meshObj
					return meshObj
				}
			}

			return null
		}
	}

}
