/*
 * Runs the tutorial screen, started from a plain host the way the app's screens start it, with the
 * release config loaded before each test. The first test pages through with the CTA card. It
 * checks that launching marks the tutorial as viewed, that each tap moves the pager on and is
 * logged, and that the label turns to Get started on the last page, where one more tap finishes
 * the screen. The second test turns the screen to landscape through the controller and checks that
 * skip still ends it.
 */
package com.vallero.homeserviceswebkittemplate.shared.tutorial

import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.afw.retail.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.managers.loadReleaseConfig
import com.vallero.homeserviceswebkittemplate.views.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TutorialActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun loadConfig() = AppConfig.loadReleaseConfig(app)

    /** Starts the tutorial as the app's screens do (on the first start and from More). */
    private fun launch(): ActivityController<TutorialActivity> {
        val host = Robolectric.buildActivity(PermissionBaseActivity::class.java).setup().get()
        TutorialActivity.launch(host)
        // Takes the intent that TutorialActivity.launch sent, so the tutorial starts with the same
        // extras as in the app.
        val intent = shadowOf(host).nextStartedActivity
        // Returns the controller rather than the activity, so a test can drive configuration
        // changes.
        return Robolectric.buildActivity(TutorialActivity::class.java, intent).setup()
    }

    @Test
    fun pagesThroughToGetStartedAndRecordsTheView() {
        assertFalse(TutorialActivity.hasViewedTutorial(app))
        val tutorial = launch().get()
        // Setup alone records the view; no page needs to be turned.
        assertTrue(TutorialActivity.hasViewedTutorial(app))
        val cta = tutorial.findViewById<TextView>(R.id.tutorialCTA)
        val pager = tutorial.findViewById<ViewPager2>(R.id.tutorialPager)
        assertEquals(app.getString(R.string.next), cta.text)

        val analytics = Mockito.mock(FirebaseAnalytics::class.java)
        // getInstance is mocked only inside use, so the taps must happen in this block for their
        // log calls to reach the analytics mock.
        Mockito.mockStatic(FirebaseAnalytics::class.java).use {
            it.`when`<FirebaseAnalytics> { FirebaseAnalytics.getInstance(any()) }.thenReturn(analytics)
            for (page in 1..2) {
                tutorial.findViewById<View>(ViewIds.ctaCard).performClick()
                // Idling the looper one second lets the page change settle before the current item
                // is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                // Starting from item 0, the two taps land on items 1 and then 2, which is the last
                // page.
                assertEquals(page, pager.currentItem)
            }
        }
        // each tap is logged once, as a tap
        val logged = ArgumentCaptor.forClass(Bundle::class.java)
        // The static mock is closed by now, but the instance mock keeps its recorded calls, so
        // verify still sees both log calls.
        Mockito.verify(analytics, Mockito.times(2)).logEvent(Mockito.eq("tutorial"), logged.capture())
        assertEquals(listOf("cta", "cta"), logged.allValues.map { it.getString("method") })
        assertEquals(app.getString(R.string.get_started), cta.text)
        // Page index 2 shows the tut_title_2 title.
        assertEquals(app.getString(R.string.tut_title_2), tutorial.findViewById<TextView>(R.id.tutTitle).text)
        // The tap onto the last page only relabels the card; the screen stays open until the next
        // tap.
        assertFalse(tutorial.isFinishing)

        tutorial.findViewById<View>(ViewIds.ctaCard).performClick()
        assertTrue(tutorial.isFinishing)
    }

    @Test
    fun turnsWithItsMotionScenesAndSkipEndsIt() {
        val controller = launch()
        val turned = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        // The activity is fetched again after the change, because the controller may have
        // recreated it.
        val tutorial = controller.configurationChange(turned).get()
        assertFalse(tutorial.isFinishing)
        tutorial.findViewById<TextView>(ViewIds.skipButton).performClick()
        assertTrue(tutorial.isFinishing)
    }
}
