package com.branotor.cloud.rendering

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.WindowManager
import com.google.ar.core.Session

/**
 * Keeps the session's display geometry (rotation and viewport size) in step with the screen: a
 * size or display change is pushed to the session before its next update.
 */
internal class ARCoreDisplayRotationHelper(context: Context) : DisplayManager.DisplayListener {
    private val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    @Suppress("DEPRECATION")
    private val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    private var changed = false
    private var width = 0
    private var height = 0

    fun onResume() = displayManager.registerDisplayListener(this, null)

    fun onPause() = displayManager.unregisterDisplayListener(this)

    fun onSurfaceChanged(width: Int, height: Int) {
        this.width = width
        this.height = height
        changed = true
    }

    fun updateSessionIfNeeded(session: Session) {
        if (changed) {
            session.setDisplayGeometry(display.rotation, width, height)
            changed = false
        }
    }

    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}

    override fun onDisplayChanged(displayId: Int) {
        changed = true
    }
}
