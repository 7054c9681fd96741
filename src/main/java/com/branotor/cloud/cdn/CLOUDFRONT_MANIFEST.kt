/*
 * Holds manifest settings as mutable properties with no logic. Strings start empty and lists start
 * as empty ArrayLists, so a field that was never set reads as empty, never null.
 */
package com.branotor.cloud.cdn

import java.util.ArrayList

class CLOUDFRONT_MANIFEST {
    var latestBinaryFolderName = ""
    var activeBinaryFolderName = ""
    var activeAssetSyncFolderName = ""
    var latestCatalogFilename = ""
    /**
     * Declared as read-only List, so callers swap in a whole new list rather than adding to this
     * one.
     */
    var latestCatalogs: List<CATALOG_INFO> = ArrayList()
    var activeCatalogs: List<CATALOG_INFO> = ArrayList()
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
}
