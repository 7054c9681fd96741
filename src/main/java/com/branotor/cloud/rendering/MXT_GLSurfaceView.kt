/*
 * Draws an ARCore session into a GL surface: the camera image as background, optional debug point
 * cloud and planes, a placement reticle, and a tree of scene nodes rooted at baseNode. The view is
 * its own renderer, so all drawing and placement run on the GL thread from onDrawFrame. Each frame
 * refreshes camPose and camIntrinsics, and the hit-test methods read them to turn a screen point
 * or the screen centre into a ray against a plane or the first product node. Nodes waiting in the
 * shared companion queue are placed by PlaceQueuedNodeOnPlane at the anchor plane (preferred) or
 * the root pose. StartAR must succeed before frames render, and StopAR only requests a stop that
 * the next frame carries out.
 */
package com.branotor.cloud.rendering

import android.app.Activity
import android.content.ContentValues.TAG
import android.content.Context
import android.opengl.EGL14
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.View
import com.google.ar.core.Camera
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import com.branotor.cloud.debug.DebugViewManager
import com.branotor.cloud.extensions.MXT_ARCoreSessionManager
import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.branotor.cloud.logging.MXTLogging
import glm_.glm
import glm_.quat.Quat
import glm_.vec3.Vec3
import java.io.IOException
import java.util.Deque
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantLock
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.opengles.GL10

/**
 * The view also implements Renderer and registers itself in init, so onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame are called on the GL thread, while Pause, Resume, StartAR and
 * StopAR are called from the owner.
 */
class MXT_GLSurfaceView : GLSurfaceView, GLSurfaceView.Renderer {

    /**
     * Asks EGL for a single config with 8-bit RGBA, a 16-bit depth buffer, no stencil and one
     * multisample buffer with 2 samples; if no config matches, it returns null instead of falling
     * back to a simpler format.
     */
    inner class MXTConfigChooser : GLSurfaceView.EGLConfigChooser {
        override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig? {

            val attribList = intArrayOf(
                    EGL10.EGL_LEVEL, 0,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_SAMPLE_BUFFERS, 1,
                    EGL10.EGL_SAMPLES, 2,
                    EGL10.EGL_NONE
            )
            // Only one slot is provided, so eglChooseConfig writes at most one config and puts the
            // match count, capped at 1, into numConfigs.
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            egl.eglChooseConfig(display, attribList, configs, 1, numConfigs)

            return if (numConfigs[0] == 0) null else configs[0]
        }

    }

    companion object {
        /**
         * Shared by every instance; intersectRayPlane returns the distance along the ray to the
         * hit, or null, which each caller turns into a null result.
         */
        val intersectobj = glmhelper()

        /**
         * Placement targets: when both are set, the anchor plane wins in PlaceQueuedNodeOnPlane,
         * RenderReticle and DidIntersectProduct. Because they live in the companion, they outlive
         * a view, so the constructor resets them.
         */
        internal var newnodeanchor: Plane? = null
        internal var newnodepose: Pose? = null

        internal val newnodequeueLock = ReentrantLock()
        /**
         * Nodes waiting to join the scene; AddNewNodes drains the whole queue while holding
         * newnodequeueLock.
         */
        internal val newnodequeue: Deque<MXTNode> = LinkedList()
    }

    /**
     * Set in onSurfaceChanged; the hit tests divide touch coordinates by these to map them to the
     * -1..1 range.
     */
    internal var WindowWidth = 0
    internal var WindowHeight = 0

    private var WindowAspect = 1F

    private var backgroundRenderer = ARCoreBackgroundRenderer()

    private var planeRenderer = PlaneRenderer()

    private var pointCloudRenderer = PointCloudRenderer()

    /**
     * Set by AddNewNodes and cleared by onDrawFrame after one ProcessShadow call, so the shadow is
     * rebuilt once per batch of added nodes.
     */
    private var renderShadow = false

    /**
     * Root of the scene; children[0] is treated as the product by DidIntersectProduct and
     * RenderBoundingBoxes.
     */
    val baseNode = MXTNode("BASE", null)

    private val blobShadowRenderer = MXTBlobShadow()
    /**
     * A single instance: AddNewNodes reconfigures this same object and adds it as a child of every
     * node it dequeues.
     */
    private var blobShadowNode = MXTNode("blobplane", null)

    private val cubeMapRenderer = MXTCubeMapLoader()

    internal val mxtdefaultreticle = MXTDefaultReticle()
    internal val mxtcustomreticle = MXTCustomReticle()

    /**
     * Owner callbacks set once in the constructor and invoked from onDrawFrame on the GL thread.
     */
    private val OnStopEvent: () -> Unit
    private val OnPlaneEvent: (Plane) -> Unit
    private val OnPreRenderEvent: (gl: GL10?, width: Int, height: Int, viewMatrix: FloatArray, projMatrix: FloatArray) -> Unit
    private val OnPostRenderEvent: (gl: GL10?, width: Int, height: Int, viewMatrix: FloatArray, projMatrix: FloatArray) -> Unit
    private val OnARTrackingStateChangeEvent: (arTrackingState: TrackingState) -> Unit

    var TouchListener: View.OnTouchListener? = null
    /**
     * Used as a set of planes already reported through OnPlaneEvent. onSurfaceCreated clears it,
     * so planes are reported again after the surface is recreated.
     */
    private var planeList: HashMap<Plane, Plane> = HashMap()

    /**
     * When false, the camera pose comes from externallySetCamPosition/Rotation, no background is
     * drawn, loss of tracking does not skip drawing, and planes are not processed.
     */
    internal var renderVideo = true

    /**
     * 1 draws the default reticle and 2 the custom one; any other value draws none.
     */
    internal var useReticle = 0


    /**
     * The EGL context is kept across pause so GL resources made in onSurfaceCreated survive.
     * Frames render only on request until StartAR or Resume switch to continuous mode.
     */
    init {
        setPreserveEGLContextOnPause(true)
        setEGLContextClientVersion(3)
        setEGLConfigChooser(MXTConfigChooser())
        setRenderer(this)
        renderMode = RENDERMODE_WHEN_DIRTY
        setWillNotDraw(false)
    }

    /**
     * Rendering drops to on-request before the ARCore session is paused, so continuous frames do
     * not keep querying a paused session.
     */
    fun Pause() {
        renderMode = RENDERMODE_WHEN_DIRTY
        MXT_ARCoreSessionManager.PauseSession()
        displayRotationHelper?.onPause()
    }

    /**
     * The rotation helper gets the current view size before frames resume and the session
     * restarts.
     */
    fun Resume() {
        displayRotationHelper?.onSurfaceChanged(width, height)
        displayRotationHelper?.onResume()
        renderMode = RENDERMODE_CONTINUOUSLY
        MXT_ARCoreSessionManager.ResumeSession()
    }

    /**
     * If the session fails to start, nothing changes, so renderstate stays as it was and the view
     * stays in its current render mode.
     */
    fun StartAR(activity: Activity, renderVideo: Boolean) {
        if (MXT_ARCoreSessionManager.StartARCoreSession(activity)) {
            renderstate = true
            displayRotationHelper?.onSurfaceChanged(width, height)
            renderMode = RENDERMODE_CONTINUOUSLY
            this.renderVideo = renderVideo
        }
    }

    /**
     * Only marks the stop. The next onDrawFrame sees renderstate null and stops the session,
     * cleans up the node tree and calls OnStopEvent on the GL thread.
     */
    fun StopAR() {
        DebugViewManager.visibility = false
        renderstate = null
    }

    public override fun finalize() {
        super.finalize()
        MXTLogging.WrappedLogPrintln("ON SURFACE FINALIZE")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MXTLogging.WrappedLogPrintln("ON SURFACE DETACHED")
    }


    /**
     * The touch listener is installed only when one is given. The static placement targets are
     * cleared because companion state from an earlier view would otherwise carry over.
     */
    constructor(context: Context,
                onstopevent: () -> Unit,
                onprerenderevent: (gl: GL10?, width: Int, height: Int, viewMatrix: FloatArray, projMatrix: FloatArray) -> Unit,
                onpostrenderevent: (gl: GL10?, width: Int, height: Int, viewMatrix: FloatArray, projMatrix: FloatArray) -> Unit,
                onartrackingstatechangeevent: (arTrackingState: TrackingState) -> Unit,
                onplaneevent: (Plane) -> Unit,
                listener: View.OnTouchListener?) : super(context) {
        OnStopEvent = onstopevent
        OnPlaneEvent = onplaneevent
        OnPreRenderEvent = onprerenderevent
        OnPostRenderEvent = onpostrenderevent
        OnARTrackingStateChangeEvent = onartrackingstatechangeevent
        TouchListener = listener

        displayRotationHelper = ARCoreDisplayRotationHelper(context)

        if (TouchListener != null) {
            setOnTouchListener(TouchListener)
        }

        newnodeanchor = null
        newnodepose = null
    }

    /**
     * Column-major 4x4 matrices refilled every frame and passed to the render passes and the pre-
     * and post-render callbacks.
     */
    private val projmtx = FloatArray(16)
    private val viewmtx = FloatArray(16)

    /**
     * Translation xyz and rotation quaternion xyzw (identity by default) that form camPose when
     * renderVideo is false.
     */
    internal val externallySetCamPosition = floatArrayOf(0F, 0F, 0F)
    internal val externallySetCamRotation = floatArrayOf(0F, 0F, 0F, 1F)

    /**
     * Null until the first frame with a camera. The hit tests and RenderNodeHierarchy return early
     * while it is null.
     */
    internal var camPose: Pose? = null
    /**
     * Written only after the tracking check in onDrawFrame, so the plane hit tests return null
     * until a frame passes that check.
     */
    internal var camIntrinsics: CameraIntrinsics? = null
        private set

    /**
     * Read each frame: null stops the session and ends rendering, false pauses it, and true
     * renders. StartAR sets it to true and StopAR to null.
     */
    private var renderstate: Boolean? = null

    private var displayRotationHelper: ARCoreDisplayRotationHelper? = null

    /**
     * Runs whenever a GL context is created, so every GL object is built here on the GL thread.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        MXTLogging.WrappedLogPrintln("ON SURFACE CREATED")

        MXTBlobShadow.ReadShaderFiles(context)

        planeList.clear()


        // Set the background frame color.
        GLES30.glClearColor(0F, 0F, 0F, 1F)
        GLES30.glClearDepthf(1F)

        // Setup the depth testing
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthFunc(GLES30.GL_LEQUAL)

        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)

        // An IOException from any of the three create calls skips the rest of this block,
        // including the error shader, but the cube map below still loads.
        try {
            backgroundRenderer.createOnGlThread(context)
            planeRenderer.createOnGlThread(context, "models/trigrid.png")
            pointCloudRenderer.createOnGlThread(context)

            if(MXTShader.CreateDefaultErrorShader() == 0)
                MXTLogging.WrappedLogPrintln("FAILED TO CREATE DEFAULT ERROR SHADER")

        } catch (e: IOException) {
            Log.e(TAG, "Failed to read an asset file", e)
        }

        cubeMapRenderer.LoadShaders(context)
        MXTCubeMapLoader.cubeMapTextureHandle = cubeMapRenderer.LoadCubemapTexture(context)
        // The handle is written twice, and the value kept is the one Draw returns, not the one
        // LoadCubemapTexture returns.
        MXTCubeMapLoader.cubeMapTextureHandle = cubeMapRenderer.Draw()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        MXTLogging.WrappedLogPrintln("ON SURFACE CHANGED")

        displayRotationHelper?.onSurfaceChanged(width, height)

        WindowWidth = width
        WindowHeight = height
        WindowAspect = width.toFloat() / height.toFloat()
    }

    /**
     * Every dequeued node gets the same position and rotation. The revealer is reset for each one,
     * so the last node's height is the one that stays. If a step throws (for example, a null
     * boundingBox when applyRevealerHeight is true), the exception is logged, the node already
     * taken stays attached, later nodes stay queued, and the lock is still released.
     */
    internal fun AddNewNodes(position: Vec3, rotation: Quat, applyRevealerHeight: Boolean = true) {
        try {
            newnodequeueLock.lock()

            while (newnodequeue.size > 0) {
                val node = newnodequeue.removeFirst()

                // Attach a blob shadow sized to the node's model bounds.
                blobShadowNode.blobShadow = blobShadowRenderer
                // The shadow footprint is the bounds size plus 0.1 on every axis, with y then
                // forced to 1. For example, bounds of 1.0 x 2.0 x 0.5 give a scale of 1.1 x 1 x
                // 0.6.
                blobShadowNode.localScale = node.modelSpaceBoundsSize + 0.1f
                blobShadowNode.localScale.y = 1f
                // Centred under the model bounds with x negated and height 0.
                blobShadowNode.localPosition = node.modelSpaceBoundsCenter
                blobShadowNode.localPosition.x *= -1f
                blobShadowNode.localPosition.y = 0f
                blobShadowRenderer.extents = blobShadowNode.localScale

                node.AddChildNode(blobShadowNode)
                baseNode.AddChildNode(node)

                // ProcessShadow needs the GL thread, so this only flags it for the next
                // onDrawFrame.
                renderShadow = true

                node.localPosition = position
                node.localRotation = rotation

                MXTProductRevealer.RESETREVEAL()

                var revealerHeight = 0f
                if (applyRevealerHeight)
                    // The reveal height is the y extent of the node's bounding box, or 0 when
                    // applyRevealerHeight is false.
                    revealerHeight = node.boundingBox!!.extents.y

                MXTProductRevealer.REVEALERHEIGHT = revealerHeight
            }
        } catch (e: Exception) {
            MXTLogging.WrappedErrorLogPrintln("AddNewNodes Exception ${e.message}")
        } finally {
            newnodequeueLock.unlock()
        }
    }

    /**
     * Casts a ray from the camera along its -Z axis (the viewing direction) and writes the hit
     * into outPosition. It returns the distance, or null if there is no pose or intrinsics yet or
     * if the ray misses the plane.
     */
    private fun IntersectCameraCenterWithPlane(newPlanePosition: Vec3, NewPlaneNormal: Vec3,
                                               outPosition: Vec3): Float? {

        if (camPose == null || camIntrinsics == null)
            return null

        val campos = Vec3(camPose!!.translation[0], camPose!!.translation[1], camPose!!.translation[2])
        val camzaxis = Vec3(camPose!!.zAxis[0], camPose!!.zAxis[1], camPose!!.zAxis[2])

        val hitdistance = intersectobj.intersectRayPlane(campos, -camzaxis, newPlanePosition, NewPlaneNormal) ?: return null

        val hitPoint = campos + (-camzaxis * hitdistance)

        outPosition.x = hitPoint.x
        outPosition.y = hitPoint.y
        outPosition.z = hitPoint.z

        return hitdistance
    }

    /**
     * Builds a ray through the touch point. fovX and fovY are half-angles: atan of the image size
     * over twice the focal length. The camera image is landscape, so in portrait the image x
     * half-angle sets the screen's half-height. For example, with a 640x480 image and fx 500, the
     * half-angles are about 32.6 and 25.6 degrees, giving a portrait near-plane half-height of
     * 0.064 and half-width of 0.048 at 0.1 m. Only focalLength[0] is used for both axes.
     */
    internal fun DidIntersectAnchor(screenX: Float, screenY: Float, plane: Plane, hitPoint: Vec3): Float? {

        if (camPose == null || camIntrinsics == null)
            return null

        val campos = Vec3(camPose!!.translation[0], camPose!!.translation[1], camPose!!.translation[2])

        // Half extents of the near plane, derived from the camera texture intrinsics.
        val focalLength = camIntrinsics!!.focalLength[0] * 2.0
        val imageDimensions = camIntrinsics!!.imageDimensions
        val fovX = Math.toDegrees(Math.atan(imageDimensions[0] / focalLength))
        val fovY = Math.toDegrees(Math.atan(imageDimensions[1] / focalLength))
        val nearDistance = 0.1F.toDouble()
        val halfHeight = (Math.tan(glm.radians(if (WindowWidth < WindowHeight) fovX else fovY)) * nearDistance).toFloat()
        val halfWidth = (Math.tan(glm.radians(if (WindowWidth < WindowHeight) fovY else fovX)) * nearDistance).toFloat()

        val camxaxis = Vec3(camPose!!.xAxis[0], camPose!!.xAxis[1], camPose!!.xAxis[2])
        val camyaxis = Vec3(camPose!!.yAxis[0], camPose!!.yAxis[1], camPose!!.yAxis[2])

        // Screen position mapped onto the near plane.
        val screenPoint = Vec3(campos.x, campos.y, campos.z) +
                camxaxis * ((screenX / WindowWidth * 2f - 1f) * halfWidth) +
                camyaxis * -(screenY / WindowHeight * 2f - 1f) * halfHeight

        // The point is pushed 0.1 along the viewing direction onto the near plane. The ray then
        // runs from the camera through it.
        val rayOrigin = screenPoint + -Vec3(camPose!!.zAxis[0], camPose!!.zAxis[1], camPose!!.zAxis[2]).normalize() * 0.1f

        val planePosition = Vec3(plane.centerPose.translation[0], plane.centerPose.translation[1], plane.centerPose.translation[2])

        // Only the plane's centre and an upward normal are passed, so the plane's polygon extent
        // is not considered and the plane is treated as horizontal.
        val hitdistance = intersectobj.intersectRayPlane(rayOrigin, (rayOrigin - campos).normalize(), planePosition, Vec3(0, 1, 0)) ?: return null

        val hitPosition = rayOrigin + (rayOrigin - campos).normalize() * hitdistance

        hitPoint.x = hitPosition.x
        hitPoint.y = hitPosition.y
        hitPoint.z = hitPosition.z

        return hitdistance
    }

    /**
     * Same touch ray as DidIntersectAnchor, but the caller chooses the plane's centre and normal.
     */
    internal fun DidIntersectGeneralPlane(screenX: Float, screenY: Float, planeCenter: Vec3, planeNormal: Vec3, hitPoint: Vec3): Float? {

        if (camPose == null || camIntrinsics == null)
            return null

        val campos = Vec3(camPose!!.translation[0], camPose!!.translation[1], camPose!!.translation[2])

        // Half extents of the near plane, derived from the camera texture intrinsics.
        val focalLength = camIntrinsics!!.focalLength[0] * 2.0
        val imageDimensions = camIntrinsics!!.imageDimensions
        val fovX = Math.toDegrees(Math.atan(imageDimensions[0] / focalLength))
        val fovY = Math.toDegrees(Math.atan(imageDimensions[1] / focalLength))
        val nearDistance = 0.1F.toDouble()
        val halfHeight = (Math.tan(glm.radians(if (WindowWidth < WindowHeight) fovX else fovY)) * nearDistance).toFloat()
        val halfWidth = (Math.tan(glm.radians(if (WindowWidth < WindowHeight) fovY else fovX)) * nearDistance).toFloat()

        val camxaxis = Vec3(camPose!!.xAxis[0], camPose!!.xAxis[1], camPose!!.xAxis[2])
        val camyaxis = Vec3(camPose!!.yAxis[0], camPose!!.yAxis[1], camPose!!.yAxis[2])

        // Screen position mapped onto the near plane.
        val screenPoint = Vec3(campos.x, campos.y, campos.z) +
                camxaxis * ((screenX / WindowWidth * 2f - 1f) * halfWidth) +
                camyaxis * -(screenY / WindowHeight * 2f - 1f) * halfHeight

        val rayOrigin = screenPoint + -Vec3(camPose!!.zAxis[0], camPose!!.zAxis[1], camPose!!.zAxis[2]).normalize() * 0.1f

        val hitdistance = intersectobj.intersectRayPlane(rayOrigin, (rayOrigin - campos).normalize(), planeCenter, planeNormal) ?: return null

        val hitPosition = rayOrigin + (rayOrigin - campos).normalize() * hitdistance

        hitPoint.x = hitPosition.x
        hitPoint.y = hitPosition.y
        hitPoint.z = hitPosition.z

        return hitdistance
    }

    /**
     * Tests the touch ray against the first child of baseNode. It needs that child and its
     * bounding box, and returns null otherwise.
     */
    internal fun DidIntersectProduct(screenX: Float, screenY: Float, hitPoint: Vec3, hitPointOnActivePlane: Vec3): Float? {

        if (baseNode.children.size <= 0 || baseNode.children[0].boundingBox == null)
            return null

        val campos = Vec3(camPose!!.translation[0], camPose!!.translation[1], camPose!!.translation[2])

        // Half extents of the near plane, derived from the camera texture intrinsics.
        val focalLength = camIntrinsics!!.focalLength[0] * 2.0
        val imageDimensions = camIntrinsics!!.imageDimensions
        val fovX = Math.toDegrees(Math.atan(imageDimensions[0] / focalLength))
        val fovY = Math.toDegrees(Math.atan(imageDimensions[1] / focalLength))
        val nearDistance = 0.1F.toDouble()
        val halfHeight = (Math.tan(glm.radians(if (WindowWidth < WindowHeight) fovX else fovY)) * nearDistance).toFloat()
        val halfWidth = (Math.tan(glm.radians(if (WindowWidth < WindowHeight) fovY else fovX)) * nearDistance).toFloat()

        val camxaxis = Vec3(camPose!!.xAxis[0], camPose!!.xAxis[1], camPose!!.xAxis[2])
        val camyaxis = Vec3(camPose!!.yAxis[0], camPose!!.yAxis[1], camPose!!.yAxis[2])

        // Screen position mapped onto the near plane.
        val screenPoint = Vec3(campos.x, campos.y, campos.z) +
                camxaxis * ((screenX / WindowWidth * 2f - 1f) * halfWidth) +
                camyaxis * -(screenY / WindowHeight * 2f - 1f) * halfHeight

        val rayOrigin = screenPoint + -Vec3(camPose!!.zAxis[0], camPose!!.zAxis[1], camPose!!.zAxis[2]).normalize() * 0.1f

        val hitdistance = baseNode.children[0].RayIntersect(rayOrigin, (rayOrigin - campos).normalize()) ?: return null

        val hitPosition = rayOrigin + (rayOrigin - campos).normalize() * hitdistance

        hitPoint.x = hitPosition.x
        hitPoint.y = hitPosition.y
        hitPoint.z = hitPosition.z

        // Project the hit onto the height of the active plane.
        hitPointOnActivePlane.x = hitPoint.x
        if (newnodeanchor != null)
            hitPointOnActivePlane.y = newnodeanchor!!.centerPose.translation[1]
        else if (newnodepose != null)
            hitPointOnActivePlane.y = newnodepose!!.translation[1]
        hitPointOnActivePlane.z = hitPoint.z

        return hitdistance
    }

    /**
     * Needs a camera pose, intrinsics and a non-empty queue, and the anchor plane takes priority
     * over the root pose. For example, a camera at height 1.5 over a plane at 0, looking 45
     * degrees down, hits 1.5 m away horizontally, within the 5 m limit, so the node is placed
     * there facing the camera. It returns false when no target is set.
     */
    internal fun PlaceQueuedNodeOnPlane(): Boolean {
        if (camPose != null && camIntrinsics != null && newnodequeue.size > 0) {
            if (newnodeanchor != null) {
                val planePosition = Vec3(newnodeanchor!!.centerPose.translation[0], newnodeanchor!!.centerPose.translation[1], newnodeanchor!!.centerPose.translation[2])
                val camPosition = Vec3(camPose!!.translation[0], camPose!!.translation[1], camPose!!.translation[2])
                val camzaxis = Vec3(camPose!!.zAxis[0], camPose!!.zAxis[1], camPose!!.zAxis[2])

                val anchorposition = Vec3()
                val hitdistance = IntersectCameraCenterWithPlane(planePosition, Vec3(0, 1, 0), anchorposition)

                if (hitdistance != null) {
                    val hitPoint = camPosition + (-camzaxis * hitdistance)
                    val triplanepos = Vec3(camPosition.x, planePosition.y, camPosition.z)
                    val screendistance = glm.distance(triplanepos, hitPoint)


                    if (screendistance <= 5F) {

                        // lookAt from the hit toward the camera at the hit's height, inverted,
                        // gives a level rotation whose facing turns toward the camera.
                        val newQuaternion = glm.quat_cast(
                                glm.lookAt(hitPoint, Vec3(camPosition.x, hitPoint.y, camPosition.z), Vec3(0, 1, 0)).inverse())

                        MXTProductRevealer.REVEALPLANEY = hitPoint.y

                        AddNewNodes(hitPoint, newQuaternion, true)

                        return true
                    }
                }

                // Fallback when the centre ray misses or lands over 5 m away: 1.75 m ahead of the
                // camera along the horizontal part of the view direction, at the plane's height,
                // with no rotation.
                val newPosX = -camzaxis.x
                val newPosZ = -camzaxis.z

                val newPos = Vec3(newPosX, 0, newPosZ).normalize()
                val newHitPoint = Vec3(camPosition.x, planePosition.y, camPosition.z) + (newPos * 1.750)

                MXTProductRevealer.REVEALPLANEY = newHitPoint.y

                AddNewNodes(newHitPoint, Quat(), true)

                return true
            }
        }

        // The root-pose path places nodes at the pose's translation with no rotation and no
        // distance check.
        if (camPose != null && camIntrinsics != null && newnodequeue.size > 0) {
            if (newnodepose != null) {
                val rootPosition = Vec3(newnodepose!!.translation[0], newnodepose!!.translation[1], newnodepose!!.translation[2])

                MXTProductRevealer.REVEALPLANEY = rootPosition.y

                AddNewNodes(rootPosition, Quat(), true)
                return true
            }
        }

        return false
    }

    /**
     * The same tree is drawn four times with pass values 0 through 3 and an identity parent
     * transform, with the camera position passed for each pass.
     */
    private fun RenderNodeHierarchy(view: FloatArray, proj: FloatArray) {

        if (camPose == null)
            return

        baseNode.DrawNode(Vec3(camPose!!.translation[0], camPose!!.translation[1], camPose!!.translation[2]), Vec3(), Quat(), Vec3(1), view, proj, 0F)

        baseNode.DrawNode(Vec3(camPose!!.translation[0], camPose!!.translation[1], camPose!!.translation[2]), Vec3(), Quat(), Vec3(1), view, proj, 1F)

        baseNode.DrawNode(Vec3(camPose!!.translation[0], camPose!!.translation[1], camPose!!.translation[2]), Vec3(), Quat(), Vec3(1), view, proj, 2F)

        baseNode.DrawNode(Vec3(camPose!!.translation[0], camPose!!.translation[1], camPose!!.translation[2]), Vec3(), Quat(), Vec3(1), view, proj, 3F)
    }

    /**
     * Drawn only for the first child, and only when the debug flag is on.
     */
    private fun RenderBoundingBoxes(view: FloatArray, proj: FloatArray) {

        if (DebugViewManager.showBoundingBox && baseNode.children.size > 0)
            baseNode.children[0].DrawBoundingBox(Vec3(), Quat(), Vec3(1), view, proj)
    }

    /**
     * The reticle lies on the anchor plane, the root pose height, or a fallback plane 1 m below
     * the camera (only y matters for an upward normal). It is skipped when nothing is hit.
     */
    private fun RenderReticle(view: FloatArray, proj: FloatArray) {

        val screencenter = Vec3()

        val hitdist: Float? =
                if (newnodeanchor != null) {
                    val anchpos = Vec3(newnodeanchor!!.centerPose.translation[0], newnodeanchor!!.centerPose.translation[1], newnodeanchor!!.centerPose.translation[2])
                    IntersectCameraCenterWithPlane(anchpos, Vec3(0, 1, 0), screencenter)
                } else if (newnodepose != null) {
                    val rootpos = Vec3(newnodepose!!.translation[0], newnodepose!!.translation[1], newnodepose!!.translation[2])
                    IntersectCameraCenterWithPlane(rootpos, Vec3(0, 1, 0), screencenter)
                } else if (camPose == null) {
                    null
                } else {
                    val trypos = Vec3(0f, camPose!!.translation[1] - 1f, 0f)
                    IntersectCameraCenterWithPlane(trypos, Vec3(0, 1, 0), screencenter)
                }

        if (hitdist == null || camPose == null)
            return

        // The camera point is taken at the reticle's height, so the reticle rotates only about the
        // vertical axis to face the camera.
        val campos = Vec3(camPose!!.translation[0], screencenter.y, camPose!!.translation[2])

        // calculate the newQuaternion reticle direction...
        val newQuaternion = glm.quat_cast(glm.lookAt(screencenter, campos, Vec3(0, 1, 0)).inverse())

        when (useReticle) {
            1 -> mxtdefaultreticle.Draw(screencenter, newQuaternion, view, proj)
            2 -> mxtcustomreticle.Draw(screencenter, newQuaternion, view, proj)
        }
    }

    private fun RenderDebugViews(frame: Frame, cam: Camera, view: FloatArray, proj: FloatArray) {
        if (DebugViewManager.showPointCloud) {
            // Visualize tracked points.
            val pointCloud = frame.acquirePointCloud()
            // use releases the point cloud even if update or draw throws.
            pointCloud.use {
                pointCloudRenderer.update(it)
                pointCloudRenderer.draw(view, proj)
            }
        }

        // Visualize planes.
        if (DebugViewManager.showGroundPlanes) {
            planeRenderer.drawPlanes(MXT_ARCoreSessionManager.GetAllPlaneTrackables(), cam.getDisplayOrientedPose(), proj)
        }

    }

    /**
     * Each plane is reported through OnPlaneEvent the first time it appears after the surface was
     * created.
     */
    private fun ProcessPlanes() {
        for (tempplanetrackable in MXT_ARCoreSessionManager.GetAllPlaneTrackables()) {

            if (!planeList.containsKey(tempplanetrackable)) {
                planeList[tempplanetrackable] = tempplanetrackable

                // Invoke a plane detected event with the new plane.
                OnPlaneEvent(tempplanetrackable)

            }
        }
    }

    /**
     * The shadow is rebuilt with the reveal height temporarily set to 0, and the saved height is
     * restored afterward.
     */
    override fun onDrawFrame(gl: GL10?) {

        if (renderShadow) {

            val savedRevealerHeight = MXTProductRevealer.REVEALERHEIGHT
            MXTProductRevealer.REVEALERHEIGHT = 0F

            blobShadowRenderer.ProcessShadow(baseNode)

            renderShadow = false

            MXTProductRevealer.REVEALERHEIGHT = savedRevealerHeight
        }

        GLES30.glViewport(0, 0, WindowWidth, WindowHeight)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)


        // Stop path: after the session stops and the nodes are cleaned up, the stored tracking
        // mode is reset so the next session's first frame raises a tracking event. The frame shows
        // only the clear colour.
        if (renderstate == null) {
            MXTLogging.WrappedLogPrintln("RENDER STATE NULL")
            renderMode = RENDERMODE_WHEN_DIRTY
            MXT_ARCoreSessionManager.StopSession()

            baseNode.Cleanup()

            MXT3DCloudFragment.mTempTrackingMode = null

            // Notify the owner that rendering has stopped.
            OnStopEvent()
            return
        }

        if (!renderstate!!) {
            renderMode = RENDERMODE_WHEN_DIRTY
            MXT_ARCoreSessionManager.PauseSession()
            return
        }

        // With no valid session, the frame shows only the cleared screen.
        if (!MXT_ARCoreSessionManager.isARSessionValid())
            return

        displayRotationHelper?.updateSessionIfNeeded(MXT_ARCoreSessionManager.sessionReference)

        try {
            //Sets the ArCore frame with the Gl texture
            MXT_ARCoreSessionManager.SetCameraTextureName(backgroundRenderer.textureId)

            val frame = MXT_ARCoreSessionManager.updateSession

            if (frame != null) {

                DebugViewManager.FPSCounter.logFrame()
                DebugViewManager.NodePositionTracker.logNodePosition()

                val cam = frame.camera

                if (renderVideo) {
                    // Update and render the background camera texture
                    backgroundRenderer.draw(frame)

                    // Get the view matrix
                    cam.getViewMatrix(viewmtx, 0)

                    //This retrieves the display oriented pose for correct video and model rendering...
                    camPose = cam.getDisplayOrientedPose()

                } else {

                    //No camera capture mode...
                    camPose = Pose(externallySetCamPosition, externallySetCamRotation)

                    // With no camera image, the view matrix is the inverse of the external pose,
                    // mapping world space into camera space.
                    camPose!!.inverse().toMatrix(viewmtx, 0)
                }

                // Fires when the stored mode is null or differs. The mode is kept in a static on
                // the fragment so it carries across frames.
                if (MXT3DCloudFragment.mTempTrackingMode == null || MXT3DCloudFragment.mTempTrackingMode != cam.trackingState) {
                    OnARTrackingStateChangeEvent(cam.trackingState)
                    DebugViewManager.TrackingStateLogger.logTrackingState(cam.trackingState)
                }

                MXT3DCloudFragment.mTempTrackingMode = cam.trackingState

                // In video mode, losing tracking ends the frame before any scene drawing, leaving
                // only the background. Without video, drawing continues from the external pose.
                if (cam.trackingState != TrackingState.TRACKING) {

                    if (renderVideo) {
                        return
                    }
                }

                // The near plane of 0.1 matches the near distance the hit tests use to build touch
                // rays.
                cam.getProjectionMatrix(projmtx, 0, 0.1f, 100.0f)

                camIntrinsics = cam.textureIntrinsics

                RenderDebugViews(frame, cam, viewmtx, projmtx)

                //Render everything OpenGL here...
                OnPreRenderEvent(gl, WindowWidth, WindowHeight, viewmtx, projmtx)

                // Visualize anchor center point...
                if (!DebugViewManager.hideReticle)
                    RenderReticle(viewmtx, projmtx)

                if (!DebugViewManager.hideProduct)
                    RenderNodeHierarchy(viewmtx, projmtx)

                RenderBoundingBoxes(viewmtx, projmtx)

                OnPostRenderEvent(gl, WindowWidth, WindowHeight, viewmtx, projmtx)

                // Planes come from the live camera session, so they are reported only in video
                // mode.
                if (renderVideo) {
                    ProcessPlanes()
                }
            }


        } catch (t: Throwable) {
            // Avoid crashing the application due to unhandled exceptions.
            Log.e(TAG, "Throwable on the OpenGL thread", t)
        }
    }


}
