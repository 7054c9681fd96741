package com.vallero.homeserviceswebkittemplate.shared.debug

import java.io.Serializable

/** Told when the filter dialog has applied its filters (kept in the dialog's arguments, hence Serializable). */
interface FilterProductsDialogClosedListener : Serializable {
    fun onClose()
}
