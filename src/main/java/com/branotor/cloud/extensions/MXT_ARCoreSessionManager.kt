/*
 * Holds one shared ARCore Session for the whole process and wraps its lifecycle:
 * StartARCoreSession creates or resumes it and sets horizontal plane finding, the pause and resume
 * methods forward to it, and StopSession pauses, closes and clears it. Other members read the same
 * field and return empty, false or null results when it is null, except sessionReference.
 */
package com.branotor.cloud.extensions

import android.app.Activity
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.branotor.cloud.logging.MXTLogging

object MXT_ARCoreSessionManager {
    @JvmField
    var arSession: Session? = null


    // region Public methods

    fun GetAllPlaneTrackables(): List<Plane> {
        var allTrackables: MutableList<Plane> = ArrayList<Plane>()
        arSession?.let {
            allTrackables = it.getAllTrackables(Plane::class.java) as MutableList<Plane>
        }

        return allTrackables

    }

    fun PauseSession() {
        arSession?.pause()
    }

    fun ResumeSession() {
        arSession?.resume()
    }

    fun SetCameraTextureName(textureName: Int): Boolean {
        var set = false
        arSession?.let {
            it.setCameraTextureName(textureName)
            // False means there was no session, and the texture name is then dropped rather than
            // kept for later.
            set = true
        }
        return set
    }

    /**
     * Creates the session only once and reuses it later. If the first resume throws
     * CameraNotAvailableException, the session is closed and dropped and the method returns false.
     */
    fun StartARCoreSession(context: Activity): Boolean {
        if (arSession == null) {
            arSession = Session(context)
            try {
                arSession!!.resume()
            } catch (legalCameraNotFound: CameraNotAvailableException) {
                arSession?.close()
                arSession = null
            }
        } else {
            ResumeSession()
        }

        // Runs on both the new and the reused path, so each successful start reapplies horizontal
        // plane finding.
        arSession?.let {
            val config = Config(it)
            config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
            it.configure(config)
        }
        return arSession != null

    }

    fun StopSession() {
        if (arSession != null) {
            try {
                MXTLogging.WrappedLogPrintln("AR SESSION STOP")
                arSession?.pause()
                arSession?.close()
                arSession = null
            } catch (e: Exception) {
                MXTLogging.WrappedLogPrintln("MXT_ARCoreSessionManager - StopSession - Exception - " + e)
            } catch (e: Throwable) {
                MXTLogging.WrappedLogPrintln("MXT_ARCoreSessionManager - StopSession - Throwable - " + e)
            }
        }
    }

    /**
     * Throws NullPointerException when there is no session, so check isARSessionValid first.
     */
    val sessionReference: Session get() {
        return arSession!!
    }
    /**
     * Each read calls update, so nothing is cached between reads.
     */
    val updateSession: Frame? get() {
        return arSession?.update()
    }

    fun isARSessionValid(): Boolean {
        return arSession != null
    }
}
