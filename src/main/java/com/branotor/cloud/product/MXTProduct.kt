/*
 * Mutable product record whose Copy builds a new instance field by field; the copy shares the same
 * configurationData list object rather than duplicating it, and productInstance is not copied, so
 * the copy keeps its empty default.
 */
package com.branotor.cloud.product

import com.branotor.cloud.extensions.COMPARISONTYPE

class MXTProduct {

    internal var productInstance = ""

    fun Copy(): MXTProduct {
        val mxtProduct = MXTProduct()
        mxtProduct.sku = sku
        mxtProduct.webID = webID
        mxtProduct.mxtProductID = mxtProductID
        mxtProduct.mac = mac
        mxtProduct.stepType = stepType
        mxtProduct.comparisonType = comparisonType
        mxtProduct.cascade = cascade
        mxtProduct.configurationData = configurationData
        return mxtProduct
    }


    var sku = ""
    var webID = ""
    var mxtProductID: String? = ""
    var mac: String? = null
    var stepType: String? = null
    var comparisonType: COMPARISONTYPE? = null
    var cascade = false
    var configurationData: MutableList<MXTProduct>? = null
}
