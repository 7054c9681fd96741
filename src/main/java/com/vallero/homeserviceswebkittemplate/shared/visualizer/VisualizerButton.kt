/*
 * Gives an image button press feedback and click-on-release behaviour. Touching down dims it to
 * half opacity and records its bounds. Lifting inside those bounds restores full opacity and
 * performs a click.
 */
package com.vallero.homeserviceswebkittemplate.shared.visualizer

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

class VisualizerButton @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attributeSet, defStyleAttr) {
    init {
        // The lambda runs only on later touches, so it can use hitRect even though that field is
        // initialised after this block.
        setOnTouchListener { view, event -> handleTouch(this, view, event) }
    }

    private val hitRect: Rect = Rect()

    private fun isInsideHitRect(view: View, event: MotionEvent): Boolean {
        // event.x/y are relative to the view, so adding the view's x/y puts the point in the
        // parent coordinates that getHitRect fills the rect with.
        return hitRect.contains(Math.round(view.x + event.x), Math.round(view.y + event.y))
    }

    companion object {
        private fun handleTouch(button: VisualizerButton, view: View, event: MotionEvent): Boolean {
            return when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_MOVE -> {
                    // Dragging outside only restores opacity; a later release outside then skips
                    // the click.
                    if (!button.isInsideHitRect(view, event)) {
                        view.alpha = 1.0f
                    }
                    true
                }
                MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_DOWN -> {
                    // Bounds are captured on every down, so a moved button is checked against its
                    // current position.
                    view.getHitRect(button.hitRect)
                    view.alpha = 0.5f
                    true
                }
                MotionEvent.ACTION_POINTER_UP,
                MotionEvent.ACTION_UP -> {
                    view.alpha = 1.0f
                    if (button.isInsideHitRect(view, event)) {
                        view.performClick()
                    }
                    true
                }
                else -> true
            }
        }
    }
}
