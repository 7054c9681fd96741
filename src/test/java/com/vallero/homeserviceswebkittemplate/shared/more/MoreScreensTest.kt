package com.vallero.homeserviceswebkittemplate.shared.more

import activity.FragmentActivityHost
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button
import android.widget.ListView
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.config.AppServices
import com.vallero.homeserviceswebkittemplate.managers.loadReleaseConfig
import com.vallero.homeserviceswebkittemplate.shared.enums.MoreNavigationItem
import com.vallero.homeserviceswebkittemplate.shared.receivers.MoreNavigationReceiver
import com.vallero.homeserviceswebkittemplate.shared.receivers.register
import com.vallero.homeserviceswebkittemplate.shared.receivers.unregister
import com.vallero.homeserviceswebkittemplate.shared.views.MagneticHeader
import com.vallero.homeserviceswebkittemplate.views.ViewIds
import navigation.NavigationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MoreScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun host(fragment: Fragment): FragmentActivityHost =
        Robolectric.buildActivity(FragmentActivityHost::class.java).setup().get().also {
            it.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        }

    @Test
    fun navigationListsTheEntriesAndSendsTheChosenOne() {
        val list = NavigationFragment().also { host(it) }.requireView() as ListView
        val titles = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        assertEquals(MoreNavigationItem.values().map { it.title }, titles)

        val chosen = mutableListOf<MoreNavigationItem>()
        val receiver = object : MoreNavigationReceiver() {
            override fun onItemSelected(item: MoreNavigationItem) { chosen += item }
        }
        receiver.register(app)
        list.performItemClick(null, titles.indexOf("View Tutorial"), 0)
        receiver.unregister(app)
        assertEquals(listOf(MoreNavigationItem.ViewTutorial), chosen)
    }

    @Test
    fun notificationSwitchKeepsTheSettingAndAsksBeforeTurningOff() {
        AppConfig.loadReleaseConfig(app)
        AppServices.attach(app)
        AppServices.setNotificationsEnabled(false)
        val switch = host(NotificationPreferencesFragment()).findViewById<Switch>(ViewIds.pushNotificationSwitch)
        assertFalse(switch.isChecked)

        switch.performClick()
        assertTrue(AppServices.areNotificationsEnabled())

        // Turning off waits for the answer: Cancel leaves it on, Disable turns it off.
        for ((button, on) in listOf(DialogInterface.BUTTON_NEGATIVE to true, DialogInterface.BUTTON_POSITIVE to false)) {
            switch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            assertTrue(switch.isChecked)
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(on, switch.isChecked)
            assertEquals(on, AppServices.areNotificationsEnabled())
        }
    }

    @Test
    fun headerGoesBackUnlessItsListenerSaysNo() {
        val activity = Robolectric.buildActivity(FragmentActivityHost::class.java).setup().get()
        val header = MagneticHeader(activity).also { activity.setContentView(it) }
        val back = header.getChildAt(0) as Button
        var allow = false
        header.setBackClickListener { allow }
        back.performClick()
        assertFalse(activity.isFinishing)
        allow = true
        back.performClick()
        assertTrue(activity.isFinishing)
    }
}
