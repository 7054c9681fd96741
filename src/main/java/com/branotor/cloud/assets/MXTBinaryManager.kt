package com.branotor.cloud.assets

import com.branotor.VisualCommerceCPP.BinaryReader
import com.branotor.VisualCommerceCPP.Product
import com.branotor.cloud.cdn.GCPAssetManager
import com.branotor.cloud.logging.MXTLogging

import java.util.HashMap

internal class MXTBinaryManager {
    companion object {
        // ************************************************************
        // BRANOTOR CLOUD BINARY ASSET LOADING
        // ************************************************************
        private val MXTProductBinaryDataMap = HashMap<String, Product>()
        internal suspend fun LoadMXTProductBinary(sku : String): Product? {
            // If product binary exists in memory just use that
            if (MXTProductBinaryDataMap.containsKey(sku)) {
                MXTLogging.WrappedLogPrintln("Product Binary Already Fetched")
                return MXTProductBinaryDataMap[sku]
            }

            // The binary URL for the object
            MXTLogging.WrappedLogPrintln("Downloading the MXT Binary")
            val downloadURL = GCPAssetManager.BuildBinaryURL(sku)

            // The sku doubles as the deep cache key, so the binary can come from device storage
            // instead of the network.
            val binaryData = MXTAssetDownloader.DownloadAsset(downloadURL,sku)
            MXTLogging.WrappedLogPrintln("Binary URL is ${GCPAssetManager.BuildBinaryURL(sku)}")
            // Nothing to load if the binary could not be downloaded
            if (binaryData == null) {
                MXTLogging.WrappedLogPrintln("No data found for this binrary URL")
                return null
            }

            // Now we have binary data, this needs to be turned into an CPP proxy
            val ret : Product? = BinaryReader.CppProxy.loadBinaryFileData(binaryData)

            if (ret == null) {
                return null
            }

            // Everything succeeded
            MXTProductBinaryDataMap[sku] = ret
            return ret
        }
        /**
         * Lookup uses the same key as the sku in LoadMXTProductBinary. Nothing is downloaded here.
         */
        internal fun GetMXTProductBinary(pid : String) : Product? {
            if (MXTProductBinaryDataMap.containsKey(pid)) {
                return MXTProductBinaryDataMap[pid]
            }
            return null
        }
        /**
         * Only the in-memory map is cleared. Files in the deep cache are untouched.
         */
        internal fun ClearMXTProductBinaryMaps() {
            MXTProductBinaryDataMap.clear()
        }
    }
}
