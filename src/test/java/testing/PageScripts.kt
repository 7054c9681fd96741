package testing

import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import org.robolectric.RuntimeEnvironment
import java.net.URL

/**
 * Robolectric's WebView runs no JavaScript: this answers the app's page scripts from a store page fetched from
 * the stand-in server, as the page would (the CSRF token, the add-to-cart button's product id; else null).
 */
object PageScripts {
    /** The page's HTML; its cookies are kept, and sent with it, as a WebView does. */
    fun page(path: String): String {
        TestServer.start()
        val url = AppConfig.get().siteUrl + path
        val connection = URL(url).openConnection()
        CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
        connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten()
            .forEach { CookieManager.getInstance().setCookie(url, it) }
        return connection.getInputStream().use { String(it.readBytes()) }
    }

    fun answer(html: String, script: String): String {
        val found = when {
            script.contains("CSRFToken") -> Regex("CSRFToken: '([^']+)'").find(html)
            script == AppConfig.get().addToCartScript -> Regex("class=\"add-to-cart\" data-product-id=\"([^\"]+)\"").find(html)
            else -> null
        }
        return found?.let { "\"${it.groupValues[1]}\"" } ?: "null"
    }

    fun webView(html: String): WebView = object : WebView(RuntimeEnvironment.getApplication()) {
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            resultCallback?.onReceiveValue(answer(html, script))
        }
    }
}
