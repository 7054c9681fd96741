/*
 * Shows a push-notification switch whose starting state comes from AppServices, and saves every
 * checked change back there. Switching on is direct, but releasing a touch on a checked switch is
 * consumed and replaced by a confirmation dialog. Only its Disable button unchecks the switch,
 * which in turn fires the checked-change listener and saves false.
 */
package com.vallero.homeserviceswebkittemplate.shared.more

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.config.AppServices
import com.vallero.homeserviceswebkittemplate.views.ViewIds
import utils.TintedAlertDialogBuilder

class NotificationPreferencesFragment : Fragment() {

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_notification_preferences, container, false)
        val pushNotificationSwitch = view.findViewById<Switch>(ViewIds.pushNotificationSwitch)
        pushNotificationSwitch.isChecked = AppServices.areNotificationsEnabled()

        pushNotificationSwitch.setOnTouchListener { _, event ->
            handleSwitchTouch(view, event)
        }

        pushNotificationSwitch.setOnCheckedChangeListener { button, isOn ->
            saveNotificationSetting(button, isOn)
        }

        return view
    }

    private fun handleSwitchTouch(view: View, event: MotionEvent): Boolean {
        // The switch toggles itself on release, so consuming ACTION_UP here stops it from turning
        // off before the user confirms.
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            if (view.findViewById<Switch>(ViewIds.pushNotificationSwitch).isChecked) {
                TintedAlertDialogBuilder(view.context)
                    .setTitle("Disable Notifications")
                    .setMessage("Are you sure you want to disable push notifications?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Disable") { _, _ ->
                        uncheckNotificationSwitch(view)
                    }
                    .show()
                return true
            }
        }
        // Unchecked switches and other touch phases fall through, so a normal tap can still turn
        // notifications on.
        return false
    }

    private fun uncheckNotificationSwitch(view: View) {
        // Setting isChecked from code still fires the OnCheckedChangeListener, which is what saves
        // the disabled state.
        view.findViewById<Switch>(ViewIds.pushNotificationSwitch).isChecked = false
    }

    private fun saveNotificationSetting(switch: CompoundButton, isOn: Boolean) {
        AppServices.setNotificationsEnabled(isOn)
    }
}
