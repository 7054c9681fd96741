package com.vallero.homeserviceswebkittemplate.config

import android.graphics.Color
import com.vallero.homeserviceswebkittemplate.managers.loadReleaseConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    private val config: AppConfig
        get() {
            AppConfig.loadReleaseConfig(RuntimeEnvironment.getApplication())
            return AppConfig.get()
        }

    @Test
    fun settingsComeFromTheAssetAndPointAtTheStandInServer() {
        val config = config
        assertTrue(config.homeUrl.startsWith("http://localhost:8181/"))
        assertEquals(config, AppConfig.accessor.get())
        assertEquals(Color.parseColor("#E65100"), config.accentColor)
        assertEquals(Color.parseColor("#1565C0"), config.primaryColor)
        assertEquals("retail-site", config.siteId)
    }

    @Test
    fun internalUrlsAreThoseOnTheHomeHost() {
        assertTrue(config.isInternalUrl("HTTP://LOCALHOST:8181/store/page"))
        assertFalse(config.isInternalUrl("https://elsewhere.example/store/"))
        assertFalse(config.isInternalUrl(null))
    }

    @Test
    fun interceptedUrlsContainAConfiguredPart() {
        assertTrue(config.shouldInterceptUrl("http://localhost:8181/store/checkout?step=1"))
        assertFalse(config.shouldInterceptUrl("http://localhost:8181/store/product/1"))
        assertFalse(config.shouldInterceptUrl(null))
    }
}
