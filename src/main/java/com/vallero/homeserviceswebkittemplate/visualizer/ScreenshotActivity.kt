/*
 * Shows the screenshot bitmap held by ScreenshotManager, shrinks it slightly and pops in share and
 * cancel buttons, then lets the user share or discard it. onCreate loads the bitmap and finishes
 * at once if none exists. Otherwise it posts the entrance animation to the main looper so it runs
 * after layout has given the views their sizes. The back and cancel paths both clear the
 * screenshot in ScreenshotManager and replace the exit transition with a fade; cancel also posts
 * an analytics event first.
 */
package com.vallero.homeserviceswebkittemplate.visualizer

import android.animation.Animator
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageView
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.vallero.homeserviceswebkittemplate.managers.ScreenshotManager
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.mxt.mxt_ecomm_shared_android.utils.MagneticUtils
import com.vallero.homeserviceswebkittemplate.config.AppConfig

class ScreenshotActivity : PermissionBaseActivity() {

    public override fun onBackPressed() {
        super.onBackPressed()
        ScreenshotManager.clearScreenshot()
        exitWithFade()
    }

    private fun animateEntrance() {
        val screenshotImage = findViewById<AppCompatImageView>(R.id.screenshotImage)
        // A wider-than-tall bitmap puts the pivot near the top edge, and anything else, including
        // no bitmap (0 vs 0), uses a fifth of the height. For a 1000 px tall view, that gives
        // pivotY 10 versus 200.
        val pivotYFactor = if ((ScreenshotManager.screenshotBitmap?.width ?: 0) > (ScreenshotManager.screenshotBitmap?.height ?: 0)) 100f else 5f
        screenshotImage.pivotY = screenshotImage.height / pivotYFactor
        screenshotImage.pivotX = screenshotImage.width / 2f
        // Uses the same 500 ms delay and 1000 ms duration as the button scale-in, so the image
        // shrink and the buttons run together.
        screenshotImage.animate()
            .setDuration(1000)
            .scaleX(.85f)
            .scaleY(.85f)
            .setStartDelay(500)
            .setInterpolator(DecelerateInterpolator())
            .start()

        findViewById<AppCompatImageView>(R.id.shareScreenshot).animateScaleIn()
        findViewById<AppCompatImageView>(R.id.cancelShare).animateScaleIn()
    }

    /**
     * Extension method to animate the view's "scaleX" and "scaleY" from 0 -> 1.
     */
    private fun View.animateScaleIn() {
        // Starts the view at zero scale so it grows from nothing once the start delay ends.
        scaleX = 0f
        scaleY = 0f
        animate()
            .setDuration(1000)
            .scaleX(1f)
            .scaleY(1f)
            .setInterpolator(AccelerateInterpolator())
            .setStartDelay(500)
            .setListener(ScaleListener(this))
            .start()
    }

    /**
     * Should be posted to a [android.os.Handler] to ensure views have updated and measured dimensions.
     */
    private fun postEntranceAnimation() {
        animateEntrance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screenshot)

        // Sanity check that a screenshot was created in ScreenshotManager.
        val bitmap = ScreenshotManager.screenshotBitmap?.let {
            // The let block returns the bitmap itself, so a null from ScreenshotManager is what
            // drives the early finish below.
            val img = findViewById<AppCompatImageView>(R.id.screenshotImage)
            img.setImageBitmap(it)
            // As soon as the layout has been updated with dimensions, run the entrance animation.
            Handler(Looper.getMainLooper()).post { postEntranceAnimation() }
            it
        }

        // If no bitmap was created, just close the Activity immediately.
        if (bitmap == null) {
            finish()
            return
        }

        val shareBtn = findViewById<AppCompatImageView>(R.id.shareScreenshot)
        val shareButtonColor = AppConfig.get().accentColor
        val shareGradient = GradientDrawable().apply {
            // The corner radius is 20 dp converted to pixels. Both gradient stops are the accent
            // color, so the button gets a solid rounded fill.
            cornerRadius = MagneticUtils.dpToPx(this@ScreenshotActivity, 20f)
            setColors(intArrayOf(shareButtonColor, shareButtonColor))
        }
        shareBtn.background = shareGradient

        // Click listeners for our buttons
        shareBtn.setOnClickListener { onShareClick(it) }
        findViewById<AppCompatImageView>(R.id.cancelShare).setOnClickListener { onCancelClick(it) }
    }

    private fun onShareClick(view: View) {
        ScreenshotManager.shareScreenshot()
    }

    private fun onCancelClick(view: View) {
        MXT3DCloudFragment.PostAnalyticsEvent(
            "AR",
            "Social",
            MXTAnalyticsEventActionEnum.VCEventActionSelect,
            "Cancel",
            ""
        )
        // finish runs before exitWithFade because overridePendingTransition applies to the
        // transition that follows finish.
        finish()
        ScreenshotManager.clearScreenshot()
        exitWithFade()
    }

    private fun exitWithFade() {
        // An enter animation of 0 means the revealed screen appears with no animation while this
        // one fades out.
        overridePendingTransition(0, R.anim.dialog_alpha_out)
    }

    /**
     * Attached to the scale-in, it runs a further 300 ms decelerated scale to 1 once that
     * animation ends.
     */
    private class ScaleListener(private val view: View) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {}

        override fun onAnimationEnd(animation: Animator?) {
            // The view's animator keeps its listener: cleared, so this settle runs once instead of restarting at each end.
            view.animate().setListener(null)
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator())
                .scaleX(1f)
                .scaleY(1f)
                .start()
        }

        override fun onAnimationCancel(animation: Animator?) {}

        override fun onAnimationStart(animation: Animator?) {}

    }
}
