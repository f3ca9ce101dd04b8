/*
 * Draws text with an outline by painting it twice, and sizes it by length when it is set through
 * setStrokeText.
 */
package com.liulishuo.sprout.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

class StrokeTextView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatTextView(context, attributeSet, defStyle) {

    fun setStrokeText(text: String) {
        // Spaces are removed first and the stripped length picks the size, so "ab c" becomes
        // "abc", length 3, and gets 25dp; length 4 gets 22, 5 gets 19, and longer gets 15.
        val strippedContent = text.replace(" ", "")
        setText(strippedContent)
        if (strippedContent.length < 4) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f)
        } else if (strippedContent.length == 4) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
        } else if (strippedContent.length == 5) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f)
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val paint = paint
        paint.strokeWidth = 5f //设置画笔宽度
        paint.style = Paint.Style.STROKE //设置空心
        setTextColor(Color.parseColor("#ffffff"))
        // The outline pass runs first, 5px wide; the fill pass after it paints over the stroke's
        // inner half, leaving only the outer edge visible.
        super.onDraw(canvas) //调用super的onDraw绘制描边
        paint.strokeWidth = 0f
        paint.style = Paint.Style.FILL
        setTextColor(Color.parseColor("#FF9800"))
        super.onDraw(canvas) //调用super的onDraw
    }
}
