/*
 * Tests the variant drawer's attribute tiles on a shown screen. product builds catalog rows and
 * turns them by reflection into Product objects, show is given a current product and all its
 * variants, and the tests read the tiles from the flow row and click them. The first test checks
 * that choosing a value reports the variant keeping the other attribute's value, and that the
 * selection moves. The second checks that the attribute button switches to the next attribute's
 * tiles, marked from the chosen variant.
 */
package com.vallero.homeserviceswebkittemplate.shared.visualizer

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.afw.retail.R
import com.branotor.VisualCommerceCPP.Product
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProduct
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProductInformation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Screens

/** Job 19's rule: a chosen attribute value picks the variant sharing the most of the new selection. */
@RunWith(RobolectricTestRunner::class)
class VisualizerVariantDrawerTest {
    /** A catalog row (as the SDK's adapter reads one) with these attribute slots. */
    private fun product(sku: String, vararg attributes: Pair<String, String>): VisualizerProduct {
        // Every row has the same client_product_id; only the sku differs between them.
        val row = mutableMapOf<String, Any>("product_id" to sku, "client_product_id" to "SOFA", "client_sku" to sku, "state" to 1)
        // Slots are numbered from 1. The first pair fills def_attr_name1 and def_attr_value1, the
        // second fills slot 2, so the order of the pairs sets the attribute order.
        attributes.forEachIndexed { i, (name, value) -> row["def_attr_name${i + 1}"] = name; row["def_attr_value${i + 1}"] = value }
        // dataProduct is a private static method, so it is invoked with null as the receiver.
        val data = Product::class.java.getDeclaredMethod("dataProduct", Map::class.java).apply { isAccessible = true }.invoke(null, row)
        // single() requires Product to have exactly one declared constructor; its last two
        // arguments are passed as null.
        return VisualizerProduct(Product::class.java.declaredConstructors.single().apply { isAccessible = true }.newInstance(data, null, null) as Product)
    }

    @Test
    fun aChosenValueKeepsTheOtherAttributesValue() {
        val sofas = listOf(product("2-GRY", "Size" to "2", "Colour" to "Grey"), product("2-BLU", "Size" to "2", "Colour" to "Blue"),
            product("3-GRY", "Size" to "3", "Colour" to "Grey"), product("3-BLU", "Size" to "3", "Colour" to "Blue"))
        val chosen = mutableListOf<String>()
        val activity = Screens.screen()
        VisualizerVariantDrawer.show(object : VisualizerVariantDrawer.Listener {
            override fun onDismiss() {}
            override fun onProductChanged(product: VisualizerProduct) { chosen += product.sku }
        }, VisualizerProductInformation(sofas[3], sofas))!!
        // the first attribute's values: 2 and 3, with 3 (the shown sofa's) selected
        val tiles = activity.findViewById<LinearLayout>(R.id.variantAttributeSelectionFlow).let { row -> (1 until row.childCount).map { row.getChildAt(it) } }
        assertEquals(listOf("2", "3"), tiles.map { ((it as ViewGroup).getChildAt(0) as TextView).text.toString() })
        assertEquals(listOf(false, true), tiles.map(View::isSelected))
        tiles[0].performClick()
        // The shown sofa 3-BLU is reported first. Picking size 2 keeps Blue, so 2-BLU follows.
        assertEquals(listOf("3-BLU", "2-BLU"), chosen)
        assertEquals(listOf(true, false), tiles.map(View::isSelected))
    }

    @Test
    fun theAttributeButtonShowsTheNextAttributesTilesMarkedFromTheChosenVariant() {
        // the 2-seat sofa comes in grey only
        val sofas = listOf(product("3-BLU", "Size" to "3", "Colour" to "Blue"), product("2-GRY", "Size" to "2", "Colour" to "Grey"))
        val activity = Screens.screen()
        VisualizerVariantDrawer.show(object : VisualizerVariantDrawer.Listener {
            override fun onDismiss() {}
            override fun onProductChanged(product: VisualizerProduct) {}
        }, VisualizerProductInformation(sofas[0], sofas))!!
        val row = activity.findViewById<LinearLayout>(R.id.variantAttributeSelectionFlow)
        fun tiles() = (1 until row.childCount).map { row.getChildAt(it) as ViewGroup }
        // Clicking the second size tile leads to 2-GRY, the only 2-seat variant, even though Blue
        // was shown before.
        tiles()[1].performClick()
        activity.findViewById<View>(R.id.attribute_button).performClick()
        // Both colours are listed, not only the one that exists for the chosen size. Grey is
        // marked because it is the chosen variant's colour.
        assertEquals(listOf("Blue", "Grey"), tiles().map { (it.getChildAt(0) as TextView).text.toString() })
        assertEquals(listOf(false, true), tiles().map(View::isSelected))
    }
}
