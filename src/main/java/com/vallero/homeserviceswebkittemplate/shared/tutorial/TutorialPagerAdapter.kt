/*
 * Feeds ViewPager2 one fragment per page. TutorialFragment.newInstance builds each fragment from
 * the TutorialItem at that page's index in the list the activity passes in, and
 * FragmentStateAdapter creates and restores fragments as the pager needs them.
 */
package com.vallero.homeserviceswebkittemplate.shared.tutorial

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import tutorial.TutorialFragment

internal class TutorialPagerAdapter(fragmentActivity: FragmentActivity, data: List<TutorialItem>) : FragmentStateAdapter(fragmentActivity) {

    private val items = data
    override fun getItemCount(): Int {
        Log.d("Tutorial Act", "data size ${items.size}")
        return 3
    }

    override fun createFragment(position: Int): Fragment {
        return TutorialFragment.newInstance(items[position])
    }
}
