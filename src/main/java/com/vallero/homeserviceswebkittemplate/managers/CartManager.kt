/*
 * Reads a CSRF token from the page in a WebView, keeps it in SessionStore, and posts add-to-cart
 * requests to the configured endpoint with that token, the site cookies and form-encoded product
 * parameters. fetchPageTokens must have stored a token before addToCart runs for the CSRFToken
 * header to be sent. The caller learns the outcome only through the completion callback, and a
 * success also sends an Adjust event.
 */
package com.vallero.homeserviceswebkittemplate.managers

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import cart.CartData
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.vallero.homeserviceswebkittemplate.shared.more.trimQuotes
import com.branotor.cloud.logging.MXTLogging
import com.mxt.mxt_ecomm_shared_android.network.RestMethod
import com.mxt.mxt_ecomm_shared_android.network.RestRequest
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.fasterxml.jackson.core.type.TypeReference
import java.net.URLEncoder

object CartManager {

    fun getAppTitle() = "Visualizer Mobile Application"

    fun setAnalyticsEnabled(enabled: Boolean) {
    }

    /**
     * Both scripts run asynchronously, and each callback gets the script's last value as JSON
     * text. A string therefore arrives wrapped in quotes, and an undefined value arrives as the
     * text null.
     */
    fun fetchPageTokens(webView: WebView?) {
        webView?.evaluateJavascript("if (!(typeof ACC === 'undefined') && !(typeof ACC.config === 'undefined')) { ACC.config.CSRFToken; }") { token ->
            storeCsrfToken(token)
        }
        webView?.evaluateJavascript("if (!(typeof window.dataLayer === 'undefined') && !(typeof window.dataLayer[0] === 'undefined') && !(typeof window.dataLayer[0].user['id'] === 'undefined')) { window.dataLayer[0].user['id']; }") { userId ->
            checkUserId(userId)
        }
    }

    private fun storeCsrfToken(token: String) {
        // Skips the null result reported when ACC.config is missing, so a token stored earlier is
        // kept.
        if (!TextUtils.isEmpty(token) && token != "null") {
            val csrfToken = token.trimQuotes()
            SessionStore.put("CSRFToken", csrfToken)
        }
    }

    private fun checkUserId(userId: String) {
        if (!TextUtils.isEmpty(userId) && userId != "null") {
        }
    }

    fun addToCart(cartData: CartData, completion: (success: Boolean) -> Unit) {
        try {
            // For productId 42 the query becomes
            // addtocart_42.EnteredQuantity=1&productId=42&isAddToCartButton=true, because
            // URLEncoder leaves the dot and underscore as they are.
            val params = mapOf(
                "addtocart_${cartData.productId}.EnteredQuantity" to "1",
                "productId" to cartData.productId,
                "isAddToCartButton" to "true"
            )
            val joinedParams = params
                .entries
                .map { mapEntry -> "${mapEntry.key.encodeParam()}=${mapEntry.value?.encodeParam()}" }
                .joinToString(separator = "&")
            val appConfig = AppConfig.get()
            val siteUrl = Uri.parse(appConfig.siteUrl)
            val addToCartUrl = "${appConfig.addToCartUrl}?$joinedParams"
            MXTLogging.WrappedLogPrintln("Add to cart URL is: $addToCartUrl")
            val request = RestRequest.Builder()
                .url(addToCartUrl)
                .contentType("application/x-www-form-urlencoded")
                .method(RestMethod.POST)
                .header("Accept", "*/*")
                .header("Host", siteUrl.host)
                .header("Referer", siteUrl.toString())
                .header("Cookie", CookieManager.getInstance().getCookie(siteUrl.toString()).toString())
            SessionStore.get<String?>("CSRFToken")?.let { csrfToken -> request.header("CSRFToken", csrfToken) }
            val cartResponse = request
                .build().execute()
                .parseType<LinkedHashMap<String, Any>>(object : TypeReference<LinkedHashMap<String, Any>>() {

                })
            // Success means only that the parsed JSON object has a non-null
            // ProductAddedToCartWindow entry. A null response or a missing key reports false and
            // tracks nothing.
            val productAdded = if (cartResponse?.get("ProductAddedToCartWindow") == null) {
                false
            } else {
                Adjust.trackEvent(AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"))
                true
            }
            completion(productAdded)
        } catch (ex: Exception) {
            // Any failure while building, sending or parsing is logged and reported as false.
            Log.d("AddToCart", "Unable to add to cart", ex)
            completion(false)
        }
    }

    /**
     * Form-encodes with UTF-8, so spaces become plus signs.
     */
    fun String.encodeParam(): String {
        return URLEncoder.encode(this, "UTF-8")
    }
}
