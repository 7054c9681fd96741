/*
 * Runs the onboarding walkthrough: three pages in a ViewPager2 with a page indicator, a skip
 * button and an accent-coloured call-to-action card. The card advances one page, or closes the
 * screen on the last page. onCreate builds the item list first, because the adapter, the offscreen
 * limit and the page callback all read it. The page callbacks keep the texts, the CTA label and
 * the indicator in step with the pager. Each skip, next and finish is reported both to Firebase
 * Analytics and through MXT3DCloudFragment.PostAnalyticsEvent.
 */
package com.vallero.homeserviceswebkittemplate.shared.tutorial

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.afw.retail.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.rd.PageIndicatorView
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.views.ViewIds

class TutorialActivity : PermissionBaseActivity() {

    private lateinit var headerView: AppCompatTextView
    private lateinit var subtextView: AppCompatTextView
    private lateinit var titleView: AppCompatTextView
    private lateinit var pageIndicatorView: PageIndicatorView
    private lateinit var pager: ViewPager2
    private lateinit var ctaButton: AppCompatTextView

    /**
     * Assigned in onCreate before any pager setup. Its size sets the last page index that
     * onNextClick and onPageScrolled compare against.
     */
    private lateinit var items: List<TutorialItem>


    /**
     * Sends one step to both analytics sinks. Firebase gets a "tutorial" event with method and
     * content_type. The cloud event gets contentType with its first letter upper-cased, so "skip"
     * becomes "Skip".
     */
    private fun sendAnalytics(method: String, contentType: String) {
        FirebaseAnalytics.getInstance(this).logEvent(
            "tutorial",
            Bundle().apply {
                putString("content_type", contentType)
                putString("method", method)
            }
        )

        MXT3DCloudFragment.PostAnalyticsEvent("Tutorial",
            "Navigation",
            MXTAnalyticsEventActionEnum.VCEventActionSelect,
            contentType.capitalize(),
            "")
    }



    /**
     * Back closes the screen through the superclass, and is then logged as a skip with method
     * "back".
     */
    override fun onBackPressed() {
        super.onBackPressed()

        sendAnalytics("back", "skip")
    }

    /**
     * finish() only asks for the activity to close, so the analytics call after it still runs.
     */
    private fun onSkipClick(view: View) {
        finish()

        sendAnalytics("cta", "skip")
    }

    /**
     * With three items the last index is 2, and a tap there closes the tutorial and logs
     * completion. On index 0 or 1 the tap moves the pager one page on, and onPageScrolled then
     * refreshes the texts.
     */
    private fun onNextClick(view: View) {
        if (pager.currentItem == items.size - 1) { // Close
            finish()
            FirebaseAnalytics.getInstance(this).logEvent("tutorial_complete", Bundle())
            // Analytics for Finished Tutorial Only
            MXT3DCloudFragment.PostAnalyticsEvent("Tutorial",
                "Navigation",
                MXTAnalyticsEventActionEnum.VCEventActionSelect,
                "Finished",
                "")
        } else {
            pager.currentItem = pager.currentItem + 1

            sendAnalytics("cta", "next")
        }
    }


    /**
     * Reloads the constraint states from the motion-scene XML so the root layout applies them
     * again under the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        findViewById<ConstraintLayout>(ViewIds.tutorialRoot).loadLayoutDescription(R.xml.tutorial_motion_scene)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        FirebaseAnalytics.getInstance(this).logEvent("tutorial_begin", Bundle())

        items = listOf(
            TutorialItem(getString(R.string.tut_header_0), getString(R.string.tut_title_0), getString(R.string.tut_subtext_0), R.drawable.ar_tutorial_img_1),
            TutorialItem(getString(R.string.tut_header_1), getString(R.string.tut_title_1), getString(R.string.tut_subtext_1), R.drawable.ar_tutorial_img_2),
            TutorialItem(getString(R.string.tut_header_2), getString(R.string.tut_title_2), getString(R.string.tut_subtext_2), R.drawable.ar_tutorial_img_3))

        headerView = findViewById(R.id.header)
        subtextView = findViewById(R.id.subtext)
        titleView = findViewById(R.id.tutTitle)
        pager = findViewById(R.id.tutorialPager)
        ctaButton = findViewById(R.id.tutorialCTA)
        pageIndicatorView = findViewById(R.id.pageIndicator)


        // Starts as "next"; onPageScrolled swaps it to get_started once the last page is reached.
        ctaButton.text = getString(R.string.next)
        ctaButton.setTextColor(AppConfig.get().accentColor)
        findViewById<AppCompatTextView>(ViewIds.skipButton).setOnClickListener(::onSkipClick)

        pageIndicatorView.setSelectedColor(AppConfig.get().accentColor)
        pager.adapter = TutorialPagerAdapter(this, items)
        // A limit equal to the item count keeps every page built and retained instead of recreated
        // while swiping.
        pager.setOffscreenPageLimit(items.size)

        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)

                // Logged once when the user starts dragging, never for the CTA's page change.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) sendAnalytics("swipe", "next")
            }

            // Position is the first visible page. While swiping from page 1 to page 2, the texts
            // stay on page 1 until page 2 takes over.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)

                ctaButton.text = getString(if (position == items.size - 1) R.string.get_started else R.string.next)

                headerView.text = items[position].header
                subtextView.text = items[position].subtext
                titleView.text = items[position].title
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                pageIndicatorView.setSelected(position)
            }
        })

        // Taps land on this card, not on ctaButton, which only shows the label.
        findViewById<CardView>(ViewIds.ctaCard).apply {
            setCardBackgroundColor(AppConfig.get().accentColor)
            setOnClickListener(::onNextClick)
        }
    }

    companion object {
        fun hasViewedTutorial(context: Context): Boolean =
            context.getSharedPreferences("templatePreferences", Context.MODE_PRIVATE)
                .getBoolean("viewedTutorial", false)

        /**
         * Marks the tutorial as viewed and then starts it unconditionally, so it opens even if it
         * was seen before. The flag only changes what hasViewedTutorial returns.
         */
        fun launch(context: Context) {
            context.getSharedPreferences("templatePreferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("viewedTutorial", true)
                .apply()

            context.startActivity(Intent(context, TutorialActivity::class.java))
        }
    }

}
