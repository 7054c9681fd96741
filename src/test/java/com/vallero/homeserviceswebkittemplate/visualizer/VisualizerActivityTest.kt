package com.vallero.homeserviceswebkittemplate.visualizer

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.afw.retail.R
import com.branotor.cloud.cdn.VCAdapterSQLite
import com.branotor.cloud.extensions.MXT_ARCoreSessionManager
import com.google.ar.core.Camera
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.vallero.homeserviceswebkittemplate.managers.ARManager
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProduct
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProductInformation
import com.vallero.homeserviceswebkittemplate.shared.visualizer.VisualizerFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockConstruction
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Cloud
import testing.Screens

/** Jobs 18 and 19: the visualizer loads the product, places and reveals it, swaps variants from its drawer, and closes. */
@RunWith(RobolectricTestRunner::class)
class VisualizerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Stands in for the ARCore device (as in ARSessionTest): a tracking camera looking 45 degrees down at a floor 1 m below. */
    private fun device() {
        val camera = mock(Camera::class.java)
        val intrinsics = mock(CameraIntrinsics::class.java)
        `when`(intrinsics.focalLength).thenReturn(floatArrayOf(1000f, 1000f))
        `when`(intrinsics.imageDimensions).thenReturn(intArrayOf(2000, 1000))
        `when`(camera.textureIntrinsics).thenReturn(intrinsics)
        `when`(camera.trackingState).thenReturn(TrackingState.TRACKING)
        `when`(camera.displayOrientedPose).thenReturn(Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(-0.3827f, 0f, 0f, 0.9239f)))
        val frame = mock(Frame::class.java)
        `when`(frame.camera).thenReturn(camera)
        val floor = mock(Plane::class.java)
        `when`(floor.centerPose).thenReturn(Pose.makeTranslation(0f, -1f, -1f))
        MXT_ARCoreSessionManager.arSession = mock(Session::class.java).also {
            `when`(it.update()).thenReturn(frame)
            `when`(it.getAllTrackables(Plane::class.java)).thenReturn(arrayListOf(floor))
        }
    }

    /** The catalog's product with this sku, and its variants, as ARManager looks them up. */
    private fun information(sku: String): VisualizerProductInformation {
        val adapter = VCAdapterSQLite.getNewAdapter(app, "", "", "", ARManager.mxtApiKey)
        adapter.openConnection()
        val builder = adapter.createQueryBuilder("SELECT * FROM product WHERE client_sku=?;").apply { addStringBinding(sku) }
        val product = VisualizerProduct(adapter.getProductsFromBuilder(builder).single())
        return VisualizerProductInformation(product, runBlocking { ARManager.getVariantsForProduct(product) })
    }

    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500f, 1000f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 500f, 1000f, 0))
    }

    @Test
    fun theProductLoadsLandsOnTheFloorIsRevealedByATapAndTheDrawersChoiceSwapsTheVariant() {
        assertEquals(100, Cloud.register(ARManager.mxtApiKey))
        Screens.screen()
        device()
        val intent = Intent(app, VisualizerActivity::class.java).putExtra("vcProductInfo", information("CH-OAK"))
        val activity = mockConstruction(Config::class.java).use { Screens.open(VisualizerActivity::class.java, intent) }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.visualizerContainer) as VisualizerFragment
        // loaded from the stand-in CDN: the loading view goes
        Cloud.awaitMain { activity.findViewById<View>(R.id.productLoadingView).takeUnless { it.isEnabled } }

        // the next frame finds the floor: the product stands on it, waiting for the tap
        val view = fragment.glSurfaceView!!
        view.onSurfaceCreated(null, null)
        view.onSurfaceChanged(null, 1000, 2000)
        view.onDrawFrame(null)
        Cloud.awaitMain { fragment.productPlaced.takeIf { it } }
        assertEquals(activity.getString(R.string.visualizerHelpTextTapToPlace), activity.findViewById<TextView>(R.id.visualizerHelpText).text)
        tap(view)
        view.onDrawFrame(null)
        assertTrue(fragment.reticleHidden)
        assertTrue(view.baseNode.children.single().id.startsWith("P100"))
        val options = activity.findViewById<View>(R.id.moreOptions)
        Cloud.awaitMain { options.takeIf { it.isEnabled } }

        // the drawer shows the finish values; walnut swaps in the walnut chair
        options.performClick()
        val tiles = activity.findViewById<LinearLayout>(R.id.variantAttributeSelectionFlow).let { row -> (1 until row.childCount).map { row.getChildAt(it) as ViewGroup } }
        assertEquals(listOf("Oak", "Walnut"), tiles.map { (it.getChildAt(0) as TextView).text.toString() })
        tiles[1].performClick()
        Cloud.awaitMain { fragment.placedProduct?.sku?.takeIf { it == "CH-WAL" } }
        // revealed in place of the oak one, without another tap
        view.onDrawFrame(null)
        assertTrue(view.baseNode.children.single().id.startsWith("P101"))

        // back asks first; confirmed, the session ends with the next frame and the screen closes
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        view.onDrawFrame(null)
        Cloud.awaitMain { activity.isFinishing.takeIf { it } }
        assertNull(MXT_ARCoreSessionManager.arSession)
    }

    @Test
    fun withoutAProductTheFloorFoundBehindTheErrorDialogPlacesNothing() {
        Screens.screen()
        device()
        val intent = Intent(app, VisualizerActivity::class.java)
        val activity = mockConstruction(Config::class.java).use { Screens.open(VisualizerActivity::class.java, intent) }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.visualizerContainer) as VisualizerFragment
        // the error dialog is up, and AR still tracks: the next frame finds the floor
        val view = fragment.glSurfaceView!!
        view.onSurfaceCreated(null, null)
        view.onSurfaceChanged(null, 1000, 2000)
        view.onDrawFrame(null)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Oops!", shadowOf(dialog).title)
        assertFalse(fragment.productPlaced)
        // closing the dialog ends the session with the next frame, and the screen with it
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        view.onDrawFrame(null)
        Cloud.awaitMain { activity.isFinishing.takeIf { it } }
    }
}
