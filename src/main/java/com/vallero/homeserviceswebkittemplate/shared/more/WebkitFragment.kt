/*
 * Hosts a WebView whose start URL, optional deep URL and HTML-stripping flag come from the
 * arguments set by the newInstance factories. onCreateView configures the client hooks, settings,
 * popup-window routing, geolocation and a JavaScript bridge, then posts loadInitialUrl to the main
 * looper. The deep URL is held back and loaded once, the first time the client's hideProgress
 * fires. The DeepLinkReceiver callback is registered in onResume and unregistered in onPause, so
 * URL selections and refresh requests reach the page only while the fragment is resumed. Each load
 * made through the callback or loadUri is reported by trackPageView.
 */
package com.vallero.homeserviceswebkittemplate.shared.more

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.afw.retail.BuildConfig
import com.afw.retail.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.vallero.homeserviceswebkittemplate.base.WebkitApplication
import com.vallero.homeserviceswebkittemplate.managers.AppReviewManager
import com.vallero.homeserviceswebkittemplate.managers.CartManager
import com.vallero.homeserviceswebkittemplate.shared.models.PermissionRequest
import com.vallero.homeserviceswebkittemplate.shared.receivers.DeepLinkReceiver
import com.vallero.homeserviceswebkittemplate.shared.receivers.PermissionRequester
import com.vallero.homeserviceswebkittemplate.shared.receivers.ReceiverRegistry
import com.vallero.homeserviceswebkittemplate.shared.receivers.UIReceiver
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.views.ViewIds

class WebkitFragment : Fragment() {

    /**
     * Set in onCreateView. The button getters and updateNavigationButtons read it through ?. and
     * do nothing while it is null.
     */
    private var rootView: View? = null
    /**
     * Pending deep link. loadInitialUrl sets it, and loadDeepUrl loads it and clears it, so it
     * loads at most once.
     */
    private var deepUrl: String? = null

    /**
     * Active only between onResume and onPause. Both handlers go through the webView getter, so
     * they need the fragment's view to exist.
     */
    private val callback: DeepLinkReceiver = object : DeepLinkReceiver() {
        override fun onUrlSelected(url: String?) {
            if (null != url) {
                // Every accepted URL is both loaded and tracked, so callers do not call
                // trackPageView themselves.
                webView.loadUrl(url)
                trackPageView(url)
            }
        }

        // Shows the overlay before reloading and tracks the current URL when there is one; a blank
        // WebView has a null url and is not tracked.
        override fun onRefresh() {
            showLoading(true)
            webView.reload()
            webView.url?.let { trackPageView(it) }
        }
    }

    /**
     * Looked up on each access; returns null before onCreateView has run.
     */
    private val backButton: ImageView?
        get() = rootView?.findViewById(ViewIds.backButton)

    private val forwardButton: ImageView?
        get() = rootView?.findViewById(ViewIds.forwardButton)

    /**
     * Uses view!!, so any access before onCreateView returns, or after the view is destroyed,
     * throws.
     */
    private val webView: WebView
        get() = view!!.findViewById(ViewIds.webView)


    /**
     * Public accessor with the same precondition as webView: the fragment must have a view.
     */
    val currentUrl: String?
        get() = webView.url

    /**
     * An enabled button gets full alpha and a disabled one half alpha. With no rootView or
     * WebView, nothing changes.
     */
    private fun updateNavigationButtons() {
        rootView?.findViewById<WebView>(ViewIds.webView)?.let { webView ->
            backButton?.let { btn ->
                if (webView.canGoBack()) {
                    btn.alpha = 1.0f
                    btn.isEnabled = true
                } else {
                    btn.alpha = 0.5f
                    btn.isEnabled = false
                }
            }

            forwardButton?.let { btn ->
                if (webView.canGoForward()) {
                    btn.alpha = 1.0f
                    btn.isEnabled = true
                } else {
                    btn.alpha = 0.5f
                    btn.isEnabled = false
                }
            }
        }
    }

    /**
     * Requires the fragment's view, like the webView getter it uses.
     */
    fun loadUri(uri: Uri) {
        webView.loadUrl(uri.toString())
        trackPageView(uri.toString())
    }


    private fun loadInitialUrl() {
        // A missing ARG_URL becomes "", which passes the null check in onUrlSelected, so an empty
        // URL is still loaded and tracked.
        callback.onUrlSelected(arguments?.getString(ARG_URL) ?: "")
        // Stored for a delayed deep linked URL load
        arguments?.let { args ->
            if (args.containsKey(ARG_DEEP_URL)) {
                // Only stored here; the load waits for hideProgress so the start page is requested
                // first.
                deepUrl = args.getString(ARG_DEEP_URL)
            }
        }
    }

    private fun showLoading(showLoading: Boolean) {
        this.context?.let { UIReceiver.setLoadingOverlay(it, showLoading) }
    }

    /**
     * Returns true only when the history allowed the move. On false nothing is loaded and no
     * overlay is shown, so a caller can fall back to its own handling.
     */
    fun navigate(direction: Navigation): Boolean {
        var success = false

        when (direction) {
            Navigation.Backward -> {
                val webView = this.webView
                if (webView.canGoBack()) {
                    showLoading(true)
                    webView.goBack()
                    success = true
                }
            }
            Navigation.Forward -> {
                val webView = this.webView
                if (webView.canGoForward()) {
                    showLoading(true)
                    webView.goForward()
                    success = true
                }
            }
        }

        return success
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView =
            inflater.inflate(R.layout.fragment_webkit, container, false)

        rootView?.findViewById<WebView>(ViewIds.webView)?.let { webView ->
            webView.webViewClient = object : BaseWebViewClient() {
                // Posts loadDeepUrl to the main thread. Because deepUrl is cleared after the first
                // load, later hideProgress calls do nothing.
                override fun hideProgress() {
                    val handler =
                        Handler(Looper
                            .getMainLooper())
                    handler.post { loadDeepUrl() }
                }

                override fun onResourceLoad(view: WebView?) {
                    // Only runs when ARG_REMOVE_HTML is true. The script removes the header under
                    // div.wrapper and the footer container elements, and only if the page defines
                    // jQuery.
                    if (this@WebkitFragment.arguments?.getBoolean(ARG_REMOVE_HTML) == true) {
                        if (null != view) {
                            val js = "" +
                                "if (!(typeof jQuery === 'undefined')) {\n" +
                                "    $(\"div.wrapper > header\").remove();\n" +
                                "    $(\"div\").remove(\".bobs-footer__container\");\n" +
                                "}"
                            view.evaluateJavascript(js, null)
                        }
                    }
                }

                // Keeps the overlay and the back/forward state in step with each loading change.
                override fun setLoading(loading: Boolean) {
                    showLoading(loading)
                    updateNavigationButtons()
                }

                override fun showProgress() {
                    updateNavigationButtons()
                }

                private fun loadDeepUrl() {
                    deepUrl?.let {
                        callback.onUrlSelected(it)
                        deepUrl = null
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The review prompt is considered only in the build whose application ID
                    // equals this literal. A new AppReviewManager is created on each finished
                    // page, and the page URL decides whether to prompt.
                    if (BuildConfig.APPLICATION_ID == "com.examplestore.retail") {
                        val reviewManager = AppReviewManager()
                        if (reviewManager.shouldPromptForReview(url)) {
                            val reviewActivity = this@WebkitFragment.activity
                            reviewManager.maybeDisplay(reviewActivity, null)
                        }
                    }
                }
            }

            val settings = webView.settings
            // JavaScript must be on for the header-stripping script and the bridge below.
            // Multiple-window support is what makes the WebView call onCreateWindow.
            settings.javaScriptEnabled = true
            settings.builtInZoomControls = false
            settings.useWideViewPort = true
            settings.setSupportMultipleWindows(true)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            settings.domStorageEnabled = true

            val appTitle = CartManager.getAppTitle()
            // Appends the app title after a space when it is non-empty, e.g. default agent + " " +
            // title. Otherwise the default agent is kept unchanged.
            settings.userAgentString = if (TextUtils.isEmpty(appTitle)) {
                settings.userAgentString
            } else {
                settings.userAgentString + " " + appTitle
            }

            webView.webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    // The popup WebView is never shown. It only captures the URL the new window
                    // navigates to. Internal URLs go to DeepLinkReceiver.open, and all others go
                    // to an ACTION_VIEW intent.
                    val popupView = WebView(webView.context).apply {
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // If anything throws, such as an intent with no matching activity,
                                // the URL falls back to DeepLinkReceiver.open.
                                try {
                                    if (AppConfig.get().isInternalUrl(request?.url?.toString())) {
                                        DeepLinkReceiver.open(context, request?.url?.toString())
                                    } else {
                                        context.startActivity(
                                            Intent(Intent.ACTION_VIEW).setData(request?.url)
                                        )
                                    }
                                } catch (e: Exception) {
                                    DeepLinkReceiver.open(context, request?.url?.toString())
                                    e.printStackTrace()
                                }
                                // Returning false lets the hidden popup continue its own load
                                // after routing.
                                return false
                            }
                        }
                    }

                    // Handing popupView back through the transport and sending the message
                    // completes window creation. Returning true tells the WebView that a window
                    // was created.
                    val transport: WebView.WebViewTransport? =
                        (resultMsg?.obj as? WebView.WebViewTransport)
                    transport?.webView = popupView
                    resultMsg?.sendToTarget()
                    return true
                }

                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback?
                ) {
                    super.onGeolocationPermissionsShowPrompt(origin, callback)

                    if (ContextCompat.checkSelfPermission(
                            webView.context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // With fine location already granted, the origin is allowed and the
                        // decision is retained.
                        callback?.invoke(origin, true, true)
                    } else {
                        PermissionRequester.request(
                            webView.context,
                            PermissionRequest(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                22,
                                null,
                                null,
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            ).apply {
                                // Only a grant of fine location answers the page's prompt. On
                                // denial the geolocation callback is not invoked.
                                completionHandler = { permission, granted ->
                                    if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                                        if (granted) {
                                            callback?.invoke(origin, granted, granted)
                                        }
                                    }
                                }
                            }
                        )
                    }
                }
            }

            // addJavascriptInterface exposes the bridge to page scripts as
            // window.MagneticAddToCart.
            webView.addJavascriptInterface(
                AddToCartBridge(webView),
                "MagneticAddToCart"
            )

            // Load the initial URL on the main thread once setup is done
            Handler(Looper.getMainLooper()).post {
                // Posted because loadInitialUrl goes through the webView getter's view!!, and view
                // is only set after onCreateView returns.
                loadInitialUrl()
            }
        }

        rootView?.findViewById<AppCompatImageView>(ViewIds.backButton)?.let { button ->
            button.setOnClickListener {
                // The boolean result of navigate is ignored here; a tap with no history does
                // nothing.
                navigate(Navigation.Backward)
            }
        }

        rootView?.findViewById<AppCompatImageView>(ViewIds.forwardButton)?.let { button ->
            button.setOnClickListener {
                navigate(Navigation.Forward)
            }
        }

        rootView?.findViewById<AppCompatImageView>(ViewIds.reloadButton)?.let { button ->
            button.setOnClickListener {
                // Goes through the callback so a button refresh shows the overlay and is tracked
                // like an external refresh.
                callback.onRefresh()
            }
        }

        // Sets the starting state, with both buttons disabled on a fresh WebView with no history.
        updateNavigationButtons()

        return rootView
    }

    override fun onPause() {
        // Unregisters before super.onPause, pairing with the registration in onResume, so no URL
        // arrives while the fragment is not resumed.
        getActivity()?.let { ReceiverRegistry.unregister(callback, it) }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        getActivity()?.let { ReceiverRegistry.register(callback, it) }
    }

    companion object {

        /**
         * Argument keys shared by the factories and by loadInitialUrl and onResourceLoad.
         */
        private const val ARG_URL = "url"
        private const val ARG_REMOVE_HTML = "removeHTML"
        private const val ARG_DEEP_URL = "url_deep"

        /**
         * Every factory ends in newInstanceFull, with removeHtml defaulting to false and deepUrl
         * to null.
         */
        fun newInstance(urlHome: String): WebkitFragment {
            return newInstanceWithDeepUrl(urlHome, null)
        }

        fun newInstanceWithRemoveHtml(
            urlHome: String,
            removeHtml: Boolean
        ): WebkitFragment {
            return newInstanceFull(urlHome, null, removeHtml)
        }

        fun newInstanceWithDeepUrl(
            urlHome: String,
            deepUrl: String?
        ): WebkitFragment {
            return newInstanceFull(urlHome, deepUrl, false)
        }

        fun newInstanceFull(
            urlHome: String,
            deepUrl: String?,
            removeHtml: Boolean
        ): WebkitFragment {
            val fragment = WebkitFragment()
            val args = Bundle()
            args.putString(ARG_URL, urlHome)
            // The deep URL key is written only when it is non-null, so the containsKey check in
            // loadInitialUrl tells "no deep link" apart.
            deepUrl?.let {
                args.putString(ARG_DEEP_URL, it)
            }
            args.putBoolean(ARG_REMOVE_HTML, removeHtml)
            fragment.arguments = args
            return fragment
        }

        /**
         * Logs a Firebase SELECT_CONTENT event with the raw URL as item ID, then posts the
         * analytics event with a copy of the URL whose query is encoded.
         */
        fun trackPageView(url: String) {
            // Obtain the FirebaseAnalytics instance.
            val firebaseAnalytics =
                FirebaseAnalytics.getInstance(WebkitApplication.instance)
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, url)
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Website")
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)

            val affiliation = "Main"
            val category = "Website Navigation"
            val action =
                MXTAnalyticsEventActionEnum.VCEventActionLoad
            val label = "Url Loaded"

            var parsedURL = url;
            Uri.parse(url)?.query?.let { query ->
                val encodedQuery = Uri.encode(query, "=")
                parsedURL = url.replace(query, encodedQuery)
            }

            MXT3DCloudFragment.PostAnalyticsEvent(
                affiliation,
                category,
                action,
                label,
                parsedURL
            )
        }
    }
}
