/*
 * Tests the AR products browser through DebugARProductsManager's filters and
 * DebugARProductsActivity's list. filter sets all five filters, waits for their callback, and
 * returns the filtered skus. setUp registers the catalog key and clears the filters, so each test
 * starts from the full list. rows forces a measure and layout so the RecyclerView creates its row
 * views before they are read.
 */
package com.vallero.homeserviceswebkittemplate.shared.debug

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.managers.ARManager
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProductInformation
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testing.Cloud
import testing.Screens

/** Job 14's AR products browser: the catalog's products, filtered, one opened in the visualizer. */
@RunWith(RobolectricTestRunner::class)
class DebugARProductsTest {
    /** Applies the filters and gives the skus found. */
    private fun filter(pid: String?, sku: String?, state: Int = -1, attributes: Int = -1, onlyMissing: Boolean = false): List<String> {
        // Set by the completion callback; awaitMain keeps checking until it is true.
        var done = false
        DebugARProductsManager.setFilters(pid, sku, state, attributes, onlyMissing) { done = true }
        Cloud.awaitMain { done.takeIf { it } }
        return DebugARProductsManager.filteredProducts.map { it.sku }
    }

    @Before
    fun setUp() {
        // Registration with the AR manager's key must answer 100 before any filter runs.
        assertEquals(100, Cloud.register(ARManager.mxtApiKey))
        filter(null, null)
    }

    private fun rows(list: RecyclerView): List<View> {
        // A fixed 1080 by 4000 pixel size; at this size all five products get rows to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun skus(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.itemSKU).text.toString() }

    @Test
    fun theBrowserListsTheCatalogFiltersItAndOpensAProductInTheVisualizer() {
        Screens.screen()
        val activity = Screens.open(DebugARProductsActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.productList)
        // The list fills asynchronously, so it is laid out again until rows appear.
        Cloud.awaitMain { skus(list).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("CH-OAK", "CH-WAL", "CU-GRY", "CU-BLU", "LA-001"), skus(list))
        // The first row shows title, product id, state and attribute count for CH-OAK.
        assertEquals(listOf("Armchair, oak", "P100", "1", "1"), listOf(R.id.itemTitle, R.id.itemProductID, R.id.itemState, R.id.itemAttributes)
            .map { rows(list)[0].findViewById<TextView>(it).text.toString() })

        activity.findViewById<View>(R.id.filterButton).performClick()
        val dialog = Cloud.awaitMain { ShadowDialog.getLatestDialog() as AlertDialog? }
        // The SKU field matches in part, so CH keeps both chair variants.
        dialog.findViewById<EditText>(R.id.filterSKU).setText("CH")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Cloud.awaitMain { skus(list).takeIf { it.size == 2 } }
        assertEquals(listOf("CH-OAK", "CH-WAL"), skus(list))

        // Tapping the second row opens CH-WAL, and the visualizer receives its whole family as
        // variants.
        rows(list)[1].performClick()
        val info = Screens.started().getSerializableExtra("vcProductInfo") as VisualizerProductInformation
        assertEquals("CH-WAL" to listOf("CH-OAK", "CH-WAL"), info.product?.sku to info.variants.map { it.sku })
    }

    @Test
    fun filtersMatchIdAndSkuInPartStateAttributeCountAndVariantsMissingAttributes() {
        // Each call resets the filters it does not name to their defaults: -1 state and
        // attributes, as in setUp's full list, and onlyMissing off.
        assertEquals(listOf("CH-OAK", "CH-WAL"), filter("P10", null, state = 1))
        // Matching is in part and ignores case: cu finds the CU skus.
        assertEquals(listOf("CU-GRY", "CU-BLU"), filter(null, "cu", attributes = 1))
        assertEquals(listOf("LA-001"), filter(null, null, attributes = 0))
        assertEquals(listOf("LA-001"), filter(null, null, state = 2))
        // every family's variants carry the same attribute names
        assertEquals(emptyList<String>(), filter(null, null, onlyMissing = true))
    }
}
