/*
 * Plain mutable holder for a client app id plus catalog filename, version and extension.
 */
package com.branotor.cloud.cdn

class CATALOG_INFO {
    var clientAppId = ""
    var filename = ""
    var version = ""
    var extension = ""
}
