/*
 * Groups the attributes of all variants by name into sets of distinct name/value pairs, keeping
 * the order in which they are first seen. It then checks that each attribute name appears in every
 * variant. Names missing from any variant are joined with ";" and posted as a failed analytics
 * event. That event is tagged with the product's client ID, or else the first variant's, or else
 * "". The grouped map becomes attributes whether or not the check passes.
 */
package com.vallero.homeserviceswebkittemplate.shared.models.visualizer

import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.fragment.MXT3DCloudFragment
import java.io.Serializable

class VisualizerProductInformation(
    val product: VisualizerProduct?,
    val variants: List<VisualizerProduct>
) : Serializable {

    val attributes: Map<String, MutableSet<VisualizerProduct.Attribute>>

    init {
        val simpleAttributes: MutableMap<String, MutableSet<VisualizerProduct.Attribute>> = LinkedHashMap()

        //Build the attributes of each variant

        for (v in variants) {
            for (a in v.attributes) {

                if (simpleAttributes[a.name] == null) {
                    simpleAttributes[a.name] = LinkedHashSet()
                }

                // Adding uses Attribute.equals, so variants with values red, red and blue give the
                // set {red, blue}.
                simpleAttributes[a.name]?.add(a)
            }
        }

        //Make sure that each attributes is present in all variants

        val attrKeys = simpleAttributes.keys
        var inconsistentFields: MutableSet<String> = LinkedHashSet()

        for (v in variants) {
            val attrs = v.attributes.map { attr -> attr.name }

            // Finds names seen in other variants but not in this one. For example, keys {color,
            // size} against a variant with only color give {size}.
            val inconsistencies = attrKeys.subtract(attrs.toSet())
            if (inconsistencies.isNotEmpty()) {
                for (s in inconsistencies) {
                    inconsistentFields.add(s)
                }
            }
        }

        if (inconsistentFields.isNotEmpty()) {
            val fields = inconsistentFields.joinToString(";")
            val productID = product?.clientProductId ?: variants.firstOrNull()?.clientProductId ?: ""

            MXT3DCloudFragment.PostAnalyticsEvent(
                "product failure",
                "inconsistent attributes",
                MXTAnalyticsEventActionEnum.VCEventActionFail,
                productID,
                fields
            )
        }

        // The map is stored as built, and its sets are typed MutableSet, so holders of attributes
        // can still change them.
        this.attributes = simpleAttributes
    }
}
