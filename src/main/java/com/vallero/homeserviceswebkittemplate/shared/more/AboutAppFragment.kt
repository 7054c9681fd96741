/*
 * Shows an about screen. It fills the header and subtext from AppConfig, the version name from the
 * package manager, and the push token and device ID from AppServices, showing "N/A" when a value
 * is null. Each value's row is shown or hidden by a FeaturesManager flag, and a long press on a
 * row copies its raw value to the clipboard. Taps on the logo are counted in clickCount, and
 * reaching ten taps opens the DebugActivity key dialog.
 */
package com.vallero.homeserviceswebkittemplate.shared.more

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.debug.DebugActivity
import com.vallero.homeserviceswebkittemplate.managers.FeaturesManager
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.config.AppServices

class AboutAppFragment : Fragment() {

    /**
     * Logo tap count for this fragment instance. It is only incremented and capped at 10, so once
     * it reaches 10 every later tap opens the dialog again.
     */
    private var clickCount = 0

    /**
     * With no context, or a service that is not a ClipboardManager, the safe cast and ?. skip the
     * copy silently, but the toast line still runs.
     */
    private fun copyToClipboard(label: String, text: String) {
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(context, "Copied to clipboard!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Copies an empty string when the token is null, not the "N/A" shown on screen. Returning
     * false leaves the long click unconsumed.
     */
    private fun onPushTokenLongClick(view: View): Boolean {
        val token: String = AppServices.getPushToken() ?: ""
        copyToClipboard("Push Token", token)
        return false
    }

    /**
     * Same as the token handler: a null ID copies "" and the long click is left unconsumed.
     */
    private fun onDeviceIdLongClick(view: View): Boolean {
        val deviceId: String = AppServices.getDeviceId() ?: ""
        copyToClipboard("Device ID", deviceId)
        return false
    }

    /**
     * Taps 1 to 9 only count. Tap 10 sets the count to 10 and opens the dialog. Tap 11 raises it
     * to 11, is clamped back to 10, and opens the dialog again.
     */
    private fun onLogoClick(view: View) {
        clickCount++
        if (clickCount > 10) {
            clickCount = 10
        }

        if (clickCount == 10) {
            activity?.let { DebugActivity.showKeyDialog(it) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val thisView = inflater.inflate(
            R.layout.fragment_about_app,
            container, false
        )

        thisView.findViewById<AppCompatTextView>(R.id.aboutAppHeader)?.let { textView ->
            textView.text = AppConfig.get().aboutHeader
        }

        thisView.findViewById<AppCompatTextView>(R.id.aboutAppSubtext)?.let { textView ->
            textView.text = AppConfig.get().aboutSubtext
        }

        // getPackageInfo throws when the package name is not found. Any exception here is only
        // logged, and the version view keeps its layout text.
        try {
            context?.let { nonNullContext ->
                val packageManager = nonNullContext.packageManager

                if (null != packageManager) {
                    val packageInfo =
                        packageManager.getPackageInfo(nonNullContext.packageName ?: "", 0)

                    if (null != packageInfo) {
                        val versionName = packageInfo.versionName

                        if (null != versionName) {
                            thisView.findViewById<AppCompatTextView>(R.id.versionNumber)?.let { textView ->
                                textView.text = String.format(getString(R.string.version_format, versionName))
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("Magnetic", "Unable to get version number")
        }

        thisView.findViewById<AppCompatTextView>(R.id.pushToken)?.let { textView ->
            textView.text = AppServices.getPushToken() ?: "N/A";
        }

        thisView.findViewById<AppCompatTextView>(R.id.deviceId)?.let { textView ->
            textView.text = AppServices.getDeviceId() ?: "N/A";
        }


        // The long-press listener is attached even when the row is GONE; a hidden row simply
        // receives no presses.
        thisView.findViewById<View>(R.id.pushTokenContainer)?.let { container ->
            container.visibility = if (FeaturesManager.isMessagingEnabled) View.VISIBLE
                                   else View.GONE
            container.setOnLongClickListener { l -> onPushTokenLongClick(l) }
        }

        thisView.findViewById<View>(R.id.deviceIdContainer)?.let { container ->
            container.visibility = if (FeaturesManager.usesFeatures) View.VISIBLE
                                   else View.GONE
            container.setOnLongClickListener { l -> onDeviceIdLongClick(l) }
        }

        // Only the logo's taps feed onLogoClick's counter.
        thisView.findViewById<View>(R.id.magneticLogo)?.setOnClickListener { l -> onLogoClick(l) }

        return thisView
    }

}
