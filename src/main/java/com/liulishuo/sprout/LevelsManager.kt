/*
 * Works out the user's level from cloud settings, local shared preferences and a levels API,
 * falling back to an age-based recommendation. init must run before anything that touches context,
 * because context is lateinit. getCurrentLevel tries the stored values first and calls the network
 * only when none of them yields a level. updateCurrentLevel writes to both the cloud setting and
 * local preferences, and getCurrentLevel later reads both back.
 */
package com.liulishuo.sprout

import android.annotation.SuppressLint
import android.content.Context
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.TimeUtil
import com.liulishuo.sprout.utils.sharedPreferences
import io.reactivex.Single
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date

@SuppressLint("StaticFieldLeak")
object LevelsManager : ILevelsManager {

    /**
     * Upper cap on the level; it is also the result whenever fetching the unlocked level fails.
     */
    private val MAX_PHONICS_LEVEL = 4

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context
    }

    @SuppressLint("CheckResult")
    override fun updateCurrentLevel(level: Int) {
        // The cloud write is fire-and-forget: success and error are both ignored, so a failed
        // cloud save is silent while the local copy below still updates.
        UserExtra.cloudSetting.edit().putInt("phonicsCurrentLevel", level).commitAsync()
            .subscribe(Action { }, Consumer { })

        context.sharedPreferences().edit().putInt("level", level).apply()
    }

    /**
     * The seed value -1 is discarded. The create/flatMap pair defers the API call until
     * subscription, and turns a throw while building the service into MAX_PHONICS_LEVEL.
     */
    override fun getUnLockLevel(): Single<Int> = Single.create<Int> {
        it.onSuccess(-1)
    }.flatMap {
        try {
            Api.createService(LevelsApi::class.java)
                .fetchLevels()
                .map { levels ->
                    var value = -1
                    // Keeps the highest level whose state is not 1. For example, levels 1, 2 and 3
                    // with states 3, 2 and 1 give 2. An empty list, or one where every state is 1,
                    // gives -1 rather than the cap.
                    levels.forEach { level ->
                        if (level.state != 1 && value < level.level) {
                            value = level.level
                        }
                    }
                    value
                }
                .onErrorReturn {
                    MAX_PHONICS_LEVEL
                }
        } catch (e: Exception) {
            Single.just(MAX_PHONICS_LEVEL)
        }
    }

    override fun getCurrentLevel(): Single<Int> = Single
        .create<Int> {
            // -1 marks a missing value in every read below.
            val currentLevel = UserExtra.cloudSetting.getInt("phonicsCurrentLevel", -1)
            val dailyTaskLevel = UserExtra.cloudSetting.getInt("phonicsDailyTaskLevel", -1)
            val dailyTaskLevelEffectiveDate = UserExtra.cloudSetting
                .getString("phonicsDailyTaskLevelEffectiveDate", "")
            // Values above 100 are treated as corrupt cloud data and end the stream with an error
            // instead of a level.
            if (currentLevel > 100 || dailyTaskLevel > 100 || dailyTaskLevel > 100) {
                it.onError(IllegalStateException("云盘获取数据错误 错误"))
                return@create
            }
            SproutLog.i(
                "LevelsManager_getCurrentLevel",
                "currentLevel: $currentLevel ;dailyTaskLevel: $dailyTaskLevel ;dailyTaskLevelEffectiveDate: $dailyTaskLevelEffectiveDate"
            )
            var level = currentLevel
            // A saved current level skips both early returns. Otherwise, if the daily-task level
            // or its date is missing, the locally stored level, possibly -1, is emitted directly.
            when {
                currentLevel != -1 -> {
                }
                dailyTaskLevel == -1 -> {
                    level = context.sharedPreferences().getInt("level", -1)
                    it.onSuccess(level)
                    return@create
                }
                dailyTaskLevelEffectiveDate.isNullOrEmpty() -> {
                    level = context.sharedPreferences().getInt("level", -1)
                    it.onSuccess(level)
                    return@create
                }
            }
            // Reached with a saved current level or with both daily-task fields present. A
            // daily-task level that TimeUtil says is in effect overrides the current level and is
            // persisted. For example, current 2 with daily 3 in effect gives 3, while current -1
            // with daily 3 not in effect emits -1.
            if (dailyTaskLevel != -1
                && !dailyTaskLevelEffectiveDate.isNullOrEmpty()
                && TimeUtil.isEffective(dailyTaskLevelEffectiveDate)
            ) {
                updateCurrentLevel(dailyTaskLevel)
                level = dailyTaskLevel
            }
            it.onSuccess(level)
        }
        .flatMap { level: Int ->
            if (level != -1) {
                Single.just(level)
            } else {
                try {
                    Api.createService(LevelsApi::class.java)
                        .fetchLevels()
                        .map { levels ->
                            var maxCompleteLevel = -1
                            // Tracks the level after the highest completed one (state 3); for
                            // example, completed levels 1 and 2 give 3.
                            levels.forEach { level ->
                                if (level.state == 3 && maxCompleteLevel < (level.level + 1)) {
                                    maxCompleteLevel = level.level + 1
                                }
                            }
                            SproutLog.i("User_maxComplete_Level", maxCompleteLevel.toString())
                            var apiLevel = -1
                            // With no completed level, the level is recommended from the child's
                            // age instead.
                            if (maxCompleteLevel == -1) {
                                apiLevel = calculateRecommendLevel()
                                SproutLog.i("User_Recommend_Level", apiLevel.toString())
                            } else {
                                // Takes the highest level whose state is not 1, then keeps the
                                // smallest of the next-after-completed level, that value and
                                // MAX_PHONICS_LEVEL. For example, completed 2 (giving 3), highest
                                // unlocked 4 and cap 4 yield 3.
                                levels.forEach { level ->
                                    if (level.state != 1 && apiLevel < level.level) {
                                        apiLevel = level.level
                                    }
                                }
                                apiLevel = Collections.min(arrayListOf(maxCompleteLevel, apiLevel, this.MAX_PHONICS_LEVEL))
                                SproutLog.i("getCurrentLevel", apiLevel.toString())
                            }
                            apiLevel
                        }
                        .onErrorReturn {
                            // Any API failure falls back to the age-based recommendation.
                            val currentLevel = calculateRecommendLevel()
                            SproutLog.i("getCurrentLevel_ErrorReturn", currentLevel.toString())
                            currentLevel
                        }
                } catch (e: Exception) {
                    // Exceptions thrown while building the request fall back to level 1.
                    SproutLog.i("getCurrentLevel_ExceptionReturn", "1")
                    Single.just(1)
                }
            }
        }

    /**
     * Blocks the calling thread until the user lookup completes, then looks only at the last
     * child. A child aged five or more with schoolAge 2 gets 2; everyone else, including no user
     * or no children, gets 1.
     */
    private fun calculateRecommendLevel(): Int {
        val userMaybe = UserManager.getUserMaybe()
        val user = userMaybe.blockingGet()
        val recommendLevel: Int
        if (user != null) {
            val children = user.children
            if (children != null && children.isNotEmpty()) {
                val birthday = children.last().birthday
                // The birthday must be in yyyy-MM-dd form, otherwise parse throws ParseException.
                val ageDiff = TimeUtil.yearsBetween(SimpleDateFormat("yyyy-MM-dd").parse(birthday), Date())
                //满5岁且schoolAge为2时推荐Level 2，否则推荐Level 1
                recommendLevel = if (ageDiff >= 5 && children.last().schoolAge == 2) {
                    2
                } else {
                    1
                }
            } else {
                recommendLevel = 1
            }
        } else {
            recommendLevel = 1
        }
        return recommendLevel
    }
}
