/*
 * Implements IStorage on top of Android preferences. Plain key/value strings go to the app's
 * shared preferences, saveValue and readValue use the secure preferences, and phonics level data
 * is split between LevelsManager and the UserExtra.cloudSetting preferences. getPhonicsParameters
 * reads back what setCurrentLevel writes and pairs it with the first child of the logged-in user.
 * getPhonicsParameters and getUser block on Rx calls, so they wait on the calling thread.
 */
package com.liulishuo.sprout.jsbridge

import android.annotation.SuppressLint
import android.content.Context
import com.liulishuo.sprout.LevelsManager
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserExtra
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.utils.getSecurePreferences

class Storage(val context: Context) : IStorage {
    override fun setCurrentLevel(levels: StorageJsBridge.UpdateChildInfoParam.Phonics) {
        SproutLog.i("phonics_setCurrentLevel", "$levels")

        val preferences = with(UserExtra.cloudSetting) {
            edit()
        }

        // Every field is optional, and a null field leaves the stored value unchanged.
        levels.currentLevel?.let {
            LevelsManager.updateCurrentLevel(it)
        }

        levels.dailyTaskLevel?.let {
            preferences.putInt("phonicsDailyTaskLevel", it)
        }

        levels.dailyTaskLevelEffectiveDate?.let {
            preferences.putString("phonicsDailyTaskLevelEffectiveDate", it)
        }

        levels.studyScheduleID?.let {
            preferences.putInt("phonicsStudyScheduleID", it)
        }

        // The edits are committed asynchronously, and a failed commit is only logged.
        preferences.commitAsync().subscribe(
            {
                SproutLog.i("phonics_setCurrentLevel", "success")
            },
            {
                SproutLog.e("phonics_setCurrentLevel", "commit failed: $levels", it)
            }
        )
    }

    @SuppressLint("ApplySharedPref")
    override fun put(key: String, value: String?) {
        // This commits synchronously, and a null value removes the key, as
        // SharedPreferences.putString does.
        context.sharedPreferences().edit().putString(key, value).commit()
    }

    override fun get(key: String): String? {
        return context.sharedPreferences().getString(key, null)
    }

    @SuppressLint("ApplySharedPref")
    override fun saveValue(key: String, value: String?) {
        // A null value removes the key with an async apply; a non-null value is committed
        // synchronously.
        if (value == null) {
            context.getSecurePreferences().edit().remove(key).apply()
        } else {
            context.getSecurePreferences().edit().putString(key, value).commit()
        }
    }

    override fun readValue(key: String): String? {
        return context.getSecurePreferences().getString(key, null)
    }

    override fun getPhonicsParameters(): PhonicsParameters {
        val currentLevel = with(UserExtra.cloudSetting) {
            val level = LevelsManager.getCurrentLevel().blockingGet()

            StorageJsBridge.UpdateChildInfoParam.Phonics(
                currentLevel = level,
                dailyTaskLevel = getInt("phonicsDailyTaskLevel", -1).let {
                    // A stored -1 means no daily task level was ever set, so the current level is
                    // used instead: with level 3 and nothing stored, dailyTaskLevel is 3. The date
                    // defaults to an empty string and the schedule ID to -1.
                    if (it == -1) {
                        level
                    } else {
                        it
                    }
                },
                dailyTaskLevelEffectiveDate = getString("phonicsDailyTaskLevelEffectiveDate", ""),
                studyScheduleID = getInt("phonicsStudyScheduleID", -1)
            )
        }

        SproutLog.i("getChild_currentLevel", "$currentLevel")

        val user = UserManager.getUserMaybe().blockingGet()

        // Requires a logged-in user with at least one child; otherwise this line throws.
        val child = user?.children?.first()!!

        return PhonicsParameters(child, currentLevel)
    }

    override fun getUser(): User {
        return UserManager.getUserMaybe().blockingGet()
            ?: throw IllegalStateException("no user is logged in")
    }
}
