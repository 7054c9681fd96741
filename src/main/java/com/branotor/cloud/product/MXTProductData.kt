/*
 * Pairs a fixed product id with an optional mesh and a sub-product list that starts empty.
 */
package com.branotor.cloud.product

import com.branotor.VisualCommerceCPP.MeshObject

class MXTProductData(mxtpid: String)  {

    val mxtproductid: String = mxtpid
    var mxtmeshobject: MeshObject? = null
    var mxtsubproducts: List<MXTProductData> = ArrayList<MXTProductData>()

}
