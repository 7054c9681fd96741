package com.branotor.cloud.extensions

/** How StartAR tracks the world; ARCore is the only mode. */
enum class MXT_TRACKINGMODE { ARCORE }
