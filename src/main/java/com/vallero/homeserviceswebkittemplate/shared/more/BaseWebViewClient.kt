/*
 * A base WebViewClient that subclasses finish by supplying loading, progress and resource-load
 * callbacks. It answers HTTP auth for the configured base host and sends mail, phone, PDF and
 * catalog links to other apps or the AR flow. It also injects a click listener that reports
 * add-to-cart taps, and it sets a result on the hosting activity. Page start and page finish both
 * mark that result, while commit-visible and every resource load refetch the cart page tokens.
 * Navigation passes through handleUrl from the request overload, and from the string overload only
 * on API N and below.
 */
package com.vallero.homeserviceswebkittemplate.shared.more

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.vallero.homeserviceswebkittemplate.managers.ARManager
import com.vallero.homeserviceswebkittemplate.managers.CartManager
import com.vallero.homeserviceswebkittemplate.shared.enums.ARLaunchType
import com.mxt.mxt_ecomm_shared_android.utils.MagneticUtils
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import utils.TintedAlertDialogBuilder
import java.util.Locale

abstract class BaseWebViewClient : WebViewClient() {

    /**
     * Called with false when a page finishes and with true when handleUrl lets a URL marked for
     * interception load.
     */
    abstract fun setLoading(isLoading: Boolean)
    abstract fun showProgress()
    abstract fun hideProgress()
    abstract fun onResourceLoad(webView: WebView?)

    /**
     * Configured credentials are given only to the base URL's host; any other host gets
     * WebViewClient's default handling.
     */
    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler, host: String?, realm: String?) {
        if (isBaseUrlHost(host)) {
            handler.proceed(AppConfig.get().httpUsername, AppConfig.get().httpPassword)
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm)
        }
    }

    private fun isBaseUrlHost(host: String?): Boolean {
        // Returns false when there is no base URL or it parses without a host; otherwise it
        // compares host names ignoring case.
        val baseHost = AppConfig.get().baseUrl?.let { Uri.parse(it).host } ?: return false
        return host != null && host.equals(baseHost, ignoreCase = true)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        this.setResultOnActivity(view)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        CartManager.fetchPageTokens(view)
        handleCommitVisible(view)

        showProgress()
        hideProgress()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        this.setResultOnActivity(view)
        this.setLoading(false)
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        // This fires for every subresource, so tokens are fetched and the listener script is
        // re-run many times per page; the script's window flag limits binding to once.
        CartManager.fetchPageTokens(view)
        injectAddToCartListener(view)
        onResourceLoad(view)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: ""
        // A true result from handleUrl means the link was handled outside the WebView; otherwise
        // the decision falls to the default.
        return handleUrl(view, url) || super.shouldOverrideUrlLoading(view, request)
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Platforms before the request-based overload only call this one, so on those the URL is
        // routed through handleUrl here.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            @Suppress("DEPRECATION")
            this.handleUrl(view, url ?: "") || super.shouldOverrideUrlLoading(view, url)
        } else {
            super.shouldOverrideUrlLoading(view, url)
        }
    }

    private fun handleUrl(webView: WebView?, url: String): Boolean {
        // Only the mail, phone, PDF and catalog branches set this, so any other URL keeps loading
        // in the WebView.
        var overrideUrlLoading = false
        if (webView == null) {
            return false
        }
        // Every routed URL is recorded as a page view, including ones handed to other apps.
        WebkitFragment.trackPageView(url)
        // Lower-casing makes the prefix and suffix checks case-insensitive (e.g. "Report.PDF"
        // matches), while the intents still get the original URL.
        val lowerUrl = url.lowercase(Locale.getDefault())

        if (lowerUrl.startsWith("mailto")) {
            //open link in default email client
            try {
                // A device without a mail app throws here, so the user sees a message instead.
                webView.context.startActivity(
                    Intent(
                        Intent.ACTION_SENDTO,
                        Uri.parse(url)
                    )
                )
            } catch (e: ActivityNotFoundException) {
                TintedAlertDialogBuilder(webView.context)
                    .setMessage("This device has no app to send email.")
                    .setNeutralButton("Close", null).show()
            }
            overrideUrlLoading = true

        } else if (lowerUrl.startsWith("tel:")) {
            //open link in phone dialer
            try {
                webView.context.startActivity(
                    Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse(url)
                    )
                )
            } catch (e: Exception) {
                TintedAlertDialogBuilder(webView.context)
                    .setMessage("This device does not support making phone calls.")
                    .setNeutralButton("Close", null).show()
            }
            overrideUrlLoading = true

        } else if (lowerUrl.endsWith(".pdf")) {
            //open link in a pdf reader
            try {
                // A device without a PDF viewer throws here, so the user sees a message instead.
                webView.context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                )
            } catch (e: ActivityNotFoundException) {
                TintedAlertDialogBuilder(webView.context)
                    .setMessage("This device has no app to open PDF files.")
                    .setNeutralButton("Close", null).show()
            }
            overrideUrlLoading = true

        } else if (ARManager.isCatalogHost(Uri.parse(url))) {
            // If no Activity is found in the context chain, the link is still consumed but nothing
            // is launched.
            findActivity(webView.context)?.let {
                ARManager.handleDeepLink(it, Uri.parse(url), ARLaunchType.PDP)
            }
            overrideUrlLoading = true
        }

        // Show loading state for URLs the config marks for interception
        if (!overrideUrlLoading
            && AppConfig.get().shouldInterceptUrl(url)
        ) {
            setLoading(true)
        }

        return overrideUrlLoading
    }

    /**
     * Unwraps nested ContextWrappers until it reaches an Activity; returns null when the chain
     * ends at a context that is neither.
     */
    private fun findActivity(context: Context?): Activity? {
        var localContext = context
        while (localContext is ContextWrapper && localContext !is Activity) {
            localContext = localContext.baseContext
        }
        return localContext as? Activity
    }

    private fun handleCommitVisible(webView: WebView?) {
    }

    private fun injectAddToCartListener(webView: WebView?) {
        val parentClassAddToCart = AppConfig.get().parentClass
        val itemClassAddToCart = AppConfig.get().itemClass
        // Only the item class is required; an empty parent class still goes into the selectors as
        // written.
        if (!TextUtils.isEmpty(itemClassAddToCart) && webView != null) {
                // The listener calls the JavaScript interface named MagneticAddToCart. With jQuery
                // it binds every matching item, and without it only the first item inside the
                // first parent. The flag is set only once an element is found, so later resource
                // loads keep retrying until the button exists. Removing before adding keeps a
                // repeat run from stacking handlers.
                webView.evaluateJavascript(
                    """
                if (!window.hasOwnProperty('hasAddedCartListener') && !window.hasAddedCartListener) {
                    if (!window.hasOwnProperty('nativeClickEvent')) {
                        window.nativeClickEvent = function() {
                            MagneticAddToCart.itemAddedToCart();
                        };
                    }
                    if (!(typeof jQuery === 'undefined')) {
                        var element = $('.$parentClassAddToCart').find('.$itemClassAddToCart');
                        if (element.length > 0) {
                            window.hasAddedCartListener = true;

                            element.unbind('click', nativeClickEvent);
                            element.bind('click', nativeClickEvent);
                        }
                    } else {
                        var parent = document.getElementsByClassName('$parentClassAddToCart')[0];
                        if (parent) {
                            var element = parent.getElementsByClassName('$itemClassAddToCart')[0];
                            if (element) {
                                window.hasAddedCartListener = true;

                                element.removeEventListener('click', window.nativeClickEvent);
                                element.addEventListener('click', window.nativeClickEvent);
                            }
                        }
                    }
                }
            """.trimIndent(), null
                )
        }
    }

    private fun setResultOnActivity(webView: WebView?) {
        if (
            webView != null &&
            MagneticUtils.getWebValue(
                AppConfig.get().baseUrl,
                AppConfig.get().siteId
            ) != null
        ) {
            // Result code 44 is set only when MagneticUtils.getWebValue returns a value for the
            // configured base URL and site id.
            findActivity(webView.context)?.setResult(44)
        }
    }
}
