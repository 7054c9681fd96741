/*
 * Checks AppConfig.isInternalUrl against the release configuration, which the config getter loads
 * again on each read.
 */
package com.vallero.homeserviceswebkittemplate.config

import com.vallero.homeserviceswebkittemplate.managers.loadReleaseConfig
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
    fun internalUrlsAreThoseOnTheHomeHost() {
        // An upper-case URL on the home host and port counts as internal; another host and null do
        // not.
        assertTrue(config.isInternalUrl("HTTP://LOCALHOST:8181/store/page"))
        assertFalse(config.isInternalUrl("https://elsewhere.example/store/"))
        assertFalse(config.isInternalUrl(null))
    }
}
