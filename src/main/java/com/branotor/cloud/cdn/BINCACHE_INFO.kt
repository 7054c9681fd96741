/*
 * Plain mutable holder pairing a client app id with a binary folder name.
 */
package com.branotor.cloud.cdn

class BINCACHE_INFO {
    var clientAppId = ""
    var binaryFolderName = ""
}
