/*
 * Shows one More item full screen. launch puts the item into the intent, and onCreate reads it
 * back, sets the header title and adds the item's fragment to the container. The fragment kept in
 * currentFragment lets onBackPressed first offer Back to a WebkitFragment through
 * navigate(Navigation.Backward).
 */
package com.vallero.homeserviceswebkittemplate.shared.more

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.vallero.homeserviceswebkittemplate.shared.enums.MoreNavigationItem
import com.vallero.homeserviceswebkittemplate.shared.views.MagneticHeader
import com.vallero.homeserviceswebkittemplate.views.ViewIds

class MoreDetailActivity : PermissionBaseActivity() {

    private var currentFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_more_detail)

        // A missing extra, or one that is not a MoreNavigationItem, skips the whole block, leaving
        // the header untitled and the container empty.
        intent?.getSerializableExtra("MoreNavigationItem")
            ?.let { it as? MoreNavigationItem }
            ?.let { item ->
                findViewById<MagneticHeader>(ViewIds.detailHeader)
                    .title.text = item.title

                // Kept for back handling. It stays null when the item has no fragment. A recreated
                // activity keeps the fragment it restored rather than adding another.
                currentFragment = supportFragmentManager.findFragmentById(R.id.detailFragmentContainer) ?: item.fragment?.also { fragment ->
                    supportFragmentManager
                        .beginTransaction()
                        .add(R.id.detailFragmentContainer, fragment)
                        .commit()
                }
            }

    }

    /**
     * The default back runs when there is no WebkitFragment or when its navigate call returns
     * false.
     */
    override fun onBackPressed() {
        (this.currentFragment as? WebkitFragment)?.let { webkitFragment ->
            if (!webkitFragment.navigate(Navigation.Backward)) {
                super.onBackPressed()
            }
        } ?: super.onBackPressed()
    }

    companion object {
        fun launch(activity: Activity, item: MoreNavigationItem) {
            val intent = Intent(activity, MoreDetailActivity::class.java)
            intent.putExtra("MoreNavigationItem", item)

            // Started for a result with request code 42, so MoreActivity's onActivityResult
            // receives what this activity sets.
            activity.startActivityForResult(intent, 42)
        }
    }

}
