/*
 * Lets page script report an add-to-cart tap and turns it into analytics events. JavaScript
 * interface calls arrive off the main thread, so itemAddedToCart posts onto the WebView first.
 * There it runs the configured add-to-cart script and passes the result string to reportAddToCart,
 * which logs it to the cloud analytics and to Firebase.
 */
package com.vallero.homeserviceswebkittemplate.shared.more

import android.os.Bundle
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.firebase.analytics.FirebaseAnalytics
import com.vallero.homeserviceswebkittemplate.base.WebkitApplication
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.vallero.homeserviceswebkittemplate.config.AppConfig

internal class AddToCartBridge(val webView: WebView?) {

    @JavascriptInterface
    fun itemAddedToCart() {
        webView?.post {
            runAddToCartScript(this)
        }
    }

    private fun runAddToCartScript(bridge: AddToCartBridge) {
        AppConfig.get().addToCartScript?.let {
            // evaluateJavascript hands back the script's value JSON-encoded, so a string comes
            // back quoted (e.g. "\"A12\"" becomes item id A12 after trimQuotes), and undefined or
            // null comes back as the text null.
            bridge.webView?.evaluateJavascript(it) { result ->
                reportAddToCart(result = result, itemId = result.trimQuotes())
            }
        }
    }

    private fun reportAddToCart(result: String, itemId: String) {
        // Nothing is logged when the script produced no value or returned null.
        if (!TextUtils.isEmpty(result) && result != "null") {
            MXT3DCloudFragment.PostAnalyticsEvent(
                "Main",
                "Website Navigation",
                MXTAnalyticsEventActionEnum.VCEventActionSelect,
                "Add to Cart",
                result.trimQuotes()
            )

            val firebaseAnalytics = FirebaseAnalytics.getInstance(WebkitApplication.instance)
            // The same id fills both item id and item name, with category pdp and a quantity fixed
            // at 1.
            val bundle = Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
                putString(FirebaseAnalytics.Param.ITEM_NAME, itemId)
                putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "pdp")
                putLong(FirebaseAnalytics.Param.QUANTITY, 1)
            }
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle)
        }
    }
}
