package com.branotor.cloud.fragment

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.branotor.cloud.analytics.MXTAnalytics
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.arcore.ARCoreManager
import com.branotor.cloud.assets.MXTAssetDeepCache
import com.branotor.cloud.assets.MXTBinaryManager
import com.branotor.cloud.assets.MXTMeshManager
import com.branotor.cloud.assets.MXTProductManager
import com.branotor.cloud.cdn.AWSAssetManager
import com.branotor.cloud.cdn.GCPAssetManager
import com.branotor.cloud.cdn.MXTAPIKey
import com.branotor.cloud.debug.DebugViewManager
import com.branotor.cloud.extensions.MXT_ARCoreSessionManager
import com.branotor.cloud.extensions.MXT_TRACKINGMODE
import com.branotor.cloud.interfaces.MXTCompletionHandler
import com.branotor.cloud.logging.MXTLogging
import com.branotor.cloud.product.MXTProduct
import com.branotor.cloud.rendering.MXTBoundingBox
import com.branotor.cloud.rendering.MXTMaterial
import com.branotor.cloud.rendering.MXTMeshRenderer
import com.branotor.cloud.rendering.MXTNode
import com.branotor.cloud.rendering.MXTProductMaterial
import com.branotor.cloud.rendering.MXTShader
import com.branotor.cloud.rendering.MXTTexture
import com.branotor.cloud.rendering.MXT_GLSurfaceView
import com.google.ar.core.Plane
import com.google.ar.core.TrackingState
import glm_.glm
import glm_.vec3.Vec3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.concurrent.withLock

/**
 * The 3D cloud SDK's fragment. Its companion starts the SDK (Initialize) and posts analytics
 * events. An instance builds the AR view (AddARView), runs the ARCore session (StartAR, StopAR),
 * loads, places and reveals a product, and reports through its open callbacks on the main thread.
 */
open class MXT3DCloudFragment : Fragment() {

    companion object {
        /** Milliseconds a catalog registration or an asset download may take. */
        const val GLOBALTIMEOUT: Long = 30000L

        /**
         * Starts the SDK: the disk cache and analytics, then the ARCore availability check and, once
         * ARCore is not unsupported, the catalog registration off the main thread (the GCP path with
         * an API key, the CloudFront one without). The handler hears on the main thread: progress,
         * then OnSuccess(100) once the catalog is downloaded and registered, or OnFailure.
         */
        @JvmStatic
        fun Initialize(activity: Activity, mxtapikey: MXTAPIKey, completionHandler: MXTCompletionHandler<in Int, in Exception, in Int>) {
            MXTAssetDeepCache.setupDiskCachingInteractions(activity)
            MXTShader.LoadDefaultShaderSource(activity)
            MXTAnalytics.packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            MXTAnalytics.deviceID = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            MXTAnalytics.screenWidth = activity.resources.displayMetrics.widthPixels
            MXTAnalytics.screenHeight = activity.resources.displayMetrics.heightPixels
            MXTAnalytics.Start()

            val main = Handler(Looper.getMainLooper())
            val registration = object : MXTCompletionHandler<Int, Exception, Int> {
                override fun OnSuccess(success: Int) { main.post { completionHandler.OnSuccess(success) } }
                override fun OnFailure(failure: Exception) { main.post { completionHandler.OnFailure(failure) } }
                override fun OnProgress(progress: Int) { main.post { completionHandler.OnProgress(progress) } }
            }
            ARCoreManager.CheckARCoreAvailable(activity, mxtapikey, object : MXTCompletionHandler<Int?, Exception?, Int?> {
                override fun OnSuccess(success: Int?) {
                    if (mxtapikey.APIKey.isEmpty()) AWSAssetManager.AWSGetMXTCatalog(activity, mxtapikey, registration)
                    else GCPAssetManager.GCPGetMXTCatalog(activity, mxtapikey, registration)
                }

                override fun OnFailure(failure: Exception?) {
                    registration.OnFailure(failure ?: Exception("ARCore check failed"))
                }
            })
        }

        @JvmStatic
        fun PostAnalyticsEvent(sender: String, group: String, action: MXTAnalyticsEventActionEnum, name: String, value: String) {
            MXTAnalytics.CreateNewEvent(sender, group, action, name, value)
        }

        /** An add-to-cart from the AR view, with the added value. */
        @JvmStatic
        fun PostAnalyticsEventAddToCart(value: Float) {
            MXTAnalytics.CreateNewEvent("AR", "Cart", MXTAnalyticsEventActionEnum.VCEventActionSelect, "Add to Cart", value.toString())
        }

        /** The camera's tracking state in the last frame; null until a session's first frame. */
        internal var mTempTrackingMode: TrackingState? = null
    }

    /** The AR view AddARView built; null before it. */
    var glSurfaceView: MXT_GLSurfaceView? = null
        private set
    private var glViewTouchListener: View.OnTouchListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** True from a successful StartAR until the frame that tears its session down. */
    @Volatile
    private var arRunning = false

    /** Set by RevealPlacedProduct; the next tracked frame puts the queued product in the scene. */
    @Volatile
    private var revealRequested = false

    /** The product PlaceProduct last queued, and its node. */
    var placedProduct: MXTProduct? = null
        private set
    private var placedNode: MXTNode? = null
    val placedProductBounds: MXTBoundingBox? get() = placedNode?.boundingBox

    /** The revealed product's node: the one picking tests and the drag and turn calls move. */
    private val sceneNode: MXTNode? get() = glSurfaceView?.baseNode?.children?.firstOrNull()
    val placedProductPosition: Vec3? get() = sceneNode?.localPosition

    open fun OnARStart(reset: Boolean) {}
    open fun OnARStop() {}
    open fun OnARTrackingChange(ts: TrackingState) {}
    open fun ARNewPlaneFound(plane: Plane) {}
    open fun ProductPlaceSuccess(product: MXTProduct) {}
    open fun ProductPlaceFail(product: MXTProduct) {}

    fun setGLViewTouchListener(listener: View.OnTouchListener?) {
        glViewTouchListener = listener
        glSurfaceView?.setOnTouchListener(listener)
    }

    /** Adds the AR view, with its callbacks, and the hidden debug overlay to viewGroup; returns the AR view. */
    fun AddARView(viewGroup: ViewGroup): View {
        val context = viewGroup.context
        val view = MXT_GLSurfaceView(context, ::onSessionTornDown, { _, _, _, _, _ -> placeRevealedProduct() },
            { _, _, _, _, _ -> }, { state -> mainHandler.post { OnARTrackingChange(state) } },
            { plane -> mainHandler.post { ARNewPlaneFound(plane) } }, glViewTouchListener)
        glSurfaceView = view
        viewGroup.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        DebugViewManager(context, this, view)
        viewGroup.addView(DebugViewManager.getLayout())
        return view
    }

    /**
     * Starts or resumes the ARCore session and continuous drawing, then reports on the main thread:
     * OnARStart (reset when a new session was made), or OnARStop when this host can't run ARCore.
     */
    fun StartAR(trackingMode: MXT_TRACKINGMODE) {
        val reset = !MXT_ARCoreSessionManager.isARSessionValid()
        try {
            glSurfaceView?.StartAR(requireActivity(), true)
        } catch (e: Throwable) {
            MXTLogging.WrappedErrorLogPrintln("StartAR $trackingMode: $e")
        }
        arRunning = MXT_ARCoreSessionManager.isARSessionValid()
        mainHandler.post { if (arRunning) OnARStart(reset) else OnARStop() }
    }

    /**
     * The next frame closes the session, empties the scene and the caches, and reports OnARStop;
     * with no session running, OnARStop comes at once.
     */
    fun StopAR() {
        glSurfaceView?.StopAR()
        if (!arRunning) mainHandler.post { OnARStop() }
    }

    /** GL thread, in the stop frame: the GL objects end with the session, so every cache is cleared. */
    private fun onSessionTornDown() {
        if (!arRunning) return
        arRunning = false
        revealRequested = false
        MXTShader.ClearMXTShaderMaps()
        MXTMaterial.ClearMXTMaterialMaps()
        MXTProductMaterial.ClearMXTProductMaterialMaps()
        MXTTexture.ClearMXTextureMaps()
        MXTMeshRenderer().ClearMXTMeshRenderers()
        MXTProductManager.ClearMXTProductMaps()
        MXTBinaryManager.ClearMXTProductBinaryMaps()
        MXTMeshManager.ClearMXTMeshObjectMaps()
        mainHandler.post { OnARStop() }
    }

    /** GL thread, before a tracked frame draws: a revealed product replaces the one in the scene. */
    private fun placeRevealedProduct() {
        val view = glSurfaceView ?: return
        if (revealRequested && MXT_GLSurfaceView.newnodequeue.isNotEmpty()) {
            view.baseNode.Cleanup()
            revealRequested = !view.PlaceQueuedNodeOnPlane()
        }
    }

    /**
     * Downloads the product (binaries, assemblies, meshes, textures) off the main thread and caches
     * what draws it; handler hears OnSuccess or OnFailure on the main thread.
     */
    fun LoadProduct(product: MXTProduct, handler: MXTCompletionHandler<in MXTProduct, in Exception, in Int>) {
        CoroutineScope(Dispatchers.IO).launch {
            MXTProductManager.LoadMXTProduct(product, object : MXTCompletionHandler<MXTProduct, Exception, Int> {
                override fun OnSuccess(success: MXTProduct) {
                    val cached = MXTProductManager.CacheMXTProductData(success.mxtProductID ?: "", success)
                    mainHandler.post {
                        if (cached) handler.OnSuccess(success)
                        else handler.OnFailure(Exception("Product ${success.mxtProductID} could not be cached"))
                    }
                }

                override fun OnFailure(failure: Exception) {
                    mainHandler.post { handler.OnFailure(failure) }
                }
            })
        }
    }

    /**
     * Queues the loaded product's node on plane; it enters the scene where the reticle points once
     * RevealPlacedProduct is called. Reports ProductPlaceSuccess, or ProductPlaceFail when the
     * product is not loaded.
     */
    fun PlaceProduct(product: MXTProduct, plane: Plane) {
        val node = MXTNode.CreateWithProduct(product.mxtProductID ?: "", product, true)
        if (node == null) {
            mainHandler.post { ProductPlaceFail(product) }
            return
        }
        MXT_GLSurfaceView.newnodequeueLock.withLock {
            MXT_GLSurfaceView.newnodequeue.clear()
            MXT_GLSurfaceView.newnodequeue.add(node)
            MXT_GLSurfaceView.newnodeanchor = plane
        }
        placedProduct = product
        placedNode = node
        mainHandler.post { ProductPlaceSuccess(product) }
    }

    fun RevealPlacedProduct() {
        revealRequested = true
    }

    /** Mode 1 shows bitmap1 to bitmap3 (the first two spinning), mode 2 bitmap4, at scale. */
    fun UseBuiltInCustomARReticle(scale: Float, bitmap1: Bitmap?, bitmap1flipped: Boolean, bitmap2: Bitmap?, bitmap2flipped: Boolean,
                                  bitmap3: Bitmap?, bitmap3flipped: Boolean, bitmap4: Bitmap?, bitmap4flipped: Boolean) {
        val view = glSurfaceView ?: return
        view.mxtcustomreticle.let {
            it.showScale = scale
            it.bitmap1 = bitmap1
            it.bitmap1flipped = bitmap1flipped
            it.bitmap2 = bitmap2
            it.bitmap2flipped = bitmap2flipped
            it.bitmap3 = bitmap3
            it.bitmap3flipped = bitmap3flipped
            it.bitmap4 = bitmap4
            it.bitmap4flipped = bitmap4flipped
            it.didChangeSetup = true
        }
        view.useReticle = 2
    }

    /** Mode 1 scans for the floor; the built-in reticle shows unless a custom one is in use. */
    fun ShowBuiltInARReticleMode1() {
        showReticle()?.run { mxtdefaultreticle.SetState1(); mxtcustomreticle.SetState1() }
    }

    /** Mode 2 marks where the placed product will appear. */
    fun ShowBuiltInARReticleMode2() {
        showReticle()?.run { mxtdefaultreticle.SetState2(); mxtcustomreticle.SetState2() }
    }

    /** The reticle fades out; it stays chosen for the next Show. */
    fun HideBuiltInARReticle() {
        glSurfaceView?.run { mxtdefaultreticle.SetState0(); mxtcustomreticle.SetState0() }
    }

    private fun showReticle() = glSurfaceView?.apply { if (useReticle == 0) useReticle = 1 }

    fun getActiveARTrackingState(): TrackingState? = mTempTrackingMode

    fun hasTrackingState(state: TrackingState) = mTempTrackingMode == state

    /** Distance along the ray through screen point (x, y) to the placed product's box; null on a miss. */
    fun ProductHitTest(x: Float, y: Float, hitPoint: Vec3, hitPointOnActivePlane: Vec3): Float? =
        glSurfaceView?.DidIntersectProduct(x, y, hitPoint, hitPointOnActivePlane)

    /** Distance along the ray through screen point (x, y) to the given plane; null on a miss. */
    fun GeneralPlaneHitTest(x: Float, y: Float, planeCenter: Vec3, planeNormal: Vec3, hitPoint: Vec3): Float? =
        glSurfaceView?.DidIntersectGeneralPlane(x, y, planeCenter, planeNormal, hitPoint)

    fun TranslateProductX(distance: Float) {
        sceneNode?.localPosition?.let { it.x += distance }
    }

    fun TranslateProductZ(distance: Float) {
        sceneNode?.localPosition?.let { it.z += distance }
    }

    /** Turns the placed product about the world's up axis. */
    fun RotateProductDegrees(degrees: Float) {
        sceneNode?.let { it.localRotation = glm.angleAxis(glm.radians(degrees), Vec3(0, 1, 0)) * it.localRotation }
    }

    fun GetGLWidth(): Int? = glSurfaceView?.WindowWidth

    fun setRenderDebugViews(render: Boolean) {
        DebugViewManager.visibility = render
    }

    override fun onResume() {
        super.onResume()
        glSurfaceView?.onResume()
        if (arRunning) glSurfaceView?.Resume()
    }

    override fun onPause() {
        glSurfaceView?.Pause()
        glSurfaceView?.onPause()
        super.onPause()
    }
}

