package com.vallero.homeserviceswebkittemplate.managers

import cart.CartItem
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import testing.PageScripts
import testing.TestServer

@RunWith(RobolectricTestRunner::class)
class CartManagerTest {
    private fun add(webId: String): Boolean {
        var added: Boolean? = null
        CartManager.addToCart(CartItem().apply { this.webId = webId; sku = "CH-OAK" }) { added = it }
        return added!!
    }

    @Test
    fun addsToTheCartWithThePagesTokenAndReportsFailures() {
        val server = TestServer.start()
        AppConfig.loadReleaseConfig(RuntimeEnvironment.getApplication())
        // The product page's token, read as the page loads, goes with the request.
        CartManager.fetchPageTokens(PageScripts.webView(PageScripts.page("product/W100")))
        assertTrue(add("W100"))
        val cart = StubServer.JSON.readTree(server.data.resolve("store/cart.json").toFile())
        assertEquals("W100", cart.last()["productId"].asText())
        assertEquals(1, cart.last()["quantity"].asInt())

        // A product the site doesn't know: answered without ProductAddedToCartWindow.
        assertFalse(add("W999"))
        // A token the site never gave is refused (403).
        SessionStore.put("CSRFToken", "forged")
        assertFalse(add("W100"))
    }
}
