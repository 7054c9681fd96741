/*
 * Decides when to ask for a Play in-app review and runs that flow. shouldPromptForReview is a
 * quick gate built from the URL, the time since the class was loaded, and a cart count read from
 * WebView cookies. maybeDisplay then enforces a 24-hour cooldown kept in shared preferences,
 * requests a ReviewInfo asynchronously, launches the flow, and stores the show time once the
 * launch completes. Its callback gets true after a completed launch, and false when the cooldown
 * has not passed or no ReviewInfo came back.
 */
package com.vallero.homeserviceswebkittemplate.managers

import android.app.Activity
import android.content.Context
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import com.afw.retail.R
import com.branotor.cloud.logging.MXTLogging
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import java.util.Calendar
import java.util.concurrent.TimeUnit
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

class AppReviewManager {

    companion object {
        /**
         * This is a static field of the class, set once when the class is initialized and shared
         * by every instance. hasElapsedSeconds measures from it.
         */
        private var launchTimeMillis = Calendar
            .getInstance()
            .timeInMillis
    }

    /**
     * Hours are truncated to whole hours, so 23h59m since timeMillis counts as 23 and fails a
     * 24-hour check.
     */
    private fun hasElapsedHours(hoursAgo: Long, timeMillis: Long) = TimeUnit.MILLISECONDS
            .toHours(Calendar.getInstance().timeInMillis - timeMillis) >= hoursAgo

    private fun hasElapsedSeconds(secondsAgo: Int) = TimeUnit.MILLISECONDS
        .toSeconds(Calendar.getInstance().timeInMillis - launchTimeMillis) >= secondsAgo

    private fun isCartPage(url: String) = url.contains("/cart")

    // The item count is derived from the number of '%'-separated parts of the CART cookie value.
    private fun countCartItems(): Int {
        // If there is no cookie string for the base URL, the count is 0.
        val cookie = CookieManager.getInstance().getCookie(AppConfig.get().baseUrl) ?: return 0
        val cookies = cookie.split(";")
        cookies.forEach {
            // The first entry containing CART anywhere, in its name or its value, decides the
            // result.
            if (it.contains("CART")) {
                val cartCookieProps = it.split("=")
                // If the value itself contains '=', the split gives more than two pieces, so that
                // entry is skipped.
                if (cartCookieProps.size == 2) {
                    // Integer division applies. A value splitting into 10 parts gives (10-2)/4 =
                    // 2, and 7 parts gives 5/4 = 1.
                    return (cartCookieProps[1].split("%").size -2) /4
                }
            }
        }
        return 0
    }

    private fun requestReviewFlow(reviewManager: ReviewManager, callback: ((ReviewInfo?) -> Unit)) {
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            onReviewInfoResult(callback, task)
        }
    }

    private fun onReviewInfoResult(callback: ((ReviewInfo?) -> Unit), task: Task<ReviewInfo>) {
        // A failed request is logged and reported as a null ReviewInfo, so the caller treats it as
        // "not shown".
        val reviewInfo: ReviewInfo? = if (task.isSuccessful) {
            task.result
        } else {
            val localizedMessage = task.exception!!.localizedMessage
            MXTLogging.WrappedLogPrintln(localizedMessage)
            null
        }
        callback.invoke(reviewInfo)
    }

    /**
     * The task's outcome is not inspected. Any completion records the current time as the last
     * prompt and reports true.
     */
    private fun onReviewLaunched(activity: Activity, callback: ((Boolean) -> Unit)?, task: Task<Void>) {
        activity.applicationContext.getSharedPreferences(
            activity.resources.getString(R.string.APP_REVIEW_PREFS_NAME),
            Context.MODE_PRIVATE
        ).apply {
            if (this != null) {
                val editor = edit()
                editor.putLong(
                    activity.resources.getString(R.string.LAST_SHOWED_APP_REVIEW_PROMPT),
                    Calendar.getInstance().timeInMillis
                )
                editor.apply()
            }
        }
        callback?.invoke(true)
    }

    fun maybeDisplay(activity: Activity?, callback: ((Boolean) -> Unit)?) {
        if (activity == null) return

        activity.applicationContext.getSharedPreferences(
            activity.resources.getString(R.string.APP_REVIEW_PREFS_NAME),
            Context.MODE_PRIVATE
        )
            ?.let { prefs ->
                val lastShowTime = prefs.getLong(
                    activity.resources.getString(R.string.LAST_SHOWED_APP_REVIEW_PROMPT),
                    -1
                )
                // -1 means a prompt was never recorded; otherwise at least 24 whole hours must
                // have passed.
                if (lastShowTime == -1L || hasElapsedHours(24, lastShowTime)) {
                    val qaEnabledPrefString = activity.resources.getString(R.string.APP_REVIEW_PROMPT_DEBUGGING)
                    // The QA flag only adds an informational dialog, and the real review request
                    // below still runs.
                    if (prefs.getBoolean(qaEnabledPrefString, false)) {
                        AlertDialog.Builder(activity)
                            .setMessage("App Review Prompt is set to QA Mode, but would be showing now.")
                            .setPositiveButton("Continue", null)
                            .show()
                    }

                    val reviewManager = ReviewManagerFactory.create(activity)
                    // There are two async stages: fetch a ReviewInfo, then launch with it. The
                    // callback fires only at the end of whichever stage stops the flow.
                    requestReviewFlow(reviewManager) { reviewInfo ->
                        if (reviewInfo == null) {
                            callback?.invoke(false)
                        } else {
                            reviewManager.launchReviewFlow(activity, reviewInfo)
                                .addOnCompleteListener { task ->
                                    onReviewLaunched(
                                        activity,
                                        callback,
                                        task
                                    )
                                }
                        }
                    }
                } else {
                    callback?.invoke(false)
                }
            }
    }

    /**
     * Order matters. Cart pages are always refused; otherwise 180 seconds since class load is
     * enough; before that, countCartItems must report at least two items.
     */
    fun shouldPromptForReview(url: String?): Boolean {
        if (url == null) return false
        if (isCartPage(url)) return false
        if (hasElapsedSeconds(3 * 60)) return true
        if (countCartItems() >= 2) return true
        return false
    }
}
