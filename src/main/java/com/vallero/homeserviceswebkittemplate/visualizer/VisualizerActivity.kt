package com.vallero.homeserviceswebkittemplate.visualizer

import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.databinding.DataBindingUtil
import cart.CartItem
import com.afw.retail.R
import com.google.ar.core.TrackingState
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.vallero.homeserviceswebkittemplate.base.WebkitApplication
import com.vallero.homeserviceswebkittemplate.managers.ARManager
import com.vallero.homeserviceswebkittemplate.managers.ScreenshotManager
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProduct
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProductInformation
import com.vallero.homeserviceswebkittemplate.shared.receivers.UIReceiver
import com.vallero.homeserviceswebkittemplate.shared.visualizer.OverlayStyle
import com.vallero.homeserviceswebkittemplate.shared.visualizer.VisualizerButton
import com.vallero.homeserviceswebkittemplate.shared.visualizer.VisualizerDelegate
import com.vallero.homeserviceswebkittemplate.shared.visualizer.VisualizerFragment
import com.vallero.homeserviceswebkittemplate.shared.visualizer.VisualizerOverlay
import com.vallero.homeserviceswebkittemplate.shared.visualizer.VisualizerVariantDrawer
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.extensions.MXT_TRACKINGMODE
import com.branotor.cloud.fragment.MXT3DCloudFragment
import app.ui.binding.VisualizerBinding
import utils.TintedAlertDialogBuilder
import com.vallero.homeserviceswebkittemplate.views.ViewIds

class VisualizerActivity : PermissionBaseActivity() {
    /**
     * Reference to the [VisualizerFragment] currently being loaded, or is loaded.
     */
    private lateinit var visualizerFragment: VisualizerFragment

    /**
     * Reference to the product being loaded.
     */
    private lateinit var currentProduct: VisualizerProduct

    /**
     * Reference to the variants of the selected product.
     */
    private lateinit var variants: List<VisualizerProduct>

    /**
     * Simple handler for delayed tasks on the main thread.
     */
    private lateinit var mHandler: Handler

    /**
     * Delayed task for recovering the tracking state after the activity is resumed.
     */
    private lateinit var mRunnable: Runnable

    /**
     * The binding for data within this activity.
     */
    private var binding: VisualizerBinding? = null

    /**
     * The error dialog for product load errors, if required.
     */
    private var errorDialog: AlertDialog? = null

    /**
     * The most recent overlay being shown, if applicable.
     */
    private var overlay: VisualizerOverlay? = null

    /**
     * The visualizer drawer for swapping variants.
     */
    private var variantDrawer: VisualizerVariantDrawer? = null

    /**
     * The internal flag that the AR session is ready for input, that is the overlay has been dismissed.
     */
    private var sessionReady = false

    /**
     * The flag that the Activity is actively exiting.
     */
    private var exiting = false

    /**
     * The flag that the product being loaded has loaded correctly.
     */
    private var productLoaded = false

    /**
     * The flag for whether the application is actively paused, and then resumed.
     */
    private var paused = false

    /**
     * Render debug views to help diagnose AR rendering issues.
     */
    private var renderDebugViews = false

    /**
     * Hide the controls and the variant drawer; the help text only shows when the session is ready and nothing is
     * being placed.
     */
    private fun updateControls() {
        findViewById<AppCompatTextView>(ViewIds.visualizerHelpText).visibility =
            if (sessionReady && !visualizerFragment.reticleHidden) View.VISIBLE else View.GONE
        // The drawer is only hidden and its reference is kept. updateOverlayVisibility shows it
        // again while variantDrawer is non-null.
        variantDrawer?.visibility = View.GONE

        // binding is assigned at the start of onCreate, before any listener or callback is
        // registered. The !! throws only if it is used earlier.
        binding!!.apply {
            snapAndShareButton.hideView()
            moreOptionsButton.hideView()
            addToCartButton.hideView()
        }
    }

    private fun onSwapClick(view: View) {
        updateControls()

        MXT3DCloudFragment.PostAnalyticsEvent(
            "AR",
            "Main Controls",
            MXTAnalyticsEventActionEnum.VCEventActionSelect,
            "Product Swap",
            ""
        )

        // The new drawer replaces any previous reference. onDismiss clears it so the controls, not
        // the drawer, are shown next.
        variantDrawer = VisualizerVariantDrawer.show(
            delegate = object : VisualizerVariantDrawer.Listener {
                override fun onProductChanged(product: VisualizerProduct) {
                    // The swapped variant becomes currentProduct, so later share analytics report
                    // its clientProductId.
                    currentProduct = product
                    visualizerFragment.placeProduct(currentProduct.asMXTProduct(), shouldTransitionReplace = true)
                    // The !! throws if the selected variant has no mxtProductID.
                    MXT3DCloudFragment.PostAnalyticsEvent(
                        "AR",
                        "Product Variant",
                        MXTAnalyticsEventActionEnum.VCEventActionSelect,
                        currentProduct.asMXTProduct().mxtProductID!!,
                        ""
                    )
                }

                override fun onDismiss() {
                    // This must be cleared before updateOverlayVisibility, otherwise that method
                    // would try to show the dismissed drawer instead of the controls.
                    variantDrawer = null
                    updateOverlayVisibility()
                }
            },
            productInformation = VisualizerProductInformation(
                product = currentProduct,
                variants = variants
            )
        )
    }

    /**
     * Runs only from the fragment transaction's commit callback in onCreate, so the fragment is
     * attached before AR starts.
     */
    private fun startArAfterCommit() {
        visualizerFragment.StartAR(MXT_TRACKINGMODE.ARCORE)
    }

    /**
     * Runs from mRunnable, which onResume posts 10000 ms (10 s) after resuming from a pause.
     * onPause cancels it.
     */
    private fun resumeTrackingRecovery() {
        //if the tracking recovery timer ran out, then try to recover the tracking state if required
        if (paused) {
            // Clearing the flag lets onTrackingChanged forward updates again. If tracking is still
            // PAUSED after the delay, the tracking overlay is shown.
            paused = false
            if (visualizerFragment.hasTrackingState(TrackingState.PAUSED)) {
                overlay = VisualizerOverlay.show(
                    overlayStyle = OverlayStyle.TrackingChanged
                )
            }
        }
    }

    private fun onCloseClick(view: View) {
        confirmClose()
    }

    private fun onAddToCartClick(view: View) {
        // The event is posted with a value of 0.0, even when nothing is placed.
        MXT3DCloudFragment.PostAnalyticsEventAddToCart(0.0F)
        // With no placed product, no cart item is created.
        visualizerFragment.placedProduct?.let { product ->
            val item = CartItem().apply {
                webId = product.webID
                sku = product.sku
            }
            ARManager.addToCart(item)
        }
    }

    private fun onShareClick(view: View) {
        MXT3DCloudFragment.PostAnalyticsEvent(
            "AR",
            "Social",
            MXTAnalyticsEventActionEnum.VCEventActionSelect,
            "Share",
            currentProduct.clientProductId
        )
        ScreenshotManager.captureScreenshot(visualizerFragment.glSurfaceView)
        findViewById<AppCompatTextView>(ViewIds.visualizerHelpText).hideView()
    }

    /**
     * Provide an alert dialog to confirm the closure of the visualizer view.
     *
     * When the alert dialog is confirmed, the AR session is stopped.
     */
    private fun confirmClose() {
        // This stops a second confirmation from opening once exit has started or the activity is
        // finishing.
        if (!isFinishing && !exiting) {
            TintedAlertDialogBuilder(this)
                .setTitle("Close Visualizer")
                .setMessage("Are you sure you want to close the visualizer experience?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Return to Product Page") { _, _ ->
                    exiting = true
                    MXT3DCloudFragment.PostAnalyticsEvent(
                        "AR",
                        "Navigation",
                        MXTAnalyticsEventActionEnum.VCEventActionSelect,
                        "Exit",
                        ""
                    )
                    // The activity is not finished here. finish() follows from the delegate's
                    // onExit once AR has stopped.
                    visualizerFragment.StopAR()
                }
                .show()
        }
    }

    /**
     * Dispatch the product load error to a main thread error dialog through [showLoadErrorDialog].
     */
    private fun showProductLoadError() {
        if (!isFinishing) {
            // Posting to the main looper builds the dialog on the UI thread, whatever thread
            // reports the load state. isFinishing is checked when posting, not when the post runs.
            Handler(Looper.getMainLooper()).post {
                showLoadErrorDialog()
            }
        }
    }

    /**
     * Show a dialog for telling the user of the product download failure.  The Activity will finish when
     * the user dismisses the product download failure.
     */
    private fun showLoadErrorDialog() {
        // The reference is kept so onDestroy can dismiss a dialog that is still showing.
        errorDialog = TintedAlertDialogBuilder(this)
            .setTitle("Cannot Load Product")
            .setMessage("Sorry, this product failed to download. Please check your internet connection and try again.")
            .setNeutralButton("Ok") { _, _ ->
                visualizerFragment.StopAR()
                // AR is stopped before the activity finishes.
                finish()
            }
            .show()
    }

    /**
     * Update the visibility of the overlay if it should be shown.
     */
    private fun updateOverlayVisibility() {
        // Placement state decides the layout. While placing, the help text is off and either the
        // drawer or the controls are shown. Otherwise, only the help text is shown.
        if (visualizerFragment.reticleHidden) {
            //don't show the instructions while placing; show the drawer if opened, otherwise the controls
            binding!!.visualizerHelpText
                .visibility = View.GONE

            if (variantDrawer != null) {
                variantDrawer?.visibility = View.VISIBLE
            } else {
                binding!!.apply {
                    snapAndShareButton.showView()
                    addToCartButton.showView()
                    if (visualizerFragment.hasOtherVariants()) {
                        moreOptionsButton.showView()
                    } else {
                        // moreOptions stays hidden from onCreate. Its help text and divider are
                        // made invisible so no empty slot is visible.
                        moreOptionsHelpText.alpha = 0.0F
                        moreOptionsDivider.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
            }
        } else {
            // The controls are left as they are. They are hidden elsewhere through updateControls.
            binding!!.visualizerHelpText
                .visibility = View.VISIBLE
        }
    }

    /**
     * Back goes through the same confirmation as the close button instead of finishing right away.
     */
    override fun onBackPressed() {
        confirmClose()
    }

    /**
     * Update the layout for overlays, and the activity and MotionLayout transition if the device changes orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        //update any loading overlay if required
        overlay?.refreshLayout()

        //update the variant drawer
        variantDrawer?.loadMotionScenes()

        //reload the motion scene
        findViewById<MotionLayout>(ViewIds.visualizerMotionLayout)?.apply {
            loadLayoutDescription(R.xml.visualizer_motion_scene)
            rebuildScene()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved state is not passed on, so every creation starts fresh and adds a new
        // visualizer fragment below.
        super.onCreate(null)

        //create the view from the product information, for later configuration
        binding = DataBindingUtil.setContentView<VisualizerBinding>(this, R.layout.activity_visualizer)

        //retrieve the product data required for the application
        intent.getSerializableExtra("vcProductInfo")
            ?.let { it as? VisualizerProductInformation }
            ?.let { information ->
                information.product?.let { currentProduct = it }
                // Both lateinit fields are set only when the extra holds a
                // VisualizerProductInformation. currentProduct is also skipped when product is
                // null. A later read of an unset field throws
                // UninitializedPropertyAccessException.
                variants = information.variants
            }

        //configure the close button
        findViewById<AppCompatImageView>(ViewIds.closeButton).setOnClickListener { onCloseClick(it) }

        //configure the add to cart button
        findViewById<VisualizerButton>(ViewIds.addToCart).apply {
            // A non-animated hide, so each button starts transparent and disabled until
            // updateOverlayVisibility shows it during placement.
            postHide()
            setOnClickListener { onAddToCartClick(it) }
        }

        //configure the snap and share button
        binding!!.snapAndShareButton.apply {
            postHide()
            setOnClickListener { onShareClick(it) }
        }

        //configure the swap variants button
        binding!!.moreOptionsButton.apply {
            postHide()
            setOnClickListener { onSwapClick(it) }
        }

        //configure the visualizer
        visualizerFragment = VisualizerFragment.newInstance(
            bundle = intent.extras,
            delegate = object : VisualizerDelegate {
                override fun onProductLoadStateChanged(loaded: Boolean) {
                    if (loaded) {
                        // productLoaded gates tracking updates and decides whether the initial
                        // overlay's dismissal broadcasts loading.
                        productLoaded = true
                        findViewById<RelativeLayout>(ViewIds.productLoadingView).hideView()
                    }
                    if (!loaded) {
                        // A false state opens the error dialog, which finishes the activity.
                        showProductLoadError()
                    }
                }

                override fun onExit() {
                    // The flag is reset so a new confirmation could open if finishing does not
                    // complete.
                    exiting = false
                    finish()
                }

                override fun onTrackingChanged(trackingState: TrackingState?) {
                    // Tracking updates are ignored until the initial overlay is dismissed and the
                    // product has loaded. They are also ignored while paused, until recovery
                    // clears the flag.
                    if (sessionReady && productLoaded && !paused) {
                        overlay?.dismiss()
                        Handler(Looper.getMainLooper()).post { onTrackingStateChanged(trackingState) }
                    }
                }

                override fun onPlacementChanged() {
                    updateOverlayVisibility()
                    // ARManager's flag gates this, so the MotionLayout call runs only on a
                    // placement change while the flag is false.
                    if (!ARManager.isCatalogActive()) {
                        ARManager.setCatalogActive(true)
                        findViewById<MotionLayout>(ViewIds.visualizerMotionLayout).transitionToStart()
                    }
                }

                override fun onTapToPlaceHint() {
                    Handler(Looper.getMainLooper()).post { showTapToPlaceHelp() }
                }
            }
        )

        //add the fragment through the fragment manager, and start AR once committed
        supportFragmentManager
            .beginTransaction()
            .add(R.id.visualizerContainer, visualizerFragment)
            .runOnCommit { startArAfterCommit() }
            .commit()

        //configure the delay runners, and recovery handlers for when the overlay goes away to allow recovery
        mHandler = Handler()
        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread in onCreate.
        mRunnable = Runnable { resumeTrackingRecovery() }
    }

    private fun showTapToPlaceHelp() {
        findViewById<AppCompatTextView>(ViewIds.visualizerHelpText).text =
            getString(R.string.visualizerHelpTextTapToPlace)
    }

    private fun onTrackingStateChanged(trackingState: TrackingState?) {
        if (trackingState == TrackingState.TRACKING) {
            findViewById<AppCompatTextView>(ViewIds.visualizerHelpText).text =
                if (visualizerFragment.productPlaced) {
                    if (!visualizerFragment.reticleHidden) {
                        getString(R.string.visualizerHelpTextTapToPlace)
                    } else {
                        getString(R.string.visualizerHelpTextScanning)
                    }
                } else {
                    getString(R.string.visualizerHelpTextScanning)
                }
            updateOverlayVisibility()
        } else {
            //when not tracking, show the scanning hint
            findViewById<AppCompatTextView>(ViewIds.visualizerHelpText).text =
                getString(R.string.visualizerHelpTextScanning)
            // When tracking is lost, the controls are hidden until a TRACKING update restores
            // them.
            updateControls()
        }

        //worst case, we are paused and should try to recover
        if (trackingState == TrackingState.PAUSED) {
            // PAUSED falls through the non-tracking branch above and also shows the tracking
            // overlay.
            overlay = VisualizerOverlay.show(
                overlayStyle = OverlayStyle.TrackingChanged
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        //dismiss the cant load dialog, if its been shown
        errorDialog?.dismiss()
    }

    override fun onPause() {
        super.onPause()
        // The current rotation is held while paused. onResume releases it back to unspecified.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

        // The flag blocks tracking updates until the recovery timer clears it. Removing the
        // callback drops any pending recovery.
        paused = true
        mHandler.removeCallbacks(mRunnable)
    }

    override fun onResume() {
        super.onResume()
        //allow orientation changes while the application is resumed
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        //show the initial overlay
        if (overlay == null && !sessionReady && !paused) {
            // The initial overlay is shown only on the first resume. It is skipped after a pause
            // or once the session is ready.
            overlay = VisualizerOverlay.show(
                overlayStyle = OverlayStyle.Initial.apply {
                    onDismiss = {
                        //notify the UI receiver if the product has not loaded yet
                        if (!productLoaded) {
                            // If the product is still loading when the overlay is dismissed, the
                            // loading state is broadcast.
                            UIReceiver.setLoadingOverlay(WebkitApplication.instance, true)
                        }
                        //session should be ready at this point
                        sessionReady = true
                        binding!!.visualizerHelpText.visibility = View.VISIBLE
                    }
                }
            )
        }

        //show the instructions if we have already been configured
        updateOverlayVisibility()
        if (paused) {
            //start recovery timer and trigger a resume on timeout
            mHandler.removeCallbacks(mRunnable)
            // removeCallbacks runs first, so repeated resumes keep a single pending recovery,
            // 10000 ms (10 s) after the latest one.
            mHandler.postDelayed(mRunnable, 10000)
        }

        //enable debugging views
        visualizerFragment.setRenderDebugViews(renderDebugViews)
    }
}
