// Stand-in for the app maker's shared library (com.mxt.mxt_ecomm_shared_android, not available): the loading overlay.
package com.mxt.mxt_ecomm_shared_android.views

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/** A dimmed layer over the whole activity, with a spinner, that takes the touches until it is dismissed. */
class LoadingView(context: Context) : FrameLayout(context) {
    private val progress = ProgressBar(context)

    init {
        setBackgroundColor(0x66000000)
        isClickable = true
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setProgressColor(color: Int) {
        progress.indeterminateTintList = ColorStateList.valueOf(color)
    }

    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }

    companion object {
        fun show(activity: Activity): LoadingView = LoadingView(activity).also {
            activity.addContentView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }
}
