/*
 * Loads AR products from a SQLite-backed catalog adapter and narrows them by product id, client
 * SKU, state, attribute count and whether any variant lacks one of the product's attribute names.
 * The public entry points show a loading overlay, run the database work on the IO dispatcher from
 * a Main-dispatched coroutine, replace the shared product lists, hide the overlay and then call
 * the completion callback. setFilters records the filter values before filtering, so the getters
 * report the latest request. showFilterDialog finds the hosting activity to present the filter
 * fragment.
 */
package com.vallero.homeserviceswebkittemplate.shared.debug

import android.content.Context
import android.content.ContextWrapper
import com.vallero.homeserviceswebkittemplate.base.WebkitApplication
import com.vallero.homeserviceswebkittemplate.managers.ARManager
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProduct
import com.vallero.homeserviceswebkittemplate.shared.receivers.UIReceiver
import com.branotor.cloud.cdn.VCAdapterSQLite
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DebugARProductsManager {
    /**
     * Both lists are replaced wholesale on the main thread, so readers see the previous list until
     * the completion callback runs.
     */
    var allProducts: List<VisualizerProduct> = listOf()
    var filteredProducts: List<VisualizerProduct> = listOf()
    var filterPid: String? = null
        private set
    var filterSku: String? = null
        private set
    /**
     * A value of -1 means no filter here, because filterProducts applies state only above 0 and
     * the attribute count only at 0 or more.
     */
    var filterState: Int = -1
        private set
    var filterAttributes: Int = -1
        private set
    var filterOnlyMissingAttributes: Boolean = false
        private set

    private suspend fun loadProductsFromCatalog(): List<VisualizerProduct> {
        var products = listOf<VisualizerProduct>()
        withContext(Dispatchers.IO) {
            val productDb = VCAdapterSQLite.getNewAdapter(
                WebkitApplication.instance, "", "", "", ARManager.mxtApiKey
            )
            // Any result other than 0 cleans up the adapter and returns the empty list, so a
            // failed open looks the same as an empty catalog.
            if (0 != productDb.openConnection()) {
                productDb.cleanup()
                return@withContext
            }
            val productQueryBuilder = productDb.createQueryBuilder("SELECT * FROM product;")
            products = productDb.getProductsFromBuilder(productQueryBuilder).map { VisualizerProduct(it) }
            productDb.cleanup()
        }

        return products
    }

    private suspend fun filterProducts(
        pid: String?, sku: String?, state: Int, attributes: Int, onlyMissingAttributes: Boolean
    ): List<VisualizerProduct> {
        var filteredProducts: List<VisualizerProduct> = mutableListOf()
        withContext(Dispatchers.IO) {
            val productDb = VCAdapterSQLite.getNewAdapter(
                WebkitApplication.instance,
                "",
                "",
                "",
                ARManager.mxtApiKey
            )
            if (0 != productDb.openConnection()) {
                productDb.cleanup()

                return@withContext
            }

            // Conditions and their bound values are collected in step, so each ? matches its value
            // by position. For example, pid "12" and state 3 give "SELECT * FROM product WHERE
            // product_id LIKE ? AND state=?;" bound to "%12%" then 3.
            val query = "SELECT * FROM product"
            val queries: MutableList<String> = mutableListOf()
            val queryParameters: MutableList<Any> = mutableListOf()
            pid?.let {
                queries.add("product_id LIKE ?")
                queryParameters.add("%${pid}%")
            }
            sku?.let {
                queries.add("client_sku LIKE ?")
                queryParameters.add("%${sku}%")
            }
            // A state of 0 or below adds no condition.
            if (state > 0) {
                queries.add("state=?")
                queryParameters.add(state)
            }
            // WHERE is added only when at least one value was collected; otherwise every row is
            // read.
            val sqlStatement =
                (if (queryParameters.isEmpty()) query else "${query} WHERE ${queries.joinToString(" AND ")}") + ";"
            val productQueryBuilder = productDb.createQueryBuilder(sqlStatement)
            // Bindings follow list order, and only Int and String values are produced above.
            queryParameters.forEach { parameter ->
                when (parameter) {
                    is Int -> productQueryBuilder.addIntBinding(parameter)
                    is String -> productQueryBuilder.addStringBinding(parameter)
                }
            }
            // A null result from the adapter becomes an empty list.
            filteredProducts =
                productDb.getProductsFromBuilder(productQueryBuilder)?.map { VisualizerProduct(it) }?.toList()
                    ?: mutableListOf()
            productDb.cleanup()

            // The attribute filters run in memory after the connection is cleaned up. An
            // attributes value of 0 keeps only products with no attributes.
            if (attributes >= 0) {
                filteredProducts = filteredProducts.filter { product ->
                    product.attributes.size == attributes
                }.toList()
            }
            // A product is kept when at least one of its variants lacks a name found in the
            // product's attributes. Names are compared as sets, so duplicates and extra variant
            // attributes do not count. For example, product {color, size} with variant {color}
            // leaves {size}, so it is kept. A product with no variants is dropped.
            if (onlyMissingAttributes) {
                filteredProducts = filteredProducts.filter { product ->
                    val variants = ARManager.getVariantsForProduct(product)
                    val productAttributes = product.attributes.map { it.name }.toSet()
                    val hasMissingAttributes =
                        variants.firstOrNull { variant ->
                            val variantAttributes = variant.attributes.map { it.name }.toSet()
                            val variantMissingAttributes = productAttributes - variantAttributes
                            variantMissingAttributes.isNotEmpty()
                        }
                    hasMissingAttributes != null
                }.toList()
            }
        }

        return filteredProducts
    }

    /**
     * This resets filteredProducts to the full list but leaves the stored filter values unchanged.
     */
    fun loadAllProducts(completion: () -> Unit) {
        UIReceiver.setLoadingOverlay(WebkitApplication.instance, true)
        GlobalScope.launch(Dispatchers.Main) {
            allProducts = loadProductsFromCatalog()
            filteredProducts = allProducts
            UIReceiver.setLoadingOverlay(WebkitApplication.instance, false)
            completion()
        }
    }

    fun setFilters(
        pid: String?,
        sku: String?,
        state: Int,
        attributes: Int,
        onlyMissingAttributes: Boolean,
        completion: () -> Unit
    ) {
        UIReceiver.setLoadingOverlay(WebkitApplication.instance, true)
        filterPid = pid
        filterSku = sku
        filterState = state
        filterAttributes = attributes
        filterOnlyMissingAttributes = onlyMissingAttributes
        GlobalScope.launch(Dispatchers.Main) {
            filteredProducts =
                filterProducts(pid, sku, state, attributes, onlyMissingAttributes)
            UIReceiver.setLoadingOverlay(WebkitApplication.instance, false)
            completion()
        }
    }

    fun showFilterDialog(context: Context, onClose: FilterProductsDialogClosedListener) {
        // Walk the base-context chain until the hosting activity is found
        var realContext: Context? = context
        var contextWrapper: ContextWrapper? = null
        // Each pass remembers the current wrapper and then steps to its base context. The loop
        // stops one pass after it reaches an AppCompatActivity, or when the chain leaves
        // ContextWrapper.
        while (realContext is ContextWrapper) {
            if (contextWrapper is AppCompatActivity) {
                break
            }

            contextWrapper = if (realContext is ContextWrapper) {
                realContext
            } else {
                null
            }
            realContext = if (realContext is ContextWrapper) {
                realContext.baseContext
            } else {
                null
            }
        }

        (contextWrapper as? AppCompatActivity)?.let {
            // If no AppCompatActivity is found, no dialog is shown and onClose is never passed on.
            val filterDialog = FilterARProductsFragment.newInstance(onClose)
            filterDialog.show(it.supportFragmentManager, "FilterDialog")
        }
    }
}
