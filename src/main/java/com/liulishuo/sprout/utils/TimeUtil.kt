package com.liulishuo.sprout.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Dates and durations as the app shows and compares them (local time zone). */
object TimeUtil {

    private const val DATE_PATTERN = "yyyy-MM-dd"

    /** A duration in seconds as "m:ss", or "h:mm:ss" from one hour on. */
    @JvmStatic
    fun formatDuration(seconds: Int): String {
        val total = maxOf(0, seconds)
        val hours = total / 3600
        val minutes = total % 3600 / 60
        val secs = total % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, secs)
        }
    }

    /** [millis] since the epoch in [pattern] (SimpleDateFormat), e.g. "MM.dd". */
    @JvmStatic
    fun formatTime(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    /** Today as "yyyy-MM-dd". */
    @JvmStatic
    fun getCurrentDate(): String = SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(Date())

    /** Now as "HH:mm:ss". */
    @JvmStatic
    fun getCurrentTime(): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

    /** Whether [date] ("yyyy-MM-dd") is today; a date that does not parse is not. */
    @JvmStatic
    fun isEffective(date: String): Boolean = date.trim() == getCurrentDate()

    /** Full years from [from] to [to]: the age on [to] of someone born on [from]. */
    @JvmStatic
    fun yearsBetween(from: Date, to: Date): Int {
        val start = Calendar.getInstance().apply { time = from }
        val end = Calendar.getInstance().apply { time = to }
        var years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR)
        val beforeBirthday = end.get(Calendar.MONTH) < start.get(Calendar.MONTH) ||
            (end.get(Calendar.MONTH) == start.get(Calendar.MONTH) &&
                end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH))
        if (beforeBirthday) years--
        return maxOf(0, years)
    }

    /** The age today of a child born on [birthday] ("yyyy-MM-dd"); 0 when it does not parse. */
    @JvmStatic
    fun getAgeFromBirthday(birthday: String): Int = try {
        val date = SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).parse(birthday)
        if (date == null) 0 else yearsBetween(date, Date())
    } catch (e: ParseException) {
        0
    }
}
