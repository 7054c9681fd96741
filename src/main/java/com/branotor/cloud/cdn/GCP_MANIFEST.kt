/*
 * Holds manifest settings as mutable properties with no logic. It has every field of
 * CLOUDFRONT_MANIFEST plus two AR catalog lists and an AR catalog path prefix, and each field
 * starts empty, never null.
 */
package com.branotor.cloud.cdn

import java.util.ArrayList

class GCP_MANIFEST {
    var latestBinaryFolderName = ""
    var activeBinaryFolderName = ""
    var activeAssetSyncFolderName = ""
    var latestCatalogFilename = ""
    var latestCatalogs: List<CATALOG_INFO> = ArrayList()
    var activeCatalogs: List<CATALOG_INFO> = ArrayList()
    /**
     * Same element type as latestCatalogs and activeCatalogs but a separate pair; nothing in this
     * class keeps the two pairs in step.
     */
    var latestARCatalogs: List<CATALOG_INFO> = ArrayList()
    var activeARCatalogs: List<CATALOG_INFO> = ArrayList()
    var clientId = ""
    var environment = ""
    var baseDomain = ""
    var shareBaseDomain = ""
    var latestBinCaches: List<BINCACHE_INFO> = ArrayList()
    var activeBinCaches: List<BINCACHE_INFO> = ArrayList()
    var assetPathPrefix = ""
    var baseBucket = ""
    var activeBinaryPathPrefix = ""
    var latestBinaryPathPrefix = ""
    var assetSync = ""
    var productSync = ""
    var cacheDomain = ""
    var templateProjectPrefix = ""
    var catalogPathPrefix = ""
    var arCatalogPathPrefix = ""
}
