/*
 * Orders visualizer attributes by ascending order value; both arguments must be non-null.
 */
package com.vallero.homeserviceswebkittemplate.shared.models.visualizer

class AttributeOrderComparator : Comparator<VisualizerProduct.Attribute> {
    override fun compare(a: VisualizerProduct.Attribute?, b: VisualizerProduct.Attribute?): Int {
        return a!!.order.compareTo(b!!.order)
    }
}
