/*
 * Lists the AR products held by DebugARProductsManager in a RecyclerView and opens the visualizer
 * for a tapped product. onCreate sets the layout, asks the manager to load all products with a
 * callback that refreshes the adapter, wires the filter button and builds the list. Both the load
 * callback and the filter dialog's close listener end in ProductListAdapter.refresh, which
 * re-reads the manager's filteredProducts. The manager's lists are therefore state shared between
 * this screen and the filter dialog, and finish empties them.
 */
package com.vallero.homeserviceswebkittemplate.shared.debug

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.vallero.homeserviceswebkittemplate.managers.ARManager
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProduct
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProductInformation
import com.vallero.homeserviceswebkittemplate.shared.receivers.UIReceiver
import com.vallero.homeserviceswebkittemplate.shared.visualizer.VisualizerFragment
import com.mxt.mxt_ecomm_shared_android.adapters.CategoryRecyclerAdapter
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DebugARProductsActivity: PermissionBaseActivity() {
    companion object {
        /**
         * Launches this screen with a plain explicit intent and no extras, since all of its data
         * comes from DebugARProductsManager.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, DebugARProductsActivity::class.java))
        }

        private fun showFilterDialog(activity: DebugARProductsActivity, view: View) {
            // When the dialog reports it has closed, the listener refreshes this activity's
            // adapter so that the new filter results appear.
            DebugARProductsManager.showFilterDialog(activity, object: FilterProductsDialogClosedListener {
                override fun onClose() {
                    activity.adapter.refresh()
                }
            })
        }
    }

    /**
     * Assigned in setupList; it must be set before anything calls refresh on it.
     */
    private lateinit var adapter: CategoryRecyclerAdapter

    /**
     * Before redrawing, refresh swaps in the manager's current filteredProducts. setItems at setup
     * only received whatever list the property held at that moment, and the property can later be
     * replaced.
     */
    private class ProductListAdapter(): CategoryRecyclerAdapter() {
        override fun refresh() {
            // Reload the current filtered products before redrawing
            getCategory("Products")?.setItems(DebugARProductsManager.filteredProducts)

            super.refresh()
        }
    }

    private fun setupList() {
        adapter = ProductListAdapter().apply {
            addCategory(CategoryRecyclerAdapter.Category("Products").apply {
                setItems(DebugARProductsManager.filteredProducts)
                setLayoutId(R.layout.view_ar_product_list_item)
                // Fills each row from a VisualizerProduct; items of any other type are left
                // unbound.
                setBinder(object: CategoryRecyclerAdapter.Category.Binder {
                    @OptIn(DelicateCoroutinesApi::class)
                    override fun bind(holder: CategoryRecyclerAdapter.CategoryViewHolder, data: Any?, position: Int) {
                        (data as? VisualizerProduct)?.let { product ->
                            (holder.findView(R.id.itemTitle) as AppCompatTextView?)?.apply {
                                text = product.productName
                            }
                            (holder.findView(R.id.itemAttributes) as AppCompatTextView?)?.apply {
                                // Shows how many attributes the product has, for example 3, rather
                                // than their values.
                                text = product.attributes.size.toString()
                            }
                            (holder.findView(R.id.itemProductID) as AppCompatTextView?)?.apply {
                                text = product.productID
                            }
                            (holder.findView(R.id.itemSKU) as AppCompatTextView?)?.apply {
                                text = product.sku
                            }
                            (holder.findView(R.id.itemState) as AppCompatTextView?)?.apply {
                                text = product.state.toString()
                            }

                            // A tap shows the loading overlay and fetches the product's variants
                            // in a coroutine on the main dispatcher. It then hides the overlay and
                            // opens the visualizer with the product and its variants.
                            holder.itemView.setOnClickListener {
                                UIReceiver.setLoadingOverlay(this@DebugARProductsActivity, true)

                                GlobalScope.launch(Dispatchers.Main) {
                                    val variants = ARManager.getVariantsForProduct(product)

                                    UIReceiver.setLoadingOverlay(this@DebugARProductsActivity, false)

                                    VisualizerFragment.launchVisualizer(this@DebugARProductsActivity, VisualizerProductInformation(product, variants))
                                }
                            }

                        }
                    }

                })
            })
        }
        findViewById<RecyclerView>(R.id.productList).adapter = adapter
    }

    /**
     * Once the screen closes, clears both product lists in the manager so they are not kept in the
     * shared object.
     */
    override fun finish() {
        super.finish()
        DebugARProductsManager.filteredProducts = listOf()
        DebugARProductsManager.allProducts = listOf()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_ar_products)

        // The callback redraws the list when loading reports back; setupList below assigns the
        // adapter it uses.
        DebugARProductsManager.loadAllProducts {
            adapter.refresh()
        }

        findViewById<AppCompatImageView>(R.id.filterButton).apply {
            setOnClickListener { showFilterDialog(this@DebugARProductsActivity, it) }
        }

        setupList()
    }
}
