package com.vallero.homeserviceswebkittemplate.shared.receivers

import android.content.Context
import com.vallero.homeserviceswebkittemplate.base.WebkitApplication
import com.vallero.homeserviceswebkittemplate.shared.enums.ARLaunchType
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProduct
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProductInformation
import com.vallero.homeserviceswebkittemplate.shared.visualizer.VisualizerFragment

/** Told when an inbox event arrives. */
interface InboxListener {
    fun onInboxEvent()

    companion object {
        /** Opens the product (its first variant when null) in the visualizer, from the current activity. */
        fun openProduct(context: Context, type: ARLaunchType, product: VisualizerProduct?, variants: List<VisualizerProduct>) {
            val activity = WebkitApplication.instance.currentActivity ?: return
            VisualizerFragment.launchVisualizer(activity, VisualizerProductInformation(product ?: variants.first(), variants))
        }
    }
}
