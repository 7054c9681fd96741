/*
 * Checks ARCore support and requests its installation through ArCoreApk, keeping results in
 * companion-level state shared by all callers. CheckARCoreAvailable keeps polling until the
 * availability answer is no longer transient, then stores the outcome in mARCoreVerified and
 * reports to the completion handler. isARCoreInstalled asks ArCoreApk to install and reports
 * whether ARCore is already installed.
 */
package com.branotor.cloud.arcore

import android.app.Activity
import android.content.Context
import android.os.Handler

import com.google.ar.core.ArCoreApk
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import com.branotor.cloud.cdn.MXTAPIKey
import com.branotor.cloud.extensions.MXT_ARCOREVALIDATE
import com.branotor.cloud.interfaces.MXTCompletionHandler

class ARCoreManager {
  companion object {
    /**
     * Stays UNKNOWN until CheckARCoreAvailable reaches a non-transient answer.
     */
    var mARCoreVerified: MXT_ARCOREVALIDATE = MXT_ARCOREVALIDATE.UNKNOWN
    var mARCoreCheckResume: Boolean = false
    var mARCoreFirstInstallCheck: Boolean = true

    fun CheckARCoreAvailable(
        context: Context,
        mxtapikey: MXTAPIKey,
        completionHandler: MXTCompletionHandler<Int?, java.lang.Exception?, Int?>
    ) {
      val availability: ArCoreApk.Availability = ArCoreApk.getInstance().checkAvailability(context)
      // Handler() with no argument binds to the calling thread's Looper, so this must run on a
      // thread that has one.
      if (availability.isTransient) {
        // Re-query at 5Hz while compatibility is checked in the background.
        Handler().postDelayed(
            { CheckARCoreAvailable(context, mxtapikey, completionHandler) }, 200
        )
      } else {
        if (availability.isUnsupported) {
          mARCoreVerified = MXT_ARCOREVALIDATE.ERRORVALIDATING
          completionHandler.OnFailure(Exception("AR Core is not supported"))
        } else {
          mARCoreVerified = MXT_ARCOREVALIDATE.VALIDATED
          completionHandler.OnSuccess(100)
        }
      }
    }

    fun isARCoreInstalled(context: Activity, userRequested: Boolean): Boolean {
      try {

        // A result of INSTALL_REQUESTED, meaning installation was started, also yields false, so
        // callers must check again later. A declined install is swallowed and likewise gives
        // false.
        if (ArCoreApk.getInstance().requestInstall(context, userRequested) == ArCoreApk.InstallStatus.INSTALLED) {
          return true
        }
      } catch (e: UnavailableUserDeclinedInstallationException) {}

      return false
    }
  }
}
