/*
 * Decides whether a guide dialog for each purchase category may be shown now, and keeps a record
 * in shared preferences so that repeats are limited. The new-user check allows one show per day of
 * the month and stores that day number. The other three checks allow one show per six days, and
 * each stores epoch milliseconds under its own key. Every check writes its record when it returns
 * true, so calling a check counts as a show. Callers read and set isDialogShown and purchaseState;
 * the checks themselves never read them.
 */
package com.liulishuo.sprout.flutter.utils

import android.content.Context
import com.liulishuo.sprout.utils.sharedPreferences
import java.util.Calendar

object GuideDialogManage {
    var isDialogShown = false
    var purchaseState: CoursePurchaseState = CoursePurchaseState.NEW_USERS

    const val KEY_NEW_USER_TIMESTAMP = "last_show_new_user_dialog_timestamp"
    const val KEY_ONLY_BUY_PHONICS_TIMESTAMP = "last_show_only_buy_phonics_user_dialog_timestamp"
    const val KEY_ONLY_BUY_AIX_TIMESTAMP = "last_show_only_buy_aix_user_dialog_timestamp"
    const val KEY_BOTH_AIX_PHONICS_TIMESTAMP = "last_show_both_aix_phonics_user_dialog_timestamp"

    fun shouldShowNewUserDialog(context: Context?): Boolean {
        context ?: return false
        // Despite the key name, the stored value is a day of the month from 1 to 31, so 0 can only
        // mean that nothing was recorded yet.
        val lastShownDay = context.sharedPreferences().getInt(KEY_NEW_USER_TIMESTAMP, 0)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        var shouldShow = true
        when {
            // The first call ever records today and shows the dialog.
            lastShownDay == 0 -> {
                // 如果没有记录过，则保存当前时间戳
                context.sharedPreferences().edit().putInt(KEY_NEW_USER_TIMESTAMP, today).apply()
            }
            // For example, if the dialog was last shown on day 5, a call on day 5 returns false,
            // and a call on day 6 returns true and stores 6.
            today != lastShownDay -> { // 不是同一大
                context.sharedPreferences().edit().putInt(KEY_NEW_USER_TIMESTAMP, today).apply()
            }
            else -> { // 同一大不再显示
                shouldShow = false
            }
        }
        return shouldShow
    }

    fun shouldShowOnlyBuyPhonicsDialog(context: Context?): Boolean {
        context ?: return false
        val lastTimestamp = context.sharedPreferences().getLong(KEY_ONLY_BUY_PHONICS_TIMESTAMP, 0L)
        val currentTimestamp = System.currentTimeMillis()
        var shouldShow = true
        // This is 518,400,000 ms, which fits in an Int and is widened to Long for the comparison
        // below.
        val sixDaysMs = 6 * 24 * 60 * 60 * 1000
        // A stored 0 means the dialog was never shown, so the first call always shows it.
        if (lastTimestamp != 0L) {
            // 如果未过6天，不弹窗
            if (currentTimestamp - lastTimestamp < sixDaysMs) {
                shouldShow = false
            }
        }
        // The time is only stored when the dialog shows, so the 6-day window counts from the
        // last show.
        if (shouldShow) context.sharedPreferences().edit().putLong(KEY_ONLY_BUY_PHONICS_TIMESTAMP, currentTimestamp).apply()
        return shouldShow
    }

    /**
     * Same rule as the phonics check, but under its own key, so each category's six-day window is
     * kept separately.
     */
    fun shouldShowOnlyBuyAixDialog(context: Context?): Boolean {
        context ?: return false
        val lastTimestamp = context.sharedPreferences().getLong(KEY_ONLY_BUY_AIX_TIMESTAMP, 0L)
        val currentTimestamp = System.currentTimeMillis()
        var shouldShow = true
        val sixDaysMs = 6 * 24 * 60 * 60 * 1000
        if (lastTimestamp != 0L) {
            // 如果未过6天，不弹窗
            if (currentTimestamp - lastTimestamp < sixDaysMs) {
                shouldShow = false
            }
        }
        if (shouldShow) context.sharedPreferences().edit().putLong(KEY_ONLY_BUY_AIX_TIMESTAMP, currentTimestamp).apply()
        return shouldShow
    }

    /**
     * Same six-day rule again, with a separate key for users who bought both courses.
     */
    fun shouldShowBothAixPhonicsDialog(context: Context?): Boolean {
        context ?: return false
        val lastTimestamp = context.sharedPreferences().getLong(KEY_BOTH_AIX_PHONICS_TIMESTAMP, 0L)
        val currentTimestamp = System.currentTimeMillis()
        var shouldShow = true
        val sixDaysMs = 6 * 24 * 60 * 60 * 1000
        if (lastTimestamp != 0L) {
            // 如果未过6天，不弹窗
            if (currentTimestamp - lastTimestamp < sixDaysMs) {
                shouldShow = false
            }
        }
        if (shouldShow) context.sharedPreferences().edit().putLong(KEY_BOTH_AIX_PHONICS_TIMESTAMP, currentTimestamp).apply()
        return shouldShow
    }
}
