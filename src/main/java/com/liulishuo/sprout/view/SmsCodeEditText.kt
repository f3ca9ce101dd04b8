/*
 * Draws the digits typed into a numeric edit field as a row of six square, rounded cells instead
 * of a normal text line. Measuring splits the width into cell sizes. Drawing puts each char of
 * text into its cell and colours that cell's border by whether it is filled. showKeyboard focuses
 * the field and raises the soft keyboard.
 */
package com.liulishuo.sprout.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.dpToPx
import com.liulishuo.sprout.utils.dpToPxInt

class SmsCodeEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatEditText(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Cell count; the length filter uses the same value, so text index i maps to cell i.
         */
        const val MAX_LENGTH = 6
    }

    // 状态颜色
    private val activeColor: Int
    private val inactiveColor: Int
    private val strokeWidth: Float
    private val radius: Float
    private val cellSpacing: Int

    // 画笔
    private val strokePaint: Paint

    // 短信验证码格子边框
    private val cellRect: RectF

    /**
     * One-char buffer reused on every draw, so drawing a digit needs no new string.
     */
    private val charBuffer: CharArray

    private var cellWidth = 0

    init {
        // 最大输入长度
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_LENGTH))
        // 只能输入数字
        inputType = InputType.TYPE_CLASS_NUMBER
        isFocusable = true
        isFocusableInTouchMode = true
        // 设置光标不显示
        isCursorVisible = false
        isLongClickable = false
        // 文字居中
        paint.textAlign = Paint.Align.CENTER
        // 状态颜色
        // 黄色
        activeColor = ContextCompat.getColor(context, R.color.yellow_FF9800)
        // 灰色
        inactiveColor = ContextCompat.getColor(context, R.color.gray_7)
        // 边框宽度
        strokeWidth = 1.dpToPx()
        // 边框圆角
        radius = 2.dpToPx()
        // 边框间距
        cellSpacing = 4.dpToPxInt()
        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = this@SmsCodeEditText.strokeWidth
        }
        cellRect = RectF()
        charBuffer = CharArray(1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Width minus the five gaps, split six ways with integer division: 300px wide with 12px
        // gaps gives (300 - 60) / 6 = 40px cells.
        cellWidth = (measuredWidth - cellSpacing * (MAX_LENGTH - 1)) / MAX_LENGTH
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY))
    }

    override fun onDraw(canvas: Canvas) {
        // Half the sum of ascent (negative) and descent is the glyph's centre relative to the
        // baseline. With ascent -30 and descent 8 it is -11, so the baseline goes 11px below the
        // cell centre.
        val yOffset = (paint.ascent() + paint.descent()) / 2f
        for (i in 0 until MAX_LENGTH) {
            val left = i * cellWidth + i * cellSpacing
            // 画边框
            cellRect.set(
                left.toFloat(),
                0f,
                (left + cellWidth).toFloat(),
                cellWidth.toFloat()
            )
            // The stroke is drawn centred on the rect edge, so insetting by half its width keeps
            // it inside the cell.
            cellRect.inset(strokeWidth / 2, strokeWidth / 2)
            val char = text?.getOrNull(i)
            if (char != null) {
                strokePaint.color = activeColor
                charBuffer[0] = char
                canvas.drawText(charBuffer, 0, 1, cellRect.centerX(), cellRect.centerY() - yOffset, paint)
            } else {
                strokePaint.color = inactiveColor
            }
            canvas.drawRoundRect(cellRect, radius, radius, strokePaint)
        }
    }

    fun showKeyboard() {
        requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(this, 0)
    }
}
