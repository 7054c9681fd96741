/*
 * Shows a dimmed full-screen card over the current activity, with a header, subtext and image
 * chosen by an OverlayStyle. The factory's show builds the view, assigns the style (which fills
 * the card), adds it as activity content and fades it in. Dismissal, from the close button or a
 * caller, fades the view out, runs the style's onDismiss callback and removes the view from its
 * parent. Both fades are posted to the main looper and last 300 ms.
 */
package com.vallero.homeserviceswebkittemplate.shared.visualizer

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import app.ui.binding.OverlayCardBinding
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.base.WebkitApplication

class VisualizerOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var binding: OverlayCardBinding

    /**
     * The setter runs only on assignment, not for this initial value, so the card shows the
     * layout's own texts until show assigns a style. Styles other than these two leave the views
     * as they are.
     */
    private var overlayStyle: OverlayStyle = OverlayStyle.Initial
        set(value) {
            field = value

            when (value) {
                OverlayStyle.Initial -> {
                    binding.header.text = context.getString(R.string.scanRoomHeader)
                    binding.subHeader.text = context.getString(R.string.scanRoomSubText)
                    binding.image.setImageResource(R.drawable.img_scan_room)
                }
                OverlayStyle.TrackingChanged -> {
                    binding.header.text = context.getString(R.string.troubleScanningHeader)
                    binding.subHeader.text = context.getString(R.string.troubleScanningSubtext)
                    binding.image.setImageResource(R.drawable.img_trouble_scanning)
                }
                else -> Unit
            }
        }

    init {
        setBackgroundColor(Color.parseColor("#80000000"))
        val inflater = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate(inflater, R.layout.view_visualizer_overlay, this, true)
        binding.closeButton.apply {
            setBackgroundColor(AppConfig.get().primaryColor)
            setOnClickListener {
                dismiss()
            }
        }
        println("MESSAGE ***** INIT VIS OVERLAY")
        refreshLayout()
    }

    fun dismiss():Boolean {
        // Posting to the main looper lets any thread call this. The result is Handler.post's, true
        // when the fade was queued, not when the view is gone.
        return Handler(Looper.getMainLooper()).post {
            fadeOutAndDismiss()
        }
    }

    private fun fadeOutAndDismiss() {
        animate()
            .setDuration(300L)
            .alpha(0f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {}

                // End and cancel both finish the dismissal, so an interrupted fade still runs the
                // callback and removes the view.
                override fun onAnimationEnd(animator: Animator) {
                    overlayStyle.onDismiss?.invoke()
                    removeFromParent()
                }

                override fun onAnimationCancel(animator: Animator) {
                    overlayStyle.onDismiss?.invoke()
                    removeFromParent()
                }

                override fun onAnimationStart(animator: Animator) {}
            }).start()
    }

    private fun removeFromParent() {
        (parent as? ViewGroup)?.removeView(this)
    }

    fun refreshLayout() {
        binding.contentLayout.rebuildScene()
        binding.rootLayout.invalidate()
    }

    companion object OverlayFactory {
        fun show(overlayStyle: OverlayStyle): VisualizerOverlay? {
            // Returns null, showing nothing, when the application has no current activity.
            val activity = WebkitApplication.instance.currentActivity ?: return null
            return VisualizerOverlay(activity).apply {
                this.overlayStyle = overlayStyle
                activity.addContentView(
                    this,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                // Alpha is set to zero after attaching and the fade-in is posted, so the view is
                // in the hierarchy before it animates from 0 to 1 over 300 ms.
                alpha = 0f
                Handler(Looper.getMainLooper()).post {
                    fadeIn(this)
                }
            }
        }

        private fun fadeIn(overlay: VisualizerOverlay) {
            overlay.animate().setDuration(300L).alpha(1f).start()
        }
    }
}
