/*
 * Shows a focusable popup of debug toggles and read-only diagnostics under a menu button, and
 * opens it as soon as the object is constructed. Each row pairs a RelativeLayout with a CheckBox.
 * The box starts from a flag on DebugViewManager, and clicking either the box or its row writes
 * the new state back to that same flag. The popup also shows the catalog name and binary folder
 * name from GCPAssetManager and, when the fragment has a placed product, its model-space bounds,
 * product ID and SKU. All these values are read once at construction, so later changes show only
 * in a new DebugMenu.
 */
package com.branotor.cloud.debug

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.branotor.cloud.R
import com.branotor.cloud.cdn.GCPAssetManager
import com.branotor.cloud.fragment.MXT3DCloudFragment

/**
 * Constructing an instance both builds and displays the popup, with no separate show call. The
 * fragment is used only to read its placed product during setup.
 */
class DebugMenu(menuButton: View, context: Context, private val mxtFragment: MXT3DCloudFragment) {

    private var debugPopupView: View
    private lateinit var mPopupWindow: PopupWindow

    init {

        val inflater: LayoutInflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        // Inflated with no parent, so the PopupWindow below supplies the width and height.
        debugPopupView = inflater.inflate(R.layout.debug_popup_window, null)

        // Initialize a new instance of popup window
        mPopupWindow = PopupWindow(
            debugPopupView, // Custom view to show in popup window
            670, // Width of popup window
            ViewGroup.LayoutParams.WRAP_CONTENT, // Window height
            true // Focusable
        )

        // Rows are wired before the popup is shown, so it opens with the current flag values and
        // working listeners.
        setUpMenuItems()

        // Finally, show the popup window below the menu button
        mPopupWindow.showAsDropDown(menuButton, -153, 0)


    }

    /**
     * Connects one row to one flag. The row ID picks the starting value and the box ID picks the
     * flag written on click, so each pair passed in setUpMenuItems must name the same flag in both
     * when blocks.
     */
    private fun setUpCheckBoxMenuItem(relativeViewResourceId: Int, checkViewResourceId: Int) {

        val relativeLayout: RelativeLayout = debugPopupView.findViewById(relativeViewResourceId)
        val checkBox: CheckBox = relativeLayout.findViewById(checkViewResourceId)

        when (relativeViewResourceId) {

            R.id.ground_plane        -> checkBox.isChecked = DebugViewManager.showGroundPlanes
            R.id.point_cloud         -> checkBox.isChecked = DebugViewManager.showPointCloud
            R.id.fps_counter         -> checkBox.isChecked = DebugViewManager.showFPS
            R.id.hide_reticle        -> checkBox.isChecked = DebugViewManager.hideReticle
            R.id.tracking_mode       -> checkBox.isChecked = DebugViewManager.showTrackingState
            R.id.bounding_box        -> checkBox.isChecked = DebugViewManager.showBoundingBox
            R.id.node_position       -> checkBox.isChecked = DebugViewManager.showNodePosition
            R.id.hide_product        -> checkBox.isChecked = DebugViewManager.hideProduct
            // noVideo is nullable, and a null value throws while the menu is being built.
            R.id.no_video            -> checkBox.isChecked = DebugViewManager.noVideo!!

        }

        // The box and its row share one handler. A CheckBox flips its own state before its click
        // listener runs, so only the row path flips the state by hand. For example, tapping the
        // row of an unchecked box sets it checked and then stores true in the flag.
        val onClick: (View) -> Unit = {

            // if check view was clicked
            if(it is CheckBox) {

                setDebugAction(checkViewResourceId)
            }

            else {

                // If the check view wasn't checked, do that programmatically and call action
                if(!checkBox.isChecked) {

                    checkBox.isChecked = true
                }

                // Otherwise uncheck it
                else {

                    checkBox.isChecked = false
                }
                setDebugAction(checkViewResourceId)
            }
        }

        checkBox.setOnClickListener(onClick)

        // Clicking the row toggles the check view
        relativeLayout.setOnClickListener(onClick)
    }

    /**
     * Copies the box's current state to the DebugViewManager flag that matches the box ID, and an
     * ID not listed changes nothing.
     */
    private fun setDebugAction(checkViewResourceId: Int) {

        val checkBox = debugPopupView.findViewById<CheckBox>(checkViewResourceId)

        when(checkViewResourceId) {

            R.id.ground_plane_checkBox -> { DebugViewManager.showGroundPlanes = checkBox.isChecked }
            R.id.point_cloud_checkBox -> { DebugViewManager.showPointCloud = checkBox.isChecked }

            R.id.fps_counter_checkBox -> { DebugViewManager.showFPS = checkBox.isChecked }

            R.id.hide_reticle_checkBox -> { DebugViewManager.hideReticle = checkBox.isChecked }

            R.id.tracking_mode_checkBox -> { DebugViewManager.showTrackingState = checkBox.isChecked }

            R.id.bounding_box_checkBox -> { DebugViewManager.showBoundingBox = checkBox.isChecked }

            R.id.node_position_checkBox -> { DebugViewManager.showNodePosition = checkBox.isChecked }

            R.id.hide_product_checkBox -> { DebugViewManager.hideProduct = checkBox.isChecked }

            R.id.no_video_checkBox -> { DebugViewManager.noVideo = checkBox.isChecked }

        }
    }

    /**
     * Sets up nine toggle rows and then the read-only fields. A field whose data is missing keeps
     * the text the layout gives it.
     */
    private fun setUpMenuItems() {

        setUpCheckBoxMenuItem(R.id.ground_plane, R.id.ground_plane_checkBox)
        setUpCheckBoxMenuItem(R.id.point_cloud, R.id.point_cloud_checkBox)
        setUpCheckBoxMenuItem(R.id.fps_counter, R.id.fps_counter_checkBox)
        setUpCheckBoxMenuItem(R.id.hide_reticle, R.id.hide_reticle_checkBox)
        setUpCheckBoxMenuItem(R.id.tracking_mode, R.id.tracking_mode_checkBox)
        setUpCheckBoxMenuItem(R.id.bounding_box, R.id.bounding_box_checkBox)
        setUpCheckBoxMenuItem(R.id.node_position, R.id.node_position_checkBox)
        setUpCheckBoxMenuItem(R.id.hide_product, R.id.hide_product_checkBox)
        setUpCheckBoxMenuItem(R.id.no_video, R.id.no_video_checkBox)

        val catalogNameTextView: TextView = debugPopupView.findViewById(R.id.catalog_name_value)
        // Shown as stored in GCPAssetManager when the popup is built.
        catalogNameTextView.text = GCPAssetManager.gcp_catalog




        val assetVersionTextView: TextView = debugPopupView.findViewById(R.id.bin_cache_ver_name_value)
        assetVersionTextView.text = GCPAssetManager.gcp_binaryfoldername

        // Bounds need both a placed product and known bounds, while the ID and SKU need only the
        // placed product.
        if (mxtFragment.placedProduct != null) {

            if (mxtFragment.placedProductBounds != null) {

                // Local model space bounding box attributes

                // Set the bounds sizes
                val center = mxtFragment.placedProductBounds!!.center
                // The extents fill the "size" fields.
                val extents = mxtFragment.placedProductBounds!!.extents

                // Each component is shown as the default string of its number, with no rounding or
                // unit.
                debugPopupView.findViewById<TextView>(R.id.model_space_bounds_center_x_value).apply {

                    text = "${center.x}"
                }

                debugPopupView.findViewById<TextView>(R.id.model_space_bounds_center_y_value).apply {

                    text = "${center.y}"
                }

                debugPopupView.findViewById<TextView>(R.id.model_space_bounds_center_z_value).apply {

                    text = "${center.z}"
                }

                debugPopupView.findViewById<TextView>(R.id.model_space_bounds_size_x_value).apply {

                    text = "${extents.x}"
                }

                debugPopupView.findViewById<TextView>(R.id.model_space_bounds_size_y_value).apply {

                    text = "${extents.y}"
                }

                debugPopupView.findViewById<TextView>(R.id.model_space_bounds_size_z_value).apply {

                    text = "${extents.z}"
                }

            }

            // A null or empty ID leaves this field with its layout text.
            if(!mxtFragment.placedProduct!!.mxtProductID.isNullOrEmpty()) {

                val productIdTextView = debugPopupView.findViewById<TextView>(R.id.product_id_value)
                productIdTextView.text = mxtFragment.placedProduct?.mxtProductID
            }

            // An empty SKU leaves this field with its layout text.
            if(mxtFragment.placedProduct!!.sku.isNotEmpty()) {

                val skuTextView = debugPopupView.findViewById<TextView>(R.id.client_sku_value)
                skuTextView.text = mxtFragment.placedProduct?.sku
            }
        }
    }
}
