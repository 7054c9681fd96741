package com.vallero.homeserviceswebkittemplate.visualizer

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * General utilities for hiding and showing views in the visualizer.
 */

/**
 * Hide the view, optionally animating through the [animated] parameter.  The view will no longer be interactable.  By
 * default, the view will fade out after [applyHide].
 */
fun View.hideView(animated: Boolean = true) = postHide(animated)

/**
 * Show the view, optionally animating through the [animated] parameter.  The view will also be interactable as well.
 * By default, the view will fade in after [applyShow].
 */
fun View.showView(animated: Boolean = true) = prepareShow(animated)

/**
 * Apply the configuration to hide the view.  Specifically, the view will be disabled and clickability
 * will no longer be possible.
 */
@Suppress("MemberVisibilityCanBePrivate")
internal fun View.postHide(animated: Boolean = false) {
    // The hide waits for the next main-loop turn. Callers can use this from any thread, or before
    // layout. Unlike hideView, it defaults to no animation.
    Handler(Looper.getMainLooper()).post { applyHide(animated) }
}

private fun View.applyHide(animated: Boolean = true) {
    //important to disable the view immediately
    isEnabled = false
    isClickable = false

    // The fade lasts 300 ms when animated and 1 ms otherwise. Only alpha changes, so the view
    // still takes up layout space.
    val duration: Long = if (animated) {
        300L
    } else {
        1L
    }
    //animate the alpha into invisible
    animate().setDuration(duration).alpha(0.0f).start()
}

private fun View.prepareShow(animated: Boolean = true) {
    //important to enable the view
    isEnabled = true
    isClickable = true
    Handler(Looper.getMainLooper()).post { applyShow(animated) }
}

private fun View.applyShow(animated: Boolean) {
    val duration: Long = if (animated) {
        300L
    } else {
        1L
    }
    //animate the alpha into visible
    animate().setDuration(duration).alpha(1.0f).start()
}
