/*
 * Shows and hides one app-wide loading spinner, and error alerts, in response to UI broadcasts
 * that arrive while the shared receiver is registered. show and hide only register and unregister
 * that receiver with the given Context. The spinner itself appears or goes away when a
 * loading-changed broadcast arrives, and it is drawn on whatever activity is current at that
 * moment.
 */
package com.vallero.homeserviceswebkittemplate.managers

import android.content.Context
import utils.TintedAlertDialogBuilder
import com.vallero.homeserviceswebkittemplate.base.WebkitApplication
import com.vallero.homeserviceswebkittemplate.shared.receivers.UIReceiver
import com.vallero.homeserviceswebkittemplate.shared.receivers.register
import com.vallero.homeserviceswebkittemplate.shared.receivers.unregister
import com.mxt.mxt_ecomm_shared_android.views.LoadingView
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import java.lang.ref.WeakReference

public object LoadingManager {

    /**
     * Held weakly so the spinner is not kept alive by this object, and a cleared reference counts
     * as no spinner.
     */
    private var loadingViewRef: WeakReference<LoadingView>? = null

    fun show(context: Context) {
        receiver.register(context)
    }

    fun hide(context: Context) {
        receiver.unregister(context)
    }

    private val receiver = object : UIReceiver() {
        override fun onLoadingChanged(tag: String?, show: Boolean) {
            if (show) {
                // Creation is skipped while a spinner is still alive, so repeated show broadcasts
                // do not stack views. If there is no current activity, nothing appears.
                if (loadingViewRef?.get() == null) {
                    WebkitApplication.instance.currentActivity?.let { activity ->
                        val loadingView = LoadingView.show(activity).apply {
                            this.setProgressColor(AppConfig.get().primaryColor)
                        }
                        loadingViewRef = WeakReference(loadingView)
                    }
                }
            } else {
                // Dismisses whatever spinner is still alive and then forgets it, so the next show
                // broadcast creates a fresh one.
                loadingViewRef?.get()?.dismiss()
                loadingViewRef = null
            }
        }

        override fun showMessage(message: String) {
            // Show alert error
            WebkitApplication.instance.currentActivity?.let { activity ->
                TintedAlertDialogBuilder(activity)
                    .setMessage(message)
                    .setNeutralButton("Close", null)
                    .show()
            }
        }
    }
}
