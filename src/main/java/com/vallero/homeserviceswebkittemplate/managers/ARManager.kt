/*
 * Opens a product visualizer from deep links and manages the 3D cloud session it depends on. A
 * link's query supplies a product SKU and id, which are kept as the pending request. The request
 * is launched at once if the cloud is registered; otherwise it is launched when registration
 * succeeds. Launching checks ARCore availability, may detour through an install or update prompt,
 * then reads the product and its variants from a local SQLite catalog. All state lives in this
 * singleton: the registration flag, the pending request, the install flags and the preferences
 * that choose the active catalog. It also adds items to the cart on a dedicated thread and reports
 * the outcome to analytics.
 */
package com.vallero.homeserviceswebkittemplate.managers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

import cart.CartData
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.google.ar.core.ArCoreApk
import com.google.firebase.analytics.FirebaseAnalytics
import com.vallero.homeserviceswebkittemplate.base.WebkitApplication
import com.vallero.homeserviceswebkittemplate.shared.enums.ARLaunchType
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProduct
import com.vallero.homeserviceswebkittemplate.shared.receivers.DeepLinkReceiver
import com.vallero.homeserviceswebkittemplate.shared.receivers.InboxListener
import com.vallero.homeserviceswebkittemplate.shared.receivers.UIReceiver
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.cdn.MXTAPIKey
import com.branotor.cloud.cdn.VCAdapterSQLite
import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.branotor.cloud.interfaces.MXTCompletionHandler
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import utils.TintedAlertDialogBuilder

object ARManager {
    /**
     * Turns the untyped completion callbacks into typed calls. Failure values are cast to
     * Exception and other values to Number, so a value of another type throws ClassCastException.
     * onComplete runs after success and after failure, never after progress.
     */
    class CloudRegistrationHandler(private val onComplete: (() -> Unit)?) : MXTCompletionHandler<Any?, Any?, Any?> {
        fun reportProgress(result: Int) {
            super.OnProgress(result)
        }

        fun OnFailure(result: Exception) {
            super.OnFailure(result)
            Log.e("Magnetic", "Error registering with 3D Cloud", result)
            // Clears the flag set in startCatalogSession, so a later call registers again, and
            // hides the loading overlay that a deep link waiting for this registration showed.
            initialized = false
            UIReceiver.setLoadingOverlay(WebkitApplication.instance, false)
            onComplete?.invoke()
        }

        fun reportSuccess(result: Int) {
            super.OnSuccess(result)
            // Only a result equal to 100 counts as registered. Any other value leaves the flag
            // false, so the next startCatalogSession registers again.
            initialized = result == 100
            // Runs whatever the result, so a deep link waiting on registration still proceeds even
            // when initialized ends up false.
            launchPendingRequest()
            onComplete?.invoke()
        }

        /**
         * The interface overrides only cast their arguments and delegate to the typed methods
         * above.
         */
        override fun OnFailure(result: Any?) {
            OnFailure(result as Exception)
        }

        override fun OnProgress(result: Any?) {
            reportProgress((result as Number).toInt())
        }

        override fun OnSuccess(result: Any?) {
            reportSuccess((result as Number).toInt())
        }

    }

    /**
     * Set to true as soon as registration starts, and reset by the handler's outcome.
     */
    private var initialized = false
    /**
     * Passed to ARCore's requestInstall as the user-requested flag. It is true for the first
     * request and becomes false for the rest of the process after any status other than INSTALLED.
     */
    private var installRequested = true
    /**
     * Marks an install flow in progress. resumeAfterInstall consumes it.
     */
    private var installPending = false
    private var catalogActive = false
    /**
     * The last product parsed from a deep link. It is never cleared, so a later registration
     * success or resumeAfterInstall launches it again.
     */
    private var pendingRequest: ProductInformation? = null
    /**
     * Built once on first use and shared by every catalog adapter and registration. toggleCatalog
     * and startCatalogSession change its activeData.
     */
    val mxtApiKey by lazy {
        MXTAPIKey().apply {
            APIKey = AppConfig.get().apiKey
            useARCat = false
        }
    }
    /**
     * Stays null until startCatalogSession runs. Until then isUsingActiveCatalog returns true and
     * toggleCatalog's write is skipped.
     */
    private var preferences: SharedPreferences? = null

    /**
     * Shows the loading overlay; every final branch hides it again. The no-argument Handler binds
     * to the calling thread's looper, so this must run on a thread that has one.
     */
    private fun checkAvailabilityAndLaunch(context: Context, type: ARLaunchType) {
        UIReceiver.setLoadingOverlay(context, true)
        val availability = ArCoreApk.getInstance().checkAvailability(context)
        if (availability.isTransient) {
            // Re-query after 250ms
            Handler()
                .postDelayed({
                    checkAvailabilityAndLaunch(context, type)
                }, 250)
        } else if (!availability.isSupported) {
            // Unsupported, or unknown after an error or a timed-out check.
            showUnsupportedDialog(context)
        } else if (availability.isSupported) {
            // SUPPORTED_INSTALLED falls through to the else branch and opens the product.
            when (availability) {
                ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD -> {
                    UIReceiver.setLoadingOverlay(context, false)
                    WebkitApplication.instance.currentActivity?.let {
                        TintedAlertDialogBuilder(it)
                            .setTitle("Update Required")
                            .setMessage("Visualization requires an updated version of ARCore to work correctly on this device.")
                            .setNegativeButton("Close", null)
                            .setPositiveButton("Update") { _, _ ->
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.google.ar.core")
                                )
                                // Required because the context can be the application rather than
                                // an Activity, as when launchPendingRequest calls this.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                            }.show()
                    }
                }
                ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED -> {
                    showInstallDialog(type)
                }
                else -> loadVariantsAndOpen(context, type)
            }
        }
    }

    private fun showUnsupportedDialog(context: Context) {
        UIReceiver.setLoadingOverlay(context, false)
        WebkitApplication.instance.currentActivity?.let {
            TintedAlertDialogBuilder(it)
                .setTitle("Unsupported")
                .setMessage("Visualization is not supported on this device.")
                .setNeutralButton("Close", null)
                .show()
        }
    }

    /**
     * Hides the overlay before the catalog query. The query runs synchronously on the calling
     * thread.
     */
    private fun loadVariantsAndOpen(context: Context, type: ARLaunchType) {
        UIReceiver.setLoadingOverlay(context, false)
        loadProductData { mainProduct, variants ->
            if (mainProduct == null && variants.isEmpty()) {
                UIReceiver.showMessage(context, "Unable to load the requested product.")
            } else {
                InboxListener.openProduct(context, type, mainProduct, variants)
                Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
            }
        }
    }

    /**
     * Looks up the main product by the request's SKU, keeping only rows whose state is '1'.
     * Variants are fetched by client_product_id when no main product is found, falling back to the
     * link's product id, or when the main product has attributes. For example, if no row has SKU
     * "A", every active row with the link's product id becomes a variant. A found product with
     * empty attributes yields no variants. A non-zero openConnection result is treated as failure
     * and reports nothing.
     */
    private fun loadProductData(callback: (VisualizerProduct?, List<VisualizerProduct>) -> Unit) {
        val adapter =
            VCAdapterSQLite.getNewAdapter(WebkitApplication.instance, "", "", "", mxtApiKey)
        if (adapter.openConnection() != 0) {
            adapter.cleanup()
            callback(null, emptyList())
            return
        }

        var builder = adapter.createQueryBuilder("SELECT * FROM product WHERE client_sku=? AND state='1';")
        builder.addStringBinding(pendingRequest?.sku)
        val mainProduct =
            adapter.getProductsFromBuilder(builder)?.firstOrNull()?.let { VisualizerProduct(it) }
        val variantProducts: List<VisualizerProduct> = if (mainProduct == null
            || !mainProduct.attributes.isNullOrEmpty()
        ) {
            val productId = mainProduct?.clientProductId ?: pendingRequest?.productId
            builder = adapter.createQueryBuilder(
                "SELECT * FROM product WHERE client_product_id=? AND state='1';"
            )
            builder.addStringBinding(productId)
            adapter.getProductsFromBuilder(builder)?.map { VisualizerProduct(it) } ?: emptyList()
        } else emptyList()
        // The adapter is cleaned up before the callback runs, so the callback must not use it.
        adapter.cleanup()

        callback(mainProduct, variantProducts)
    }

    /**
     * Runs on the dedicated thread. The cart result is handled on the main looper, and the thread
     * is quit only after that work finishes, so it lives exactly as long as one add-to-cart.
     */
    private fun addToCartInBackground(cartData: CartData, backgroundThread: HandlerThread) {
        CartManager.addToCart(cartData) { result ->
            UIReceiver.setLoadingOverlay(WebkitApplication.instance, false)
            Handler(Looper.getMainLooper()).post {
                val resultType: MXTAnalyticsEventActionEnum
                val message: String
                if (result) {
                    resultType = MXTAnalyticsEventActionEnum.VCEventActionSucceed
                    message = "The item was successfully added to the cart!"

                    //fire firebase add to cart on successful add
                    FirebaseAnalytics.getInstance(WebkitApplication.instance)
                        .logEvent("add_to_cart", Bundle().apply {
                            putString("item_id", cartData.itemId)
                            putString("item_name", cartData.itemId)
                            putString("item_category", "visualizer")
                            putLong("quantity", 1)
                        })
                } else {
                    resultType = MXTAnalyticsEventActionEnum.VCEventActionFail
                    message = "The item could not be added to the cart at this time."

                    //fire firebase add to cart on failed add
                    FirebaseAnalytics.getInstance(WebkitApplication.instance)
                        .logEvent("add_to_cart_failed", Bundle().apply {
                            putString("item_id", cartData.itemId)
                            putString("item_category", "visualizer")
                        })
                }
                UIReceiver.showMessage(WebkitApplication.instance, message)
                // A null item id is reported as an empty string.
                MXT3DCloudFragment.PostAnalyticsEvent(
                    "Main",
                    "Cart",
                    resultType,
                    "Add to Cart",
                    cartData.itemId ?: ""
                )
                CartManager.setAnalyticsEnabled(result)
                backgroundThread.quitSafely()
            }
        }
    }

    private fun openFullCatalog(act: Activity) {
        DeepLinkReceiver.open(act, AppConfig.get().startUrl)
    }

    /**
     * Each call creates a fresh handler, so the callback runs once per registration attempt, on
     * success or failure.
     */
    private fun initializeCloud(activity: Activity, callback : (() -> Unit)? = null) {
        MXT3DCloudFragment.Initialize(activity, mxtApiKey, CloudRegistrationHandler(callback))
    }

    /**
     * Nothing is shown when there is no current activity.
     */
    private fun showInstallDialog(type: ARLaunchType) {
        WebkitApplication.instance.currentActivity?.let {
            UIReceiver.setLoadingOverlay(it, false)
            TintedAlertDialogBuilder(it)
                .setTitle("Install")
                .setMessage("In order to visualize products, Google's ARCore must be installed on the device.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Install") { _, _ ->
                    try {
                        UIReceiver.setLoadingOverlay(it, true)
                        // Any status other than INSTALLED means ARCore's install flow has started.
                        // The overlay stays up until resumeAfterInstall re-checks availability.
                        // Exceptions from requestInstall, such as a declined install, fall to the
                        // unsupported dialog.
                        when (ArCoreApk.getInstance().requestInstall(it, installRequested)) {
                            ArCoreApk.InstallStatus.INSTALLED -> loadVariantsAndOpen(it, type)
                            else -> {
                                installRequested = false
                                installPending = true
                            }
                        }
                    } catch (e: Exception) {
                        showUnsupportedDialog(it)
                    }
                }.show()
        }
    }

    /**
     * Reads the first two query parameters by position, ignoring their names, and keeps the text
     * after the last '='. For example, "x=12&y=34" yields "12" and "34", and a parameter without
     * '=' yields itself. With fewer than two parameters the previous pendingRequest is kept.
     */
    private fun parseLaunchQuery(uri: Uri, type: ARLaunchType) {
        val params = uri.query?.split("&")
        if (params != null && params.size >= 2) {
            pendingRequest = ProductInformation(
                params[0].split("=").last(),
                params[1].split("=").last(),
                type
            )
        }
    }

    /**
     * Uses substring matching on the host; an empty configured host never matches.
     */
    fun isCatalogHost(url: Uri): Boolean = AppConfig.get().catalogHost.isNotEmpty()
            && url.host?.contains(AppConfig.get().catalogHost) == true

    fun setCatalogActive(active: Boolean) {
        catalogActive = active
    }

    /**
     * Flips and stores the catalog choice, then registers again with the updated key. The
     * registration success also relaunches any pending request.
     */
    fun toggleCatalog(activity: Activity) {
        val value = !isUsingActiveCatalog()
        preferences?.edit()?.putBoolean("use_active_catalog", value)?.apply()
        mxtApiKey.activeData = value
        UIReceiver.setLoadingOverlay(activity, true)
        initializeCloud(activity) {
            UIReceiver.setLoadingOverlay(activity, false)
        }
    }

    /**
     * Re-runs the availability check with the pending request's launch type, or Unknown when there
     * is none.
     */
    fun resumeAfterInstall(context: Context) {
        if (installPending) {
            installPending = false
            checkAvailabilityAndLaunch(context, pendingRequest?.launchType ?: ARLaunchType.Unknown)
        }
    }

    fun isCatalogActive() = catalogActive

    /**
     * Runs the query on the IO dispatcher. It returns an empty list when the connection fails or
     * the product has no attributes.
     */
    suspend fun getVariantsForProduct(product: VisualizerProduct): List<VisualizerProduct> {
        var variantProducts = emptyList<VisualizerProduct>()
        withContext(Dispatchers.IO) {
            val adapter =
                VCAdapterSQLite.getNewAdapter(WebkitApplication.instance, "", "", "", mxtApiKey)
            if (adapter.openConnection() != 0) {
                adapter.cleanup()
                return@withContext
            }

            if (!product.attributes.isNullOrEmpty()) {
                val productId = product.clientProductId
                val builder = adapter.createQueryBuilder(
                    "SELECT * FROM product WHERE client_product_id=? AND state='1';"
                )
                builder?.addStringBinding(productId)
                variantProducts = adapter.getProductsFromBuilder(builder)
                    ?.map { VisualizerProduct(it) } ?: emptyList()
            }
            adapter.cleanup()
        }
        return variantProducts
    }

    @SuppressLint("MissingPermission")
    fun addToCart(cartData: CartData) {
        UIReceiver.setLoadingOverlay(WebkitApplication.instance, true)
        // Adding to the cart runs on its own background thread
        val backgroundThread = HandlerThread("AddToCartBackgroundThread")
        // A new thread is started for each call; addToCartInBackground quits it.
        backgroundThread.start()
        Handler(backgroundThread.looper).post {
            addToCartInBackground(cartData, backgroundThread)
        }
    }

    fun handleDeepLink(act: Activity, uri: Uri, launchType: ARLaunchType) {
        // A URI with no path segments opens a product. A final segment of "all" opens the whole
        // catalog instead of a product.
        val lastSegment = uri.pathSegments.lastOrNull()
        if (lastSegment == "all") {
            // Posting defers opening until the current message on this thread's looper finishes.
            Handler().post { openFullCatalog(act) }
        } else {
            UIReceiver.setLoadingOverlay(WebkitApplication.instance, true, "Loading...")
            parseLaunchQuery(uri, launchType)
            // When already registered, the parsed request launches immediately; otherwise
            // registration's success handler launches it.
            if (initialized) {
                launchPendingRequest()
            } else {
                UIReceiver.setLoadingOverlay(act, true)
                startCatalogSession(act)
            }
        }
    }

    fun startCatalogSession(act: Activity) {
        if (!initialized) {
            // Set before registering so repeated calls do not start a second registration.
            // reportSuccess or OnFailure overwrites it with the real outcome.
            initialized = true
            // Preferences must be loaded before reading the catalog choice on the next line.
            preferences = act.getSharedPreferences("magnetic_ar_prefs", Context.MODE_PRIVATE)
            mxtApiKey.activeData = isUsingActiveCatalog()
            initializeCloud(act)
        }
    }

    fun isInstallPending() = installPending

    /**
     * Defaults to the active catalog when preferences are not loaded or the key is absent.
     */
    fun isUsingActiveCatalog(): Boolean = preferences?.getBoolean("use_active_catalog", true) ?: true

    /**
     * Does nothing without a pending request. It uses the application context, which is why the
     * update intent needs FLAG_ACTIVITY_NEW_TASK.
     */
    private fun launchPendingRequest() {
        pendingRequest?.let {
            UIReceiver.setLoadingOverlay(WebkitApplication.instance, false)
            checkAvailabilityAndLaunch(WebkitApplication.instance, it.launchType)
        }
    }
}
