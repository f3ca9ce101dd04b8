/*
 * Converts between dp, sp and px, builds styled and clickable spans on text, encodes bytes as hex,
 * and triggers a short vibration. The SpannableString helpers each style only the first occurrence
 * of the given text and do nothing when it is absent, while highlightWords colours every
 * whole-word match. The conversions read Resources.getSystem(), so they use the device density
 * rather than any per-context override.
 */
package com.liulishuo.sprout.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import androidx.annotation.ColorInt
import java.util.regex.Pattern

private val hexDigits = "0123456789abcdef".toCharArray()

/**
 * For example, 16 dp at density 2.0 gives 32.0 px.
 */
fun Int.dpToPx(): Float = this * Resources.getSystem().displayMetrics.density

/**
 * Truncates rather than rounds: 3 dp at density 1.5 is 4.5, which becomes 4.
 */
fun Int.dpToPxInt(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Float.dpToPx(): Float = this * Resources.getSystem().displayMetrics.density

fun Float.dpToPxInt(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Float.spToPx(): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this, Resources.getSystem().displayMetrics)

fun Int.pxToDp(): Float = this / Resources.getSystem().displayMetrics.density

/**
 * Records the length before running action, then applies every given span over exactly the text
 * that action appended; EXCLUSIVE_INCLUSIVE means text appended right after that range later also
 * falls inside the spans.
 */
inline fun android.text.SpannableStringBuilder.withSpan(vararg span: Any,
                                                        action: android.text.SpannableStringBuilder.() -> Unit): android.text.SpannableStringBuilder {

    val from = this.length
    action()

    span.forEach {
        setSpan(it, from, this.length, android.text.Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
    }

    return this
}

/**
 * Writes two lowercase hex characters per byte, high nibble first; masking with 0xff turns a
 * negative byte such as -1 into 255, which gives "ff".
 */
fun ByteArray.toHex(): String {
    val sb = StringBuffer()
    for (b in this) {
        val bt = b.toInt() and 0xff
        sb.append(hexDigits[(bt and 0xf0) ushr 4])
        sb.append(hexDigits[bt and 0xf])
    }
    return sb.toString()
}

fun SpannableString.applyBold(str: String) {

    // indexOf finds only the first match, so only that occurrence is styled; applyUnderline,
    // applyClick and applyColor follow the same rule.
    val start = toString().indexOf(str)

    if (start == -1) return

    setSpan(StyleSpan(Typeface.BOLD), start, start + str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun SpannableString.applyUnderline(str: String) {

    val start = toString().indexOf(str)

    if (start == -1) return

    setSpan(UnderlineSpan(), start, start + str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun SpannableString.applyClick(str: String,
                               @ColorInt color: Int,
                               onClick: android.view.View.OnClickListener?) {

    val start = toString().indexOf(str)

    if (start == -1) return

    setSpan(object : ClickableSpan() {

        // Does not call super, so the default link styling is replaced: the text takes color,
        // loses its shadow, and gets no underline from this span.
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.clearShadowLayer()
        }

        override fun onClick(widget: android.view.View) {
            // A null listener leaves the span clickable but does nothing on a tap.
            onClick?.onClick(widget)
        }

    }, start, start + str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun SpannableString.applyColor(str: String, @ColorInt color: Int) {

    val start = toString().indexOf(str)

    if (start == -1) return

    setSpan(ForegroundColorSpan(color), start, start + str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun Int?.isNullOrNegative(): Boolean = this == null || this < 0

/**
 * 高亮文字
 * @param words 高亮字符列表
 * @param color 高亮颜色
 * @return SpannableString
 */
fun String.highlightWords(words: Set<String>, @ColorInt color: Int): SpannableString {
    val spannableString = SpannableString(this)
    if (words.isEmpty()) return spannableString
    // Each word is quoted so that regex characters match literally, then wrapped in word
    // boundaries; for example {"cat","dog"} yields \b\Qcat\E\b|\b\Qdog\E\b, which matches "Cat"
    // but not the "cat" inside "category".
    val regex = words.joinToString("\\b|\\b", "\\b", "\\b") { Pattern.quote(it) }
    val pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
    val matcher = pattern.matcher(this)
    while (matcher.find()) {
        spannableString.setSpan(ForegroundColorSpan(color), matcher.start(), matcher.end(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannableString
}

fun Context.vibrate() {
    val contentResolver = applicationContext.contentResolver
    // Vibrates only when the system haptic feedback setting is on; a missing setting reads as 0,
    // so no vibration happens.
    if (contentResolver != null && Settings.System.getInt(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0) {
        (applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.run {
            // On API 26 and above, uses a one-shot effect at default amplitude; older versions use
            // the duration overload. Both vibrate for 200 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrate(VibrationEffect.createOneShot(200L,
                        VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrate(200L)
            }
        }
    }
}
