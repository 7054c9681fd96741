/*
 * Tests when AppReviewManager asks for a review, driven by the CART cookie set on the base URL. A
 * second test checks that in this app MainActivity's finished-page callback never constructs a
 * manager.
 */
package com.vallero.homeserviceswebkittemplate.managers

import android.webkit.CookieManager
import android.webkit.WebView
import com.vallero.homeserviceswebkittemplate.base.MainActivity
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.views.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mockConstruction
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.TestServer

@RunWith(RobolectricTestRunner::class)
class AppReviewManagerTest {
    @Test
    fun promptsOffTheCartPagesOnceTheCartCookieHoldsTwoItems() {
        val manager = AppReviewManager()
        val home = AppConfig.get().homeUrl
        // Within three minutes of the start, only a cart of two items or more asks.
        assertFalse(manager.shouldPromptForReview(home))
        // Nine percent-separated values in the cookie still give no prompt. The tenth, set next,
        // makes the home page prompt.
        CookieManager.getInstance().setCookie(AppConfig.get().baseUrl, "CART=a%b%c%d%e%f%g%h%i")
        assertFalse(manager.shouldPromptForReview(home))
        CookieManager.getInstance().setCookie(AppConfig.get().baseUrl, "CART=a%b%c%d%e%f%g%h%i%j")
        assertTrue(manager.shouldPromptForReview(home))
        // A cart page gives no prompt even with that cookie, and neither does a null URL.
        assertFalse(manager.shouldPromptForReview(home + "cart"))
        assertFalse(manager.shouldPromptForReview(null))
    }

    /** The app runs the prompt only for application id com.examplestore.retail: in this app a finished page never reaches it. */
    @Test
    fun aFinishedPageNeverReachesTheReviewPromptInThisApp() {
        TestServer.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = main.findViewById<WebView>(ViewIds.webView)
        // mockConstruction counts every AppReviewManager built inside the block. Zero means the
        // finished page never reached the review code.
        mockConstruction(AppReviewManager::class.java).use { made ->
            shadowOf(webView).webViewClient.onPageFinished(webView, AppConfig.get().homeUrl)
            assertEquals(0, made.constructed().size)
        }
    }
}
