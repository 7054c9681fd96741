// Stand-in for com.rd.PageIndicatorView (the page indicator library, not served): a row of page dots.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.afw.retail.R

/** Draws `app:piv_count` dots, the selected one in the selected colour and the others grey. */
class PageIndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val count: Int
    private var selectedColor = Color.DKGRAY
    private var selection = 0
    private val radius = 4 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val values = context.obtainStyledAttributes(attrs, R.styleable.PageIndicatorView)
        // The count is read from piv_count once, at construction, so it stays fixed; the library's
        // view can also change it later through setCount.
        count = values.getInt(R.styleable.PageIndicatorView_piv_count, 0)
        values.recycle()
    }

    fun setSelectedColor(color: Int) {
        selectedColor = color
        invalidate()
    }

    fun setSelected(position: Int) {
        selection = position
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (count * 4 - 2) * radius + paddingLeft + paddingRight
        val height = 2 * radius + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width.toInt(), widthMeasureSpec), resolveSize(height.toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 0 until count) {
            paint.color = if (i == selection) selectedColor else Color.LTGRAY
            canvas.drawCircle(paddingLeft + radius + i * 4 * radius, paddingTop + radius, radius, paint)
        }
    }
}
