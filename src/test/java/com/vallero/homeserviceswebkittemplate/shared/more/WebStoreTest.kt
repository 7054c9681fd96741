/*
 * Checks MainActivity's web view link routing and its add-to-cart bridge. The init block runs
 * before the property initializers that build MainActivity, so the server, ARCore install, cloud
 * registration and ARManager's initialized flag are in place when the activity starts. route calls
 * the web view client's shouldOverrideUrlLoading with a hand-built main-frame GET request: true
 * means the app took the link, false means the page loads it. opened takes one started intent per
 * call, and loaders counts LoadingView children of the content view after an idle.
 */
package com.vallero.homeserviceswebkittemplate.shared.more

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.firebase.analytics.FirebaseAnalytics
import com.mxt.mxt_ecomm_shared_android.views.LoadingView
import com.vallero.homeserviceswebkittemplate.base.MainActivity
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.managers.ARManager
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProductInformation
import com.vallero.homeserviceswebkittemplate.views.ViewIds
import com.vallero.homeserviceswebkittemplate.visualizer.VisualizerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Cloud
import testing.PageScripts
import testing.Screens
import testing.TestServer

@RunWith(RobolectricTestRunner::class)
class WebStoreTest {
    init {
        TestServer.start()
        // The catalog session is registered before the app starts, which then starts none: one that ended
        // after a link was tapped would open that link's product a second time.
        Screens.installArCore()
        // Setup stops here unless registration returns 100.
        assertEquals(100, Cloud.register(ARManager.mxtApiKey))
        // Sets ARManager's private static flag directly by reflection.
        ARManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, true)
    }

    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = main.findViewById<WebView>(ViewIds.webView)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The shadow exposes the client that MainActivity set on this web view.
     */
    private fun route(url: String): Boolean = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /**
     * firstOrNull takes only the head of the sequence, so each call consumes at most one started
     * intent.
     */
    private fun opened(): Intent? = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull()

    @Test
    fun linksAreRoutedByKind() {
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        idle()
        // Drains intents started during startup, so later calls to opened() see only routed links.
        while (opened() != null) continue
        val site = AppConfig.get().siteUrl
        assertTrue(route("mailto:help@retailer.example"))
        // A mailto link becomes ACTION_SENDTO with the same data; tel becomes ACTION_DIAL.
        assertEquals(Intent.ACTION_SENDTO to "mailto:help@retailer.example", opened()!!.run { action to dataString })
        assertTrue(route("tel:+15550100"))
        assertEquals(Intent.ACTION_DIAL, opened()!!.action)
        assertTrue(route(site + "Care-Guide.PDF"))
        // The upper-case ".PDF" link opens outside as ACTION_VIEW on the same URL.
        assertEquals(Intent.ACTION_VIEW to site + "Care-Guide.PDF", opened()!!.run { action to dataString })
        // A catalog-host link opens the product in AR.
        assertTrue(route("https://catalog.retailer.example/product?id=W300&sku=CU-GRY"))
        // Waits on the main thread until an intent for VisualizerActivity has been started.
        val ar = Cloud.awaitMain { opened()?.takeIf { it.component?.className == VisualizerActivity::class.java.name } }
        assertEquals("CU-GRY", (ar.getSerializableExtra("vcProductInfo") as VisualizerProductInformation).product?.sku)
        // Anything else loads in the page; the configured URLs show the loader while they load.
        assertFalse(route(site + "care-guide.pdf?v=2"))
        assertFalse(route(site + "product/W100"))
        assertNull(opened())
        // The product page shows no loader; the cart page shows one.
        assertEquals(0, loaders())
        assertFalse(route(site + "cart"))
        assertEquals(1, loaders())
        // With no app to take a mail or PDF link, a message shows instead.
        shadowOf(main.application).checkActivities(true)
        assertTrue(route("mailto:help@retailer.example"))
        assertTrue(route(site + "Care-Guide.PDF"))
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    private fun loaders(): Int {
        idle()
        val content = main.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).count { content.getChildAt(it) is LoadingView }
    }

    @Test
    fun addToCartOnThePageReportsTheProductTheScriptFinds() {
        idle()
        val analytics = Mockito.mock(FirebaseAnalytics::class.java)
        // The static mock lasts only inside use, so getInstance returns the mock for the two
        // rounds below.
        Mockito.mockStatic(FirebaseAnalytics::class.java).use {
            it.`when`<FirebaseAnalytics> { FirebaseAnalytics.getInstance(any()) }.thenReturn(analytics)
            val bridge = shadowOf(webView).getJavascriptInterface("MagneticAddToCart") as AddToCartBridge
            // One round on the product page, then one on the home page, the empty path.
            for (page in listOf("product/W100", "")) {
                bridge.itemAddedToCart()
                idle()
                assertEquals(AppConfig.get().addToCartScript, shadowOf(webView).lastEvaluatedJavascript)
                // The callback gets the value the script yields on that page.
                shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(
                    PageScripts.answer(PageScripts.page(page), AppConfig.get().addToCartScript!!))
            }
        }
        // Reported once, for the product page (the home page has no add-to-cart button).
        val bundle = ArgumentCaptor.forClass(Bundle::class.java)
        // verify defaults to exactly one call, so the home page round must log nothing.
        Mockito.verify(analytics).logEvent(Mockito.eq(FirebaseAnalytics.Event.ADD_TO_CART), bundle.capture())
        assertEquals("W100", bundle.value.getString(FirebaseAnalytics.Param.ITEM_ID))
    }
}
