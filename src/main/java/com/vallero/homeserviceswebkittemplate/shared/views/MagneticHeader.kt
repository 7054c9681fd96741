package com.vallero.homeserviceswebkittemplate.shared.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

/**
 * A screen's header: a Back button and the screen's [title] (the layout's android:text, or set in
 * code). Back goes back unless the listener given to [setBackClickListener] returns false.
 */
class MagneticHeader(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    val title = AppCompatTextView(context)

    private var backClickListener: (() -> Boolean)? = null

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(AppCompatButton(context).apply {
            text = "Back"
            setOnClickListener { if (backClickListener?.invoke() != false) (context as? Activity)?.onBackPressed() }
        })
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).apply {
            title.text = getText(0)
            recycle()
        }
        title.textSize = 20f
        addView(title)
    }

    fun setBackClickListener(listener: () -> Boolean) {
        backClickListener = listener
    }
}
