package com.vallero.homeserviceswebkittemplate.shared.receivers

/** Asked to select the main tab bar's tab at a position. */
interface TabSelectListener {
    fun onSelectTab(position: Int)
}
