/*
 * Builds a debug overlay from an inflated layout and exposes its toggles through a companion
 * object that acts on the most recently constructed manager. Constructing a manager stores it as
 * the shared instance, inflates the views, wires the menu button and then hides the panel. The
 * nested FPSCounter, TrackingStateLogger and NodePositionTracker objects receive log calls and
 * post text changes through the manager's Handler. Their setVisible methods only switch their own
 * line's visibility. Until a manager exists, calls that need one do nothing.
 */
package com.branotor.cloud.debug

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.ar.core.TrackingState
import com.branotor.cloud.R
import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.branotor.cloud.rendering.MXT_GLSurfaceView
import glm_.vec3.Vec3

/**
 * Application-level class for debug information output.
 */
class DebugViewManager(val context: Context, val mxtFragment: MXT3DCloudFragment, val mxtGlsurfaceview: MXT_GLSurfaceView) {
    /**
     * Setters that touch views reach them through instance, so before any manager is built they
     * change only the stored flag.
     */
    companion object {
        private var instance: DebugViewManager? = null

        var visibility = false
            set(visibility) {
                // Turning off hides the panel, resets every option to false and re-applies the
                // line visibility, while turning on only shows the panel and keeps the options as
                // they were.
                when {
                    visibility -> instance?.debugViewLayout?.visibility = View.VISIBLE
                    !visibility -> {
                        instance?.debugViewLayout?.visibility = View.GONE
                        instance?.setAllOptions(false)
                        instance?.showOrHideTextViews()
                    }
                }
                field = visibility
            }

        var showFPS = false
            set(showFPS) {
                FPSCounter.setVisible(showFPS)
                field = showFPS
            }

        var showTrackingState = false
            set(showTrackingState) {
                TrackingStateLogger.setVisible(showTrackingState)
                field = showTrackingState
            }

        var showNodePosition = false
            set(showNodePosition) {
                NodePositionTracker.setVisible(showNodePosition)
                field = showNodePosition
            }

        // Null when no manager exists; otherwise the inverse of the surface view's video rendering flag
        var noVideo: Boolean?
            get() {
                // For example, with renderVideo true this returns false.
                return if (instance != null) !instance!!.mxtGlsurfaceview.renderVideo else null
            }
            set(value) {
                // A null value is ignored and leaves the video flag unchanged.
                if (value != null) {
                    instance?.mxtGlsurfaceview?.renderVideo = !value
                }
            }

        /**
         * These flags are only stored here; nothing in this class reads them.
         */
        var showGroundPlanes = false
        var showPointCloud = false
        var showBoundingBox = false
        var hideReticle = false
        var hideProduct = false

        fun getLayout(): LinearLayout? {
            return instance?.layoutToAdd
        }
    }

    val layoutToAdd: LinearLayout
    /**
     * A Handler built with no arguments uses the looper of the constructing thread, so posted text
     * updates run on that thread.
     */
    var debugHandler: Handler = Handler()
    lateinit var debugViewLayout: LinearLayout
    lateinit var fpsCounterLayout: LinearLayout
    lateinit var nodePositionLayout: LinearLayout
    lateinit var trackingModeLayout: LinearLayout

    init {
        // Assigned first so that the companion setters called later in init reach this manager.
        instance = this
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflated without a parent; getLayout returns it so a caller can attach it.
        layoutToAdd = inflater.inflate(R.layout.debug_views, null, false) as LinearLayout
        layoutToAdd.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val menuButton: Button = layoutToAdd.findViewById(R.id.menu_button)
        // Each click constructs a new DebugMenu.
        menuButton.setOnClickListener{view: View -> DebugMenu(menuButton, context, mxtFragment)}

        debugViewLayout = layoutToAdd.findViewById(R.id.debug_views_layout)

        fpsCounterLayout = debugViewLayout.findViewById(R.id.fps_counter_text)
        nodePositionLayout = debugViewLayout.findViewById(R.id.node_position_text)
        trackingModeLayout = debugViewLayout.findViewById(R.id.tracking_mode_text)

        // Applies the current companion flags, which persist across managers and may already be
        // true.
        showOrHideTextViews()

        // Runs the setter's off branch: this hides the panel, clears all options and, through
        // noVideo = false, turns video rendering on.
        visibility = false
    }

    object TrackingStateLogger {
        private var trackingState: TrackingState? = null

        fun logTrackingState(cameraState: TrackingState){
            // The cached state changes even when no manager exists, so a later manager shows
            // nothing until the state changes again.
            if (trackingState != cameraState) {
                trackingState = cameraState
                with (instance ?: return) {
                    val trackingString = cameraState.toString()

                    // The text is captured now, but the view is looked up through instance when
                    // the post runs.
                    debugHandler.post{
                        val textView: TextView? = instance!!.trackingModeLayout.findViewById(R.id.tracking_mode_value)
                        if (textView != null) {
                            textView.text = trackingString
                        }
                    }
                }
            }
        }

        fun setVisible(visible: Boolean) {
            with (instance ?: return) {
                setVisibility(visible, trackingModeLayout)
            }
        }
    }

    object NodePositionTracker {

        private var pos: Vec3? = null

        fun logNodePosition(){
            val newPos = instance?.mxtFragment?.placedProductPosition

            if (pos != newPos) {
                // A null position is shown as the text "null".
                val posStr = newPos.toString()

                with (instance ?: return) {
                    debugHandler.post{
                        val textView: TextView? = instance!!.nodePositionLayout.findViewById(R.id.node_position_value)
                        if (textView != null) {
                            textView.text = posStr
                        }
                    }
                }
            }
        }

        fun setVisible(visible: Boolean) {
            with (instance ?: return) {
                setVisibility(visible, nodePositionLayout)
            }
        }
    }

    /**
     * Shows frames per second on overlay
     */
    object FPSCounter {
        private var startTime = System.nanoTime()
        private var frames = 0
        private var lastFPS = 0

        /**
         * Counts calls, and once at least one second has passed since the window started,
         * publishes the count. For example, 58 calls over 1.02 s show 58, and the next call starts
         * a new window.
         */
        fun logFrame() {
            frames++
            if (System.nanoTime() - startTime >= 1000000000) {
                // Text is posted only when the count differs from the last one shown, but the
                // window is reset in either case.
                if (lastFPS != frames) {
                    lastFPS = frames
                    val fpsStr = lastFPS.toString()

                    with (instance ?: return) {
                        debugHandler.post{
                            val textView: TextView? = instance!!.fpsCounterLayout.findViewById(R.id.fps_counter_value)
                            if (textView != null) {
                                textView.text = fpsStr
                            }
                        }
                    }
                }

                frames = 0
                startTime = System.nanoTime()
            }
        }

        fun setVisible(visible: Boolean) {
            with (instance ?: return) {
                setVisibility(visible, fpsCounterLayout)
            }
        }
    }

    private fun setAllOptions(toggle: Boolean) {
        // Goes through the companion setters, so the FPS, tracking and node lines are also hidden
        // and video rendering is re-enabled.
        showFPS = toggle
        showTrackingState = toggle
        showNodePosition = toggle
        noVideo = toggle
        showGroundPlanes = toggle
        showPointCloud = toggle
        showBoundingBox = toggle
        hideReticle = toggle
        hideProduct = toggle
    }

    private fun setVisibility(visible: Boolean, layout: LinearLayout){
        layout.visibility = if (visible) {View.VISIBLE} else {View.GONE}
    }

    private fun showOrHideTextViews() {
        // Reads the companion flags, so this keeps the views in step with state that may predate
        // this manager.
        fpsCounterLayout.visibility = if (showFPS) {View.VISIBLE} else {View.GONE}
        trackingModeLayout.visibility = if (showTrackingState) {View.VISIBLE} else {View.GONE}
        nodePositionLayout.visibility = if (showNodePosition) {View.VISIBLE} else {View.GONE}
    }
}
