/*
 * Holds feature flags read from boolean resources and exposes them as lazily computed properties.
 * loadFeatureFlags fills the map only on its first call. Each lazy property caches its value the
 * first time it is read, so reading one before loading fixes it at false for the rest of the
 * process.
 */
package com.vallero.homeserviceswebkittemplate.managers

import android.content.Context
import com.afw.retail.R

object FeaturesManager {
    private const val GEOFENCING_KEY = "geofencing"
    private const val MESSAGING_KEY = "messaging"

    private var initialized = false

    private var featureFlags: MutableMap<String, Boolean> = mutableMapOf()
    private val geofenceEnabledLazy = lazy {
        featureFlags[GEOFENCING_KEY] ?: false
    }
    val isGeofenceEnabled: Boolean by geofenceEnabledLazy
    private val messagingEnabledLazy = lazy {
        featureFlags[MESSAGING_KEY] ?: false
    }
    val isMessagingEnabled: Boolean by messagingEnabledLazy
    private val usesFeaturesLazy = lazy {
        // True if at least one loaded flag is enabled; an empty map gives false.
        featureFlags.any { f -> f.value }
    }
    val usesFeatures: Boolean by usesFeaturesLazy

    fun loadFeatureFlags(context: Context) {
        if (!initialized) {
            initialized = true
            featureFlags[GEOFENCING_KEY] = context.resources.getBoolean(R.bool.geofencing_enabled)
            featureFlags[MESSAGING_KEY] = context.resources.getBoolean(R.bool.messaging_enabled)
        }
    }
}
