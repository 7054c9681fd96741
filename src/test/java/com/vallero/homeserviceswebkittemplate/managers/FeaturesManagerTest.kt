package com.vallero.homeserviceswebkittemplate.managers

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.afw.retail.R

@RunWith(RobolectricTestRunner::class)
class FeaturesManagerTest {
    @Test
    fun flagsComeFromTheAppResources() {
        val context = RuntimeEnvironment.getApplication()
        FeaturesManager.loadFeatureFlags(context)
        val res = context.resources
        assertEquals(res.getBoolean(R.bool.geofencing_enabled), FeaturesManager.isGeofenceEnabled)
        assertEquals(res.getBoolean(R.bool.messaging_enabled), FeaturesManager.isMessagingEnabled)
        assertEquals(FeaturesManager.isGeofenceEnabled || FeaturesManager.isMessagingEnabled, FeaturesManager.usesFeatures)
    }
}
