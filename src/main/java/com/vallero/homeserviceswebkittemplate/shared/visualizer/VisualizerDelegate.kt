package com.vallero.homeserviceswebkittemplate.shared.visualizer

import com.google.ar.core.TrackingState

/** What VisualizerFragment tells its screen about the AR session and the product. */
interface VisualizerDelegate {
    fun onProductLoadStateChanged(loaded: Boolean)

    /** AR has stopped: the screen closes. */
    fun onExit()

    fun onTrackingChanged(trackingState: TrackingState?)

    /** The product stands on the floor, waiting for the tap that reveals it. */
    fun onTapToPlaceHint()

    /** The product was revealed: it can now be moved, turned, swapped and shared. */
    fun onPlacementChanged()
}
