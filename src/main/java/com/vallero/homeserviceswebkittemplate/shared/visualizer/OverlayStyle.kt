package com.vallero.homeserviceswebkittemplate.shared.visualizer

/** What a VisualizerOverlay card tells: how to scan the room, or that tracking was lost; onDismiss runs when it fades out. */
enum class OverlayStyle {
    Initial,
    TrackingChanged;

    var onDismiss: (() -> Unit)? = null
}
