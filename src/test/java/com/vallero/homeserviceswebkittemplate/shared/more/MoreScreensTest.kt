/*
 * Exercises the More screens under Robolectric. host places a fragment into a bare
 * AppCompatActivity, list finds the NavigationFragment's ListView inside MoreActivity, and
 * findEdit searches a view tree for an EditText. Tests cover the notification switch and its
 * confirm dialog, the About screen's ids, clipboard copy and logo taps, phone entries opening the
 * tutorial and policy page, the tablet two-pane layout, the web view screen and the debug screen.
 * Several tests rebuild an activity with recreate() to check that restored fragments are not added
 * a second time. AppConfig, AppServices and ARManager state is shared between steps.
 */
package com.vallero.homeserviceswebkittemplate.shared.more

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.afw.retail.R
import android.widget.ListView
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.config.AppServices
import com.vallero.homeserviceswebkittemplate.debug.DebugActivity
import com.vallero.homeserviceswebkittemplate.managers.ARManager
import com.vallero.homeserviceswebkittemplate.shared.debug.DebugARProductsActivity
import com.vallero.homeserviceswebkittemplate.managers.loadReleaseConfig
import com.vallero.homeserviceswebkittemplate.shared.enums.MoreNavigationItem
import com.vallero.homeserviceswebkittemplate.shared.tutorial.TutorialActivity
import com.vallero.homeserviceswebkittemplate.shared.views.MagneticHeader
import com.vallero.homeserviceswebkittemplate.views.ViewIds
import navigation.NavigationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import testing.PageScripts
import testing.TestServer

@RunWith(RobolectricTestRunner::class)
class MoreScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun host(fragment: Fragment): AppCompatActivity =
        Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().also {
            // commitNow, so the fragment's views exist when the caller looks them up straight
            // after.
            it.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        }

    @Test
    fun notificationSwitchKeepsTheSettingAndAsksBeforeTurningOff() {
        // Config and services come first, and the setting is switched off so the switch starts
        // unchecked.
        AppConfig.loadReleaseConfig(app)
        AppServices.attach(app)
        AppServices.setNotificationsEnabled(false)
        val switch = host(NotificationPreferencesFragment()).findViewById<Switch>(ViewIds.pushNotificationSwitch)
        assertFalse(switch.isChecked)

        // Turning the switch on takes effect at once, with no dialog.
        switch.performClick()
        assertTrue(AppServices.areNotificationsEnabled())

        // Turning off waits for the answer: Cancel leaves it on, Disable turns it off.
        for ((button, on) in listOf(DialogInterface.BUTTON_NEGATIVE to true, DialogInterface.BUTTON_POSITIVE to false)) {
            // A raw ACTION_UP is sent each round; the switch stays checked until the dialog is
            // answered. Cancel runs first while the switch is on, then Disable.
            switch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            assertTrue(switch.isChecked)
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(on, switch.isChecked)
            assertEquals(on, AppServices.areNotificationsEnabled())
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The NavigationFragment's root view is the ListView itself.
     */
    private fun list(more: MoreActivity) =
        more.supportFragmentManager.fragments.first { it is NavigationFragment }.requireView() as ListView

    /**
     * Depth-first in child order; returns the first EditText found, or null if there is none.
     */
    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun aboutShowsTheAppAndItsIdsAndTenLogoTapsAskForTheDebugKey() {
        // Registered before About opens, so the push token field shows "tok-1".
        AppServices.registerToken("tok-1")
        val more = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        // Position 0 is About; on a phone it starts the detail screen for a result with request
        // code 42.
        list(more).performItemClick(null, 0, 0)
        idle()
        val next = shadowOf(more).nextStartedActivityForResult
        assertEquals(42, next.requestCode)
        // turned: the restored About stays the only one
        val about = Robolectric.buildActivity(MoreDetailActivity::class.java, next.intent).setup().recreate().get()
        assertEquals(1, about.supportFragmentManager.fragments.size)
        assertEquals("About the App", about.findViewById<MagneticHeader>(ViewIds.detailHeader).title.text.toString())
        // Header, subtext, version, token and device id are compared in that order.
        assertEquals(listOf(AppConfig.get().aboutHeader, AppConfig.get().aboutSubtext, "Version 1.0", "tok-1", AppServices.getDeviceId()),
            listOf(R.id.aboutAppHeader, R.id.aboutAppSubtext, R.id.versionNumber, R.id.pushToken, R.id.deviceId)
                .map { about.findViewById<TextView>(it).text.toString() })
        // A long press on the device id row copies the id to the clipboard.
        about.findViewById<View>(R.id.deviceIdContainer).performLongClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(AppServices.getDeviceId(), clipboard.primaryClip!!.getItemAt(0).text)

        val logo = about.findViewById<View>(R.id.magneticLogo)
        // Nine taps show no dialog; the tenth opens the key prompt.
        repeat(9) { logo.performClick() }
        assertNull(ShadowDialog.getLatestDialog())
        logo.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The key field is found by type, and a wrong key is entered.
        findEdit(dialog.window!!.decorView)!!.setText("wrong")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Drains every started intent up to the first null and checks none opens DebugActivity.
        assertFalse(generateSequence { shadowOf(about).nextStartedActivity }.any { it.component!!.className == DebugActivity::class.java.name })
    }

    @Test
    fun phoneEntriesOpenTheTutorialAndThePolicyPageAndTheHeaderCloses() {
        val more = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        val titles = list(more).adapter.let { adapter -> (0 until adapter.count).map { adapter.getItem(it) } }
        // Adapter items follow the declaration order of MoreNavigationItem.
        assertEquals(MoreNavigationItem.values().map { it.title }, titles)
        // Position 3 opens the tutorial, and position 2 opens the privacy policy page.
        list(more).performItemClick(null, 3, 0)
        idle()
        assertEquals(TutorialActivity::class.java.name, shadowOf(more).nextStartedActivity.component!!.className)
        list(more).performItemClick(null, 2, 0)
        idle()
        val page = Robolectric.buildActivity(MoreDetailActivity::class.java, shadowOf(more).nextStartedActivity).setup().get()
        // The idle after the lookup lets the page load run before lastLoadedUrl is read.
        val url = shadowOf(page.findViewById<WebView>(ViewIds.webView).also { idle() }).lastLoadedUrl
        assertEquals(AppConfig.get().siteUrl + "privacy-policy", url)
        assertTrue(PageScripts.page("privacy-policy").contains("Privacy policy"))
        // The header's first child is the close control; tapping it finishes More.
        more.findViewById<MagneticHeader>(ViewIds.moreHeader).getChildAt(0).performClick()
        assertTrue(more.isFinishing)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletShowsTheEntriesInThePaneStartingWithAbout() {
        // turned: the restored list and About are not added again
        val more = Robolectric.buildActivity(MoreActivity::class.java).setup().recreate().get()
        // Two fragments: the list and the About detail.
        assertEquals(2, more.supportFragmentManager.fragments.size)
        assertTrue(more.supportFragmentManager.findFragmentById(R.id.detailFragmentContainer) is AboutAppFragment)
        // Position 1 replaces the pane's content with the notification preferences.
        list(more).performItemClick(null, 1, 0)
        idle()
        assertTrue(more.supportFragmentManager.findFragmentById(R.id.detailFragmentContainer) is NotificationPreferencesFragment)
    }

    @Test
    fun webViewScreenShowsTheUrlUnderItsTitle() {
        val url = AppConfig.get().siteUrl + "product/W300"
        // The screen reads its page from the "url" extra and its header from "title".
        val intent = Intent(app, WebViewActivity::class.java).putExtra("url", url).putExtra("title", "Cushion")
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        idle()
        assertEquals("Cushion", screen.findViewById<MagneticHeader>(ViewIds.detailHeader).title.text.toString())
        assertEquals(url, shadowOf(screen.findViewById<WebView>(ViewIds.webView)).lastLoadedUrl)
    }

    @Test
    fun debugScreenTogglesTheCatalogAndOpensTheARProducts() {
        // The server is up before the debug screen and the catalog session start.
        TestServer.start()
        val debug = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        ARManager.startCatalogSession(debug)
        // The switch's expected state is read after the session starts, and one tap must flip it.
        val active = ARManager.isUsingActiveCatalog()
        val switch = debug.findViewById<Switch>(ViewIds.catalogSwitch)
        assertEquals(active, switch.isChecked)
        switch.performClick()
        assertEquals(!active, ARManager.isUsingActiveCatalog())
        debug.findViewById<View>(ViewIds.arProductsButton).performClick()
        assertEquals(DebugARProductsActivity::class.java.name, shadowOf(debug).nextStartedActivity.component!!.className)
    }
}
