package com.vallero.homeserviceswebkittemplate.managers

import androidx.appcompat.app.AppCompatActivity
import cart.CartItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.StubServer
import testing.Cloud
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
        // The product page's token, read as the page loads, goes with the request; from AR, its result shows.
        CartManager.fetchPageTokens(PageScripts.webView(PageScripts.page("product/W100")))
        Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        ARManager.addToCart(CartItem().apply { webId = "W100"; sku = "CH-OAK" })
        val shown = Cloud.awaitMain { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals("The item was successfully added to the cart!", shadowOf(shown).message)
        val cart = StubServer.JSON.readTree(server.data.resolve("store/cart.json").toFile())
        assertEquals("W100", cart.last()["productId"].asText())
        assertEquals(1, cart.last()["quantity"].asInt())
        // the add's background thread ends with its result
        Thread.getAllStackTraces().keys.filter { it.name == "AddToCartBackgroundThread" }.forEach { it.join(5_000); assertFalse(it.isAlive) }

        // A product the site doesn't know: answered without ProductAddedToCartWindow.
        assertFalse(add("W999"))
        // A token the site never gave is refused (403).
        SessionStore.put("CSRFToken", "forged")
        assertFalse(add("W100"))
    }
}
