/*
 * Runs MXT3DCloudFragment under Robolectric, with Mockito standing in for ARCore and for the GPU.
 * device() mocks a Session whose update() returns one Frame holding the shared camera mock, with
 * the floor as its only plane, and stores that session in the static
 * MXT_ARCoreSessionManager.arSession that StartAR reads. host() attaches a Host that logs its
 * callbacks, started() starts AR and brings the GL surface up at 1000 x 2000, and drawFrame()
 * records the uniforms one frame sets. The tests cover placement, hit tests, reticle animation,
 * debug overlay flags and support checks.
 */
package com.branotor.cloud.fragment

import android.Manifest
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.branotor.cloud.R
import com.branotor.cloud.assets.MXTProductManager
import com.branotor.cloud.debug.DebugViewManager
import com.branotor.cloud.extensions.MXT_ARCoreSessionManager
import com.branotor.cloud.extensions.MXT_TRACKINGMODE
import com.branotor.cloud.extensions.SupportUtil
import com.branotor.cloud.interfaces.MXTCompletionHandler
import com.branotor.cloud.product.MXTProduct
import com.branotor.cloud.rendering.MXT_GLSurfaceView
import com.google.ar.core.Camera
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import glm_.vec3.Vec3
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyFloat
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito.`when`
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockConstruction
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.stubbing.Answer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import testing.Cloud
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ARSessionTest {
    /** The app's side of the fragment: its AR view in a frame, and every callback written down. */
    class Host : MXT3DCloudFragment() {
        /**
         * Callbacks append in call order, and the tests compare the whole list, so an extra or
         * reordered callback makes them fail.
         */
        val events = mutableListOf<String>()
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context).also { AddARView(it) }
        override fun OnARStart(reset: Boolean) { events += "start $reset" }
        override fun OnARStop() { events += "stop" }
        override fun OnARTrackingChange(ts: TrackingState) { events += "tracking $ts" }
        /**
         * Each plane is logged by the height of its centre, so the floor shows up as "plane -1.0".
         */
        override fun ARNewPlaneFound(plane: Plane) { events += "plane ${plane.centerPose.ty()}" }
        override fun ProductPlaceSuccess(product: MXTProduct) { events += "placed ${product.sku}" }
        override fun ProductPlaceFail(product: MXTProduct) { events += "not placed ${product.sku}" }
    }

    private fun host() = Host().also {
        // setup() takes the activity through create, start and resume, and commitNow adds the
        // fragment synchronously, so its view exists by the time host() returns.
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    /**
     * Runs the work queued on Robolectric's main looper; the tests call it before reading events
     * so that queued callbacks have run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun assertVec(expected: Vec3, actual: Vec3) =
        assertArrayEquals(floatArrayOf(expected.x, expected.y, expected.z), floatArrayOf(actual.x, actual.y, actual.z), 1e-4f)

    /** The camera at the origin, looking down -Z pitched by degrees about X. */
    private fun pitched(degrees: Double) = Math.toRadians(degrees / 2).let {
        // Pose takes a translation and an x, y, z, w quaternion; a turn of θ about X is (sin θ/2,
        // 0, 0, cos θ/2). At -45 degrees this turns the forward ray (0,0,-1) to (0, -0.707,
        // -0.707), which meets the y = -1 floor at (0,-1,-1).
        Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(sin(it).toFloat(), 0f, 0f, cos(it).toFloat()))
    }

    /**
     * device() and the tests share one camera mock, so a test can re-stub its pose mid-run and
     * later frames see the new pose.
     */
    private val camera = mock(Camera::class.java)
    /**
     * The floor's centre sits 1 m below and 1 m ahead of the origin, exactly where the -45 degree
     * ray lands.
     */
    private val floor = mock(Plane::class.java).also { `when`(it.centerPose).thenReturn(Pose.makeTranslation(0f, -1f, -1f)) }

    /** Stands in for the ARCore device: a tracking camera with a 90 x 53 degree view and one floor plane 1 m down. */
    private fun device(): Session {
        val intrinsics = mock(CameraIntrinsics::class.java)
        // With a focal length of 1000 px, the 2000 x 1000 image spans 2·atan(1000/1000) = 90
        // degrees across and 2·atan(500/1000) ≈ 53 degrees down.
        `when`(intrinsics.focalLength).thenReturn(floatArrayOf(1000f, 1000f))
        `when`(intrinsics.imageDimensions).thenReturn(intArrayOf(2000, 1000))
        `when`(camera.textureIntrinsics).thenReturn(intrinsics)
        `when`(camera.trackingState).thenReturn(TrackingState.TRACKING)
        `when`(camera.displayOrientedPose).thenReturn(pitched(-45.0))
        val frame = mock(Frame::class.java)
        `when`(frame.camera).thenReturn(camera)
        return mock(Session::class.java).also {
            `when`(it.update()).thenReturn(frame)
            `when`(it.getAllTrackables(Plane::class.java)).thenReturn(arrayListOf(floor))
            // StartAR takes its session from this static field;
            // withoutARCoreOnThisHostStartReportsStop sets it to null instead.
            MXT_ARCoreSessionManager.arSession = it
        }
    }

    /** The AR view started on the device, sized, its camera's view and projection the identity. */
    private fun started(host: Host): MXT_GLSurfaceView {
        device()
        // Writes an identity matrix into the float array argument at offset 0, whatever offset the
        // call passes.
        val identity = Answer { Matrix.setIdentityM(it.getArgument(0), 0) }
        doAnswer(identity).`when`(camera).getViewMatrix(any(), anyInt())
        doAnswer(identity).`when`(camera).getProjectionMatrix(any(), anyInt(), anyFloat(), anyFloat())
        // mockConstruction turns any Config built during StartAR into a mock, and closing it
        // through use ends that interception once StartAR returns.
        mockConstruction(Config::class.java).use { host.StartAR(MXT_TRACKINGMODE.ARCORE) }
        return host.glSurfaceView!!.apply { onSurfaceCreated(null, null); onSurfaceChanged(null, 1000, 2000) }
    }

    /** Stands in for the GPU over one frame: the uniforms the frame sets, by name, in order. */
    private fun drawFrame(view: MXT_GLSurfaceView): List<Pair<String?, Any?>> {
        val names = mutableListOf<String>()
        val set = mutableListOf<Pair<String?, Any?>>()
        // Every GLES20 static call made inside the block goes to this answer, and the static mock
        // is lifted when use closes.
        mockStatic(GLES20::class.java, Answer { call ->
            val args = call.arguments
            when (call.method.name) {
                "glGetUniformLocation" -> names.indexOf(args[1]).takeIf { it >= 0 } ?: names.size.also { names += args[1] as String }
                "glUniform1f" -> set.add(names.getOrNull(args[0] as Int) to args[1]).let { null }
                "glUniformMatrix4fv" -> set.add(names.getOrNull(args[0] as Int) to (args[3] as? FloatArray)?.toList()).let { null }
                else -> call.callRealMethod()
            }
        }).use { view.onDrawFrame(null) }
        return set
    }

    private fun List<Pair<String?, Any?>>.of(name: String) = filter { it.first == name }.map { it.second }

    /**
     * Concatenates every matrix set under that name in draw order, so one array compares all draws
     * at once.
     */
    private fun List<Pair<String?, Any?>>.floats(name: String) = of(name).flatMap { it as List<*> }.map { it as Float }.toFloatArray()

    @Test
    fun withoutARCoreOnThisHostStartReportsStop() {
        // With no session, starting ends in OnARStop alone, with no start or tracking event.
        MXT_ARCoreSessionManager.arSession = null
        val host = host()
        host.StartAR(MXT_TRACKINGMODE.ARCORE)
        idle()
        assertEquals(listOf("stop"), host.events)
    }

    @Test
    fun productLandsOnThePlaneFacingTheCameraIsPickedMovedAndReplaced() {
        assertEquals(100, Cloud.register())
        val session = device()
        val host = host()
        val view = host.glSurfaceView!!
        host.ShowBuiltInARReticleMode1()
        mockConstruction(Config::class.java).use { host.StartAR(MXT_TRACKINGMODE.ARCORE) }
        view.onSurfaceCreated(null, null)
        // A width of 1000 and a height of 2000 make (500, 1000) the view's centre, the point the
        // centre-ray hit tests below aim at.
        view.onSurfaceChanged(null, 1000, 2000)
        view.onDrawFrame(null)
        idle()
        assertTrue(host.hasTrackingState(TrackingState.TRACKING))

        // P999 has not been loaded, and its placement is reported as a failure before the chair
        // loads.
        host.PlaceProduct(MXTProduct().apply { mxtProductID = "P999"; sku = "none" }, floor)
        val chair = MXTProduct().apply { mxtProductID = "P100"; sku = "CH-OAK" }
        var loaded: Any? = null
        host.LoadProduct(chair, object : MXTCompletionHandler<MXTProduct, Exception, Int> {
            override fun OnSuccess(success: MXTProduct) { loaded = success }
            override fun OnFailure(failure: Exception) { loaded = failure }
        })
        // LoadProduct hands back the same chair object it was given.
        assertSame(chair, Cloud.awaitMain { loaded })
        host.PlaceProduct(chair, floor)
        host.RevealPlacedProduct()
        view.onDrawFrame(null)
        idle()
        assertEquals(listOf("start false", "tracking TRACKING", "plane -1.0", "not placed none", "placed CH-OAK"), host.events)

        // The view's centre meets the floor 1 m ahead: the chair (0.7 x 0.9 x 0.7 m) stands there, its front turned
        // to the camera, and the centre ray picks its front face, 0.35 m nearer.
        assertVec(Vec3(0, -1, -1), host.placedProductPosition!!)
        val node = view.baseNode.children.single()
        // The model's forward -Z now points along +Z, back toward the camera at the origin.
        assertVec(Vec3(0, 0, 1), node.localRotation * Vec3(0, 0, -1))
        val hit = Vec3()
        val onPlane = Vec3()
        assertEquals(0.819f, host.ProductHitTest(500f, 1000f, hit, onPlane)!!, 1e-3f)
        // The -45 degree ray has y = z. At the front face, z = -1 + 0.35 = -0.65, so y = -0.65
        // there: 0.35 m above the floor and below the chair's 0.9 m top. onPlane drops that point
        // down to the floor.
        assertVec(Vec3(0f, -0.65f, -0.65f), hit)
        assertVec(Vec3(0f, -1f, -0.65f), onPlane)
        // The top corner looks at the horizon: neither the chair nor the floor.
        assertNull(host.ProductHitTest(0f, 0f, hit, onPlane))
        // The plane given here is the floor, through (0,-1,0) with an upward normal. A miss
        // returns null, and the centre hit is written into hit.
        assertNull(host.GeneralPlaneHitTest(0f, 0f, Vec3(0, -1, 0), Vec3(0, 1, 0), hit))
        host.GeneralPlaneHitTest(500f, 1000f, Vec3(0, -1, 0), Vec3(0, 1, 0), hit)
        assertVec(Vec3(0, -1, -1), hit)

        // Dragged 0.5 m along x and turned a quarter: the centre ray now passes beside it.
        host.TranslateProductX(0.5f)
        host.RotateProductDegrees(90f)
        assertVec(Vec3(0.5f, -1f, -1f), host.placedProductPosition!!)
        // A quarter turn maps the model's forward -Z to +X.
        assertVec(Vec3(1, 0, 0), node.localRotation * Vec3(0, 0, -1))
        // The chair now spans x from 0.15 to 0.85 (0.5 ± 0.35), so the centre ray at x = 0 misses
        // it.
        assertNull(host.ProductHitTest(500f, 1000f, hit, onPlane))
        // Turned, mirrored and unscaled, the chair and its cushion (tilted 10 degrees on its mount) take their own
        // rotation-scale matrices for their normals (their inverse-transposes).
        val turned = drawFrame(view)
        assertTrue(turned.of("u_NormalMatrix").isNotEmpty())
        assertArrayEquals(turned.floats("u_TangentMatrix"), turned.floats("u_NormalMatrix"), 1e-6f)

        // Looking 5 degrees down, the floor is met 11 m away, beyond 5 m: a placed product replaces the first one
        // 1.75 m ahead on the floor, unturned.
        `when`(camera.displayOrientedPose).thenReturn(pitched(-5.0))
        host.PlaceProduct(chair, floor)
        host.RevealPlacedProduct()
        view.onDrawFrame(null)
        // There is still a single child: the new placement replaces the first node instead of
        // adding a second.
        assertVec(Vec3(0f, -1f, -1.75f), view.baseNode.children.single().localPosition)
        assertVec(Vec3(0, 0, -1), view.baseNode.children.single().localRotation * Vec3(0, 0, -1))

        host.StopAR()
        view.onDrawFrame(null)
        idle()
        assertEquals("stop", host.events.last())
        verify(session).close()
        assertNull(MXT_ARCoreSessionManager.arSession)
        assertNull(host.getActiveARTrackingState())
        assertTrue(view.baseNode.children.isEmpty())
        assertFalse(MXTProductManager.isProductCached("P100"))
    }

    @Test
    fun reticleChoiceAndDebugMenuFlags() {
        val host = host()
        val view = host.glSurfaceView!!
        host.HideBuiltInARReticle()
        assertEquals(0, view.useReticle)
        host.ShowBuiltInARReticleMode1()
        assertEquals(1, view.useReticle)
        val ring = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        host.UseBuiltInCustomARReticle(0.4f, null, false, ring, false, ring, true, ring, false)
        host.ShowBuiltInARReticleMode2()
        host.HideBuiltInARReticle()
        // Unlike the first hide, hiding after the custom reticle and mode 2 leaves useReticle at
        // 2.
        assertEquals(2, view.useReticle)

        // The overlay comes from DebugViewManager's static getLayout() and starts hidden.
        val overlay = DebugViewManager.getLayout()!!
        assertEquals(View.GONE, overlay.findViewById<View>(R.id.debug_views_layout).visibility)
        host.setRenderDebugViews(true)
        assertEquals(View.VISIBLE, overlay.findViewById<View>(R.id.debug_views_layout).visibility)
        overlay.findViewById<View>(R.id.menu_button).performClick()
        // The menu button opens a PopupWindow, which Robolectric keeps as the application's latest
        // popup.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        assertFalse(menu.findViewById<CheckBox>(R.id.no_video_checkBox).isChecked)
        // The no-video option is clicked on its row and the FPS option on its checkbox, and both
        // take effect.
        menu.findViewById<View>(R.id.no_video).performClick()
        menu.findViewById<View>(R.id.fps_counter_checkBox).performClick()
        assertFalse(view.renderVideo)
        assertEquals(View.VISIBLE, overlay.findViewById<View>(R.id.fps_counter_text).visibility)
        // Hiding the overlay turns every option off, video back on.
        host.setRenderDebugViews(false)
        assertTrue(view.renderVideo)
        assertFalse(DebugViewManager.showFPS)
        assertEquals(View.GONE, overlay.findViewById<View>(R.id.fps_counter_text).visibility)
    }

    @Test
    fun theBuiltInReticleShowsMode2FullyAndOpensItsArcsFromWhereMode1LeftThem() {
        val host = host()
        val view = started(host)
        // Mode 2 straight from hidden shows all three rings fully.
        host.ShowBuiltInARReticleMode2()
        assertEquals(listOf(1f, 1f, 1f), drawFrame(view).of("u_Alpha"))

        host.HideBuiltInARReticle()
        drawFrame(view)
        host.ShowBuiltInARReticleMode1()
        Thread.sleep(300)
        drawFrame(view)
        host.ShowBuiltInARReticleMode2()
        // The arcs (about -2.2 and -1.6 now, between -3 and -0.8 in mode 1) open towards 3.14 over about 0.83 s.
        var angles = drawFrame(view).of("u_MaxAngle")
        assertTrue(angles.toString(), angles.all { (it as Float) < 0f })
        // Four more frames 100 ms apart put about 0.4 s between mode 2 and the last frame, short
        // of the 0.83 s opening, so no arc has reached 3.14 yet.
        repeat(4) { Thread.sleep(100); angles = drawFrame(view).of("u_MaxAngle") }
        assertTrue(angles.toString(), angles.all { (it as Float) < 3.14f })
        host.StopAR()
        view.onDrawFrame(null)
    }

    @Test
    fun theCustomReticleDrawnBeforeItsFirstModeSpins() {
        val host = host()
        val view = started(host)
        val ring = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        host.UseBuiltInCustomARReticle(0.4f, ring, false, ring, false, ring, false, ring, false)
        view.onDrawFrame(null)
        host.ShowBuiltInARReticleMode1()
        val first = drawFrame(view).of("u_MVPMatrix").first()
        Thread.sleep(100)
        // The first MVP matrix differs between frames 100 ms apart, so in mode 1 the custom
        // reticle's transform changes from frame to frame.
        assertNotEquals(first, drawFrame(view).of("u_MVPMatrix").first())
        host.StopAR()
        view.onDrawFrame(null)
    }

    @Test
    fun supportChecksNeedAllThreeSensorsAndTheCameraPermission() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        // An accelerometer and a magnetometer alone are not enough; adding the gyroscope makes the
        // check pass.
        assertFalse(SupportUtil.GetSupportSensors(app))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        assertTrue(SupportUtil.GetSupportSensors(app))

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Robolectric denies the camera permission until grantPermissions gives it to the
        // application.
        assertFalse(SupportUtil.hasCameraPermission(activity))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(SupportUtil.hasCameraPermission(activity))
    }
}
