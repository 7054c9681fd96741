package com.vallero.homeserviceswebkittemplate.managers

import android.webkit.CookieManager
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppReviewManagerTest {
    @Test
    fun promptsOffTheCartPagesOnceTheCartCookieHoldsTwoItems() {
        val manager = AppReviewManager()
        val home = AppConfig.get().homeUrl
        // Within three minutes of the start, only a cart of two items or more asks.
        assertFalse(manager.shouldPromptForReview(home))
        CookieManager.getInstance().setCookie(AppConfig.get().baseUrl, "CART=a%b%c%d%e%f%g%h%i")
        assertFalse(manager.shouldPromptForReview(home))
        CookieManager.getInstance().setCookie(AppConfig.get().baseUrl, "CART=a%b%c%d%e%f%g%h%i%j")
        assertTrue(manager.shouldPromptForReview(home))
        assertFalse(manager.shouldPromptForReview(home + "cart"))
        assertFalse(manager.shouldPromptForReview(null))
    }
}
