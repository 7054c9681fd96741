/*
 * Wraps a Product from the visual commerce library as a serializable model. The init block copies
 * the identifiers, name and state from its DataProduct. It also builds up to six attributes from
 * the numbered name, value and metadata fields. Slots without a name or value are skipped, and the
 * rest are sorted by the integer "order" entry in their JSON metadata. asMXTProduct carries the
 * identifiers back into the library's MXTProduct form.
 */
package com.vallero.homeserviceswebkittemplate.shared.models.visualizer

import android.text.TextUtils
import com.branotor.VisualCommerceCPP.DataProduct
import com.branotor.VisualCommerceCPP.Product
import com.branotor.cloud.product.MXTProduct
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import java.io.Serializable

class VisualizerProduct(
    product: Product
) : Serializable {

    val productID: String?
    val sku: String
    val clientProductId: String
    val state: Int
    val productName: String?
    val attributes: List<Attribute>

    /**
     * Only productID, sku and webID are set; every other MXTProduct field keeps what its
     * constructor gives it.
     */
    fun asMXTProduct(): MXTProduct {
        val mxtProduct = MXTProduct()
        mxtProduct.mxtProductID = productID
        mxtProduct.sku = sku
        mxtProduct.webID = clientProductId

        return mxtProduct
    }

    init {
        productID = product.dataProduct.productId
        productName = product.dataProduct.name
        state = product.dataProduct.getState()

        // A null client ID or SKU becomes "", so these two properties are non-null, unlike
        // productID and productName.
        clientProductId = product.dataProduct.clientProductId ?: ""

        sku = product.dataProduct.clientSku ?: ""

        // The sort is stable, so attributes with equal order keep their slot order. For example,
        // slot 1 with order 2, slot 2 with no order (0) and slot 3 with order 1 end up as slot 2,
        // slot 3, slot 1.
        this.attributes = buildAttributes(product.dataProduct).sortedWith(AttributeOrderComparator()).toMutableList()
    }

    private fun buildAttributes(product: DataProduct): List<Attribute> {
        val attrs = ArrayList<Attribute>()

        //Attr1
        var a = Attribute.createAttribute(product.defAttrName1, product.defAttrValue1, product.defAttrMetadata1)
        if (a != null) attrs.add(a)

        //Attr2
        a = Attribute.createAttribute(product.defAttrName2, product.defAttrValue2, product.defAttrMetadata2)
        if (a != null) attrs.add(a)

        //Attr3
        a = Attribute.createAttribute(product.defAttrName3, product.defAttrValue3, product.defAttrMetadata3)
        if (a != null) attrs.add(a)

        //Attr4
        a = Attribute.createAttribute(product.defAttrName4, product.defAttrValue4, product.defAttrMetadata4)
        if (a != null) attrs.add(a)

        //Attr5
        a = Attribute.createAttribute(product.defAttrName5, product.defAttrValue5, product.defAttrMetadata5)
        if (a != null) attrs.add(a)

        //Attr6
        a = Attribute.createAttribute(product.defAttrName6, product.defAttrValue6, product.defAttrMetadata6)
        if (a != null) attrs.add(a)

        return attrs
    }

    /**
     * One name/value pair with its metadata. Equality and hashing use only name and value, so sets
     * treat attributes that differ only in metadata as duplicates.
     */
    class Attribute : Serializable {
        var name: String
            private set
        var value: String
            private set
        var metadata: Map<String, String>
            private set

        /**
         * Computed on the first read of order and reused on every later read.
         */
        private var cachedOrder: Int? = null

        val order: Int
            get() {
                if (cachedOrder == null) {
                    if (metadata.containsKey(Attribute.ORDER_KEY)) {
                        // Yields 0 when the key is missing or the value does not parse as an Int,
                        // such as "1.5".
                        cachedOrder = try { metadata[Attribute.ORDER_KEY]!!.toInt() }
                            catch (e: java.lang.Exception) { 0 }
                    } else cachedOrder = 0
                }

                return cachedOrder!!
            }

        constructor() {
            this.name = ""
            this.value = ""
            this.metadata = emptyMap()
        }

        override fun equals(other: Any?): Boolean {
            if (other is Attribute) {
                return other.name == name && other.value == value
            }

            return false
        }

        override fun hashCode(): Int {
            // Built only from name and value, so objects that are equal under equals get equal
            // hashes.
            return name.hashCode() xor value.hashCode()
        }

        override fun toString(): String {
            return "Attribute: name = $name, value = $value, metadata = $metadata"
        }

        companion object {
            private val ORDER_KEY = "order"

            /**
             * Returns null only when name or value is null or empty. A metadata problem never
             * causes null; it only leaves metadata as the empty map.
             */
            fun createAttribute(name: String?, value: String?, metadata: String?): VisualizerProduct.Attribute? {
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                    val retVal = VisualizerProduct.Attribute()
                    retVal.name = name!!
                    retVal.value = value!!

                    try {
                        if (!TextUtils.isEmpty(metadata)) {
                            val objectMapper = AppConfig.objectMapper
                            // Any parse exception is caught below and printed. The map is assigned
                            // only after the loop, so a failure leaves metadata empty.
                            val rootNode = objectMapper.readTree(metadata?.toByteArray())

                            if (!rootNode.isMissingNode) {
                                val iter = rootNode.fields()
                                // Copies only top-level fields, and LinkedHashMap keeps them in
                                // JSON order.
                                val map = LinkedHashMap<String, String>()

                                while (iter.hasNext()) {
                                    val field = iter.next()
                                    // asText turns each value into text; for example, {"order": 2}
                                    // stores "2", which order later parses.
                                    map[field.key] = field.value.asText()
                                }

                                retVal.metadata = map

                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    return retVal
                }

                return null
            }
        }
    }
}
