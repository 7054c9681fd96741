/*
 * Hosts the More screen: a navigation list fragment and, on tablets, a detail pane beside it.
 * onCreate installs either a phone or a tablet receiver. Its onItemSelected logs the selection to
 * Firebase, then opens the item's fragment, or for items with no fragment launches the tutorial
 * (ViewTutorial only) or just logs. Phones hand the item to MoreDetailActivity, while tablets swap
 * the fragment into the detail pane in place. The receiver is registered in onResume and
 * unregistered in onPause.
 */
package com.vallero.homeserviceswebkittemplate.shared.more

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.afw.retail.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.vallero.homeserviceswebkittemplate.shared.enums.MoreNavigationItem
import com.vallero.homeserviceswebkittemplate.shared.receivers.MoreNavigationReceiver
import com.vallero.homeserviceswebkittemplate.shared.receivers.register
import com.vallero.homeserviceswebkittemplate.shared.receivers.unregister
import com.vallero.homeserviceswebkittemplate.shared.tutorial.TutorialActivity
import com.vallero.homeserviceswebkittemplate.shared.views.MagneticHeader
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.vallero.homeserviceswebkittemplate.views.ViewIds
import navigation.NavigationFragment

class MoreActivity : PermissionBaseActivity() {

    /**
     * Assigned by one of the setup methods in onCreate. onResume and onPause read it, so any new
     * path through onCreate must assign it or those calls throw
     * UninitializedPropertyAccessException.
     */
    lateinit var moreNavigationReceiver: MoreNavigationReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_more)

        // The two setup branches differ in how an item with a fragment is shown, and only the
        // tablet one fills the detail pane at start.
        if (resources.getBoolean(R.bool.isTablet)) {
            setupTabletNavigation()
        } else {
            setupPhoneNavigation()
        }

        // A recreated activity has its navigation fragment restored already.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.navigationFragmentContainer, NavigationFragment())
                .commit()
        }


        // The back handler only posts an analytics event and returns true; nothing in it finishes
        // the activity.
        findViewById<MagneticHeader>(ViewIds.moreHeader)
            .setBackClickListener {
                MXT3DCloudFragment.PostAnalyticsEvent(
                    "Settings", "Navigation",
                    MXTAnalyticsEventActionEnum.VCEventActionSelect, "Settings Closed",
                    ""
                )

                true
            }
    }

    override fun onPause() {
        this.moreNavigationReceiver.unregister(this@MoreActivity)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        this.moreNavigationReceiver.register(this@MoreActivity)
    }

    /**
     * The request code is not checked, so a 44 from any child started for a result is passed on,
     * while other result codes leave this activity's result unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Hand result code 44 on to the launching activity
        if (resultCode == 44) {
            setResult(44)
        }
    }

    private fun setupPhoneNavigation() {
        this.moreNavigationReceiver = object : MoreNavigationReceiver() {
            override fun onItemSelected(item: MoreNavigationItem) {
                trackSelection(item)

                // The item, not the fragment instance, is passed on; MoreDetailActivity reads
                // item.fragment again itself.
                val fragment = item.fragment
                fragment?.let {
                    MoreDetailActivity.launch(this@MoreActivity, item)
                }

                if (fragment == null) {
                    when (item) {
                        MoreNavigationItem.ViewTutorial -> TutorialActivity.launch(this@MoreActivity)
                        else -> Log.d("Magnetic", "Navigation not supported")
                    }
                }
            }
        }
    }

    private fun setupTabletNavigation() {
        this.moreNavigationReceiver = object : MoreNavigationReceiver() {
            override fun onItemSelected(item: MoreNavigationItem) {
                trackSelection(item)

                val fragment = item.fragment
                fragment?.let {
                    supportFragmentManager.let { fragmentManager ->
                        val fragmentToLaunch = fragmentManager.findFragmentByTag(item.title) ?: item.fragment

                        fragmentToLaunch?.let {
                            // replace swaps out whatever the pane shows, and addToBackStack(null)
                            // lets Back return to the previous detail fragment instead of leaving
                            // the activity.
                            fragmentManager
                                .beginTransaction()
                                .replace(
                                    R.id.detailFragmentContainer,
                                    fragmentToLaunch,
                                    item.title
                                )
                                .addToBackStack(null)
                                .commit()
                        }
                    }
                }

                if (fragment == null) {
                    when (item) {
                        MoreNavigationItem.ViewTutorial -> TutorialActivity.launch(this@MoreActivity)
                        else -> Log.d("Magnetic", "Navigation not supported")
                    }
                }
            }
        }

        // The detail pane starts on AboutAppFragment, tagged with the AboutTheApp title so that
        // selecting that item later finds this instance by tag instead of creating another. A
        // recreated activity keeps the pane it restored.
        if (supportFragmentManager.findFragmentById(R.id.detailFragmentContainer) == null) {
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.detailFragmentContainer,
                    AboutAppFragment(),
                    MoreNavigationItem.AboutTheApp.title
                )
                .commit()
        }
    }

    /**
     * Logs SELECT_CONTENT with the item title as ITEM_ID and the fixed content type "More", so
     * phone and tablet selections are reported the same way.
     */
    private fun trackSelection(item: MoreNavigationItem) {
        val analytics = FirebaseAnalytics.getInstance(this@MoreActivity)
        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, item.title)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "More")
        }

        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

}
