/*
 * Marks characters of edited text with SpaceSpan so they render with extra trailing width. After
 * each change it places spans at position init - 1 and then every `every` characters, reusing the
 * spans already present and removing any that are left over.
 */
package com.liulishuo.russell.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.ReplacementSpan
import kotlin.math.max
import kotlin.math.roundToInt

class Spacer(val space: Int, val init: Int, val every: Int) : TextWatcher {

    class SpaceSpan(val space: Int) : ReplacementSpan() {
        /**
         * Adds space pixels to the measured width while draw paints only the text, so the extra
         * width shows as blank space after the character.
         */
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
            paint.measureText(text, start, end).roundToInt() + space

        override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint
        ) {
            canvas.drawText(text, start, end, x, y.toFloat(), paint)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
        if (s == null) return
        val oldSpans = s.getSpans(0, s.length, SpaceSpan::class.java)
        var spanIndex = -1
        // Widen the character at `init - 1` and then every `every` characters, reusing existing spans.
        for (i in 0..max(s.length - init, 0) / every) {
            val index = i * every + init - 1
            if (index < 0) continue
            if (index >= s.length) break
            val span = oldSpans.getOrNull(spanIndex + 1) ?: SpaceSpan(space)
            s.setSpan(span, index, index + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            spanIndex++
        }
        // Spans beyond the number placed are detached, for example after text has been deleted.
        val toRemove = oldSpans.drop(spanIndex + 1)
        for (span in toRemove)  s.removeSpan(span)
    }
}
