package com.vallero.homeserviceswebkittemplate.shared.receivers

import com.vallero.homeserviceswebkittemplate.shared.enums.MoreNavigationItem

/** Told which entry of the More screen was chosen. */
abstract class MoreNavigationReceiver {
    abstract fun onItemSelected(item: MoreNavigationItem)
}
