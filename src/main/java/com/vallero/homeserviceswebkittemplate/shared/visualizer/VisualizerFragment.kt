/*
 * Hosts an AR session that loads a product, places it on the first suitable floor plane and
 * reveals it when the user taps. The product comes from the "vcProductInfo" argument in onCreate
 * and is loaded in OnARStart. It is placed either in the load's success callback or, if no floor
 * was known yet, when ARNewPlaneFound accepts one. Placement success switches the reticle mode, a
 * first tap reveals the product, and placeProduct swaps in another product later. The companion
 * builds the fragment and, once camera permission is granted, starts the visualizer activity; the
 * delegate hears of loading, placement, tracking and exit.
 */
package com.vallero.homeserviceswebkittemplate.shared.visualizer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat

import utils.TintedAlertDialogBuilder

import com.google.ar.core.Plane
import com.google.ar.core.TrackingState
import com.vallero.homeserviceswebkittemplate.base.WebkitApplication
import com.vallero.homeserviceswebkittemplate.shared.models.PermissionRequest
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProductInformation
import com.vallero.homeserviceswebkittemplate.shared.receivers.PermissionRequester
import com.vallero.homeserviceswebkittemplate.shared.receivers.UIReceiver
import com.vallero.homeserviceswebkittemplate.visualizer.VisualizerActivity
import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.branotor.cloud.interfaces.MXTCompletionHandler
import com.branotor.cloud.product.MXTProduct

import product.touch.ProductTouchListener

class VisualizerFragment(val delegate: VisualizerDelegate) : MXT3DCloudFragment() {
    /**
     * Read once in onCreate; hasOtherVariants compares its variants to its product.
     */
    private var productInfo: VisualizerProductInformation? = null
    /**
     * Product to place once a floor is found; null means onCreate found none, and OnARStart then
     * shows an error dialog instead.
     */
    private var currentProduct: MXTProduct? = null

    /**
     * First plane that passed the height test; once set it is never replaced, and placements do
     * nothing while it is null.
     */
    private var floorPlane: Plane? = null

    /**
     * Set on the first successful placement and never cleared here, so a tap can reveal only after
     * something was placed.
     */
    var productPlaced = false
        private set
    /**
     * Set by the first qualifying tap and never cleared here, so later taps do nothing and later
     * placements take the replaceOnPlacement branch.
     */
    var reticleHidden = false
        private set
    var glView: GLSurfaceView? = null

    init {
        setGLViewTouchListener(object : ProductTouchListener(this) {
            override fun onTap() {
                // Only the first tap after a placement acts: it reveals the product and hides the
                // reticle.
                if (productPlaced && !reticleHidden) {
                    reticleHidden = true
                    revealProduct()
                    HideBuiltInARReticle()
                }
            }
        })
    }

    /**
     * Place a product onto the detected floor plane
     */
    private fun placeOnFloor(product: MXTProduct) = floorPlane?.also { plane ->
        PlaceProduct(product, plane)
    }

    /**
     * Notify the delegate and reveal the placed product in AR
     */
    private fun revealProduct() {
        delegate.onPlacementChanged()
        RevealPlacedProduct()
    }

    /**
     * Detect when a new plane is found. We're looking for planes that meet the criteria below.
     */
    override fun ARNewPlaneFound(plane: Plane) {
        super.ARNewPlaneFound(plane)
        if (floorPlane == null) {
            // Only planes whose centre y lies in [-2.0, -0.4] qualify. For example, a plane at
            // -1.3 is taken, while one at -0.2 or -2.5 is ignored and the next plane is tried.
            if (plane.centerPose.translation[1] <= -0.4f && plane.centerPose.translation[1] >= -2.0f) {
                floorPlane = plane
                // Nothing is placed if onCreate found no product in the arguments.
                currentProduct?.let { placeOnFloor(it) }
            }
        }
    }

    override fun OnARStart(reset: Boolean) {
        super.OnARStart(reset)
        // also returns the non-null product, so the run branch is reached only when currentProduct
        // is null.
        currentProduct?.also { product ->
            // Load product
            loadProduct(product, showOverlay = false)
        } ?: kotlin.run {
            // No dialog appears without a context; dismissing it calls StopAR.
            context?.let {
                TintedAlertDialogBuilder(it).setTitle("Oops!")
                    .setMessage("We're having trouble loading this product from our servers. Please try again later.")
                    .setPositiveButton("Close", null)
                    .setOnDismissListener { StopAR() }
                    .show()
            }
        }
    }

    override fun OnARStop() {
        super.OnARStop()
        onDetach()
        delegate.onExit()
    }

    override fun OnARTrackingChange(ts: TrackingState) {
        super.OnARTrackingChange(ts)
        delegate.onTrackingChanged(ts)
    }

    override fun ProductPlaceFail(product: MXTProduct) {
        super.ProductPlaceFail(product)
        Log.d("MGT", "Failed to place product: ${product.sku}")
    }

    override fun ProductPlaceSuccess(product: MXTProduct) {
        super.ProductPlaceSuccess(product)
        // The delegate is asked for the tap hint on every successful placement.
        productPlaced = true
        delegate.onTapToPlaceHint()
        // Before the first reveal the product waits for a tap under reticle mode 2. After it, a
        // placeProduct call with shouldTransitionReplace reveals the new product at once;
        // otherwise it is placed but not revealed.
        if (!reticleHidden) {
            ShowBuiltInARReticleMode2()
        } else if (replaceOnPlacement) {
            RevealPlacedProduct()
        }
    }

    fun isActiveTrackingState(ts: TrackingState): Boolean {
        // With no active state the answer is false whatever ts is.
        if (getActiveARTrackingState() == null) {
            return false
        }
        return ts == getActiveARTrackingState()
    }

    fun loadProduct(product: MXTProduct, showOverlay: Boolean) {
        if (showOverlay) {
            // Only placeProduct loads show the overlay; loads from OnARStart run without it.
            UIReceiver.setLoadingOverlay(WebkitApplication.instance, true)
        }
        LoadProduct(product, object : MXTCompletionHandler<MXTProduct, Exception, Int> {
            override fun OnSuccess(obj: MXTProduct) {
                super.OnSuccess(obj)
                // Cleared on both success and failure, so the overlay never stays up after a load
                // ends.
                UIReceiver.setLoadingOverlay(WebkitApplication.instance, false)
                delegate.onProductLoadStateChanged(true)
                // Does nothing if no floor is known yet; ARNewPlaneFound places currentProduct
                // later.
                placeOnFloor(obj)
            }

            override fun OnFailure(exception: Exception) {
                super.OnFailure(exception)
                UIReceiver.setLoadingOverlay(WebkitApplication.instance, false)
                delegate.onProductLoadStateChanged(false)
            }

            override fun OnProgress(current: Int) {
                super.OnProgress(current)
            }
        })
    }

    /** Set by placeProduct: a product placed after the reveal replaces the revealed one at once. */
    private var replaceOnPlacement = false

    /** Loads product and places it on the floor in place of the current one (revealed at once with shouldTransitionReplace). */
    fun placeProduct(product: MXTProduct, shouldTransitionReplace: Boolean) {
        // Updated before loading so that a floor found during the load places this product.
        currentProduct = product
        replaceOnPlacement = shouldTransitionReplace
        loadProduct(product, showOverlay = true)
    }

    fun hasOtherVariants(): Boolean {
        // True only if some variant differs from the product. For example, variants [A, B] with
        // product A gives true, and [A] gives false. It is also false when the info or variants
        // are null.
        return productInfo?.variants?.filter { variant ->
            variant != productInfo?.product
        }?.isNotEmpty() ?: false
    }

    companion object {
        fun newInstance(bundle: Bundle?, delegate: VisualizerDelegate): VisualizerFragment {
            val visualizeFragment = VisualizerFragment(delegate)
            visualizeFragment.arguments = bundle
            return visualizeFragment
        }

        fun launchVisualizer(context: Context, productInfo: VisualizerProductInformation) {
            // Request code 44 tags this request; the handler below receives its result.
            val permissionRequest = PermissionRequest(Manifest.permission.CAMERA, 44)
            permissionRequest.completionHandler = { permission, granted ->
                if (permission == Manifest.permission.CAMERA && granted) {
                    Intent(context, VisualizerActivity::class.java).apply {
                        // Same key that onCreate reads from the fragment arguments.
                        putExtra("vcProductInfo", productInfo)
                        context.startActivity(this)
                    }
                } else {
                    when {
                        // Permission may still be asked again, so the request's own rationale text
                        // is shown.
                        ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, permissionRequest.permission) -> {
                            // User denied permission, but allowed us to ask again
                            TintedAlertDialogBuilder(context).setTitle(permissionRequest.rationaleTitle)
                                .setMessage(permissionRequest.rationaleMessage)
                        }
                        else -> {
                            // User denied & checked "don't show again"
                            TintedAlertDialogBuilder(context).setTitle("Camera Permissions Required")
                                .setMessage("The camera is required to show the products in AR. Please go to settings and allow camera access to continue.")
                                .setPositiveButton("Settings") { _, _ ->
                                    Intent().apply {
                                        // Opens this app's system details page in a new task, kept
                                        // out of history and recents.
                                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        addCategory(Intent.CATEGORY_DEFAULT)
                                        data = Uri.parse("package:" + (context as Activity).packageName)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                        context.startActivity(this)
                                    }
                                }
                        }
                    }.setNeutralButton("Close") { _, _ ->
                        Toast.makeText(context, "Permission denied", Toast.LENGTH_SHORT).show()
                    }.show()
                }
            }
            // Dialogs and the activity start happen only in the handler, after this request
            // completes.
            PermissionRequester.request(context, permissionRequest)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // as? yields null for a missing or wrongly typed extra, which leaves currentProduct null.
        productInfo = arguments?.get("vcProductInfo") as? VisualizerProductInformation
        currentProduct = productInfo?.product?.asMXTProduct()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base view is discarded; a full-screen FrameLayout holding the AR view is returned
        // instead, or null when there is no context.
        super.onCreateView(inflater, container, savedInstanceState)
        context?.let { FrameLayout(it) }?.apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Add the GLSurfaceView to this View
            AddARView(this).also {
                // glView stays null if the returned view is not a GLSurfaceView.
                glView = it as? GLSurfaceView
            }

            context?.assets?.let {
                // use closes each asset stream after decoding; the ring bitmap is passed in two
                // argument slots.
                it.open("reticle-ring.png").use(BitmapFactory::decodeStream).also { reticle ->
                    // Set up the reticle
                    UseBuiltInCustomARReticle(
                        0.4f,
                        null,
                        false,
                        reticle,
                        false,
                        reticle,
                        true,
                        it.open("reticle-center-crosshair.png").use(BitmapFactory::decodeStream),
                        false
                    )
                    // Mode 1 stays until a placement succeeds, when ProductPlaceSuccess switches
                    // to mode 2.
                    ShowBuiltInARReticleMode1()
                }
            }
        }.also {
            // Returns the built layout from onCreateView.
            return it
        }
    }
}
