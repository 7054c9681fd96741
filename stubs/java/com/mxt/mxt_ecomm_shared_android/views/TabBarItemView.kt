// Stand-in for the app maker's shared library (com.mxt.mxt_ecomm_shared_android, not available): one tab of the tab bar.
package com.mxt.mxt_ecomm_shared_android.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import tabbar.TabBarItem

/**
 * Shows a [TabBarItem]'s icon and title, in their selected form while selected, and a badge count.
 * Selecting it (the tab bar does so on every tap, again on a second tap) runs the tab's action.
 */
class TabBarItemView(context: Context) : LinearLayout(context) {
    private val icon = ImageView(context)
    private val title = TextView(context)
    private val badge = TextView(context)
    private var item: TabBarItem? = null
    private var action: ((TabBarItem) -> Unit)? = null
    private var tabSelected = false

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(icon)
        addView(title)
        addView(badge)
        title.gravity = Gravity.CENTER
        badge.setTextColor(Color.WHITE)
        badge.setBackgroundColor(Color.RED)
        badge.visibility = View.GONE
    }

    fun setTabBarItem(item: TabBarItem) {
        this.item = item
        show()
    }

    fun getTabBarItem(): TabBarItem? = item

    fun setTabAction(action: (TabBarItem) -> Unit) {
        this.action = action
    }

    fun setSelectTab(selected: Boolean) {
        tabSelected = selected
        show()
        if (selected) item?.let { action?.invoke(it) }
    }

    /** Hidden at 0. */
    fun setBadgeCount(count: Int) {
        badge.text = count.toString()
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    private fun show() {
        val item = item ?: return
        icon.setImageResource(if (tabSelected) item.selectedIcon else item.icon)
        title.text = if (tabSelected) item.selectedTitle else item.title
    }
}
