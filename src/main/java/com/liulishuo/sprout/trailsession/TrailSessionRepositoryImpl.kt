/*
 * Builds the trial session screen model from two network calls and local preferences, and stores
 * the small flags that screen changes. loadTrailSession fetches the current level, then that
 * level's lessons, and turns aix lessons and phonics sessions into one list of items numbered by
 * day. The red-dot flags and the last study id live in app preferences written by the other
 * methods. Report dots are read from a separate preferences store keyed by lesson or milestone id.
 */
package com.liulishuo.sprout.trailsession

import android.text.TextUtils
import com.google.gson.JsonObject
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.homepage.datasource.UserPackageRepository
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.utils.appPreferences
object TrailSessionRepositoryImpl : TrailSessionRepository {
    private val api = Api.createService(TrailSessionApi::class.java)
    /**
     * Created once when the object is first used; the clear and mark methods write through it,
     * while loadTrailSession reads the red-dot flags back through appPreferences() again.
     */
    private val sp = SproutApplication.instance.appPreferences()

    /**
     * Writes false so the plan red dot, which reads as true while the key is unset, stays off on
     * later loads.
     */
    override suspend fun clearPlanRedDot() {
        sp.edit().putBoolean("planRedDot", false).apply()
    }

    override suspend fun clearWarmUpRedDot() {
        sp.edit().putBoolean("warmUpRedDot", false).apply()
    }

    /**
     * Returns null until markStudyReportRead has stored an id.
     */
    override suspend fun fetchLastStudyId(): String? {
        return sp.getString("lastStudyId", null)
    }

    override suspend fun markStudyReportRead(studyId: String) {
        sp.edit().putString("lastStudyId", studyId).apply()
    }

    override suspend fun loadTrailSession(): TrailSession {
        // The lesson request needs the level id from this call, so the two calls run one after the
        // other.
        val firstLevel = api.fetchCurrentLevel()
        val trail = api.fetchTrailSessionLessons(firstLevel.levelId)
        // False when there is no required package or it has no aix trial session.
        val trial = UserPackageRepository.getRequiredPackage()?.aixTrialSession?.isExpired() ?: false
        return TrailSession(
            firstLevel.levelId,
            prepareLesson = ItemModel.TrailSessionHeader(
                SproutApplication.instance.appPreferences().getBoolean("planRedDot", true),
                SproutApplication.instance.appPreferences().getBoolean("warmUpRedDot", true)
            ),
            lessons = ArrayList<ItemModel>()
                .apply {
                    // Day numbering continues from the aix lessons into the phonics sessions
                    var index = 0
                    // index is incremented before each item is built, so the first lesson is Day
                    // 1; with three aix lessons, the first phonics session becomes Day 4.
                    addAll(trail.aixLessons?.map {
                        index++
                        var detail: String? = null
                        var detail2: String? = null
                        // The study slot takes the first class state of type 1, 2 or 4, and the
                        // practice slot takes the first of type 3. A missing state leaves its slot
                        // Locked, with no launch parameter and no class type.
                        val pair = it.classStates.filter { it.classType == 1 || it.classType == 2 || it.classType == 4 }.firstOrNull()
                        val pair2 = it.classStates.filter { it.classType == 3 }.firstOrNull()
                        var status: ItemModel.Status = ItemModel.Status.Locked
                        val type: ItemModel.AixClassType?
                        if (pair != null) {
                            status = pair.classState.toStatus()
                            // Launch parameters are built only for reachable classes, so a locked
                            // slot passes null and cannot be started.
                            if (status != ItemModel.Status.Locked) {
                                val json = JsonObject()
                                json.addProperty("course", "aix")
                                val detailJson = JsonObject()
                                detailJson.addProperty("lessonId", it.lessonId)
                                detailJson.addProperty("levelId", it.levelId)
                                detailJson.addProperty("classType", pair.classType)
                                detailJson.addProperty("isTrailSession", 1)
                                // Only type 4 carries its raw class state in the launch detail.
                                if (pair.classType == 4) {
                                    detailJson.addProperty("classState", pair.classState)
                                }
                                json.add("detail", detailJson)
                                detail = json.toString()
                            }
                            type = pair.classType.toAixClassType()
                        } else {
                            type = null
                        }
                        var status2: ItemModel.Status = ItemModel.Status.Locked
                        val type2: ItemModel.AixClassType?
                        if (pair2 != null) {
                            status2 = pair2.classState.toStatus()
                            if (status2 != ItemModel.Status.Locked) {
                                val json = JsonObject()
                                json.addProperty("course", "aix")
                                val detailJson = JsonObject()
                                detailJson.addProperty("lessonId", it.lessonId)
                                detailJson.addProperty("levelId", it.levelId)
                                detailJson.addProperty("classType", pair2.classType)
                                detailJson.addProperty("isTrailSession", 1)
                                json.add("detail", detailJson)
                                detail2 = json.toString()
                            }
                            // pair2 is always type 3 here, so this maps to homework.
                            type2 = pair2.classType.toAixClassType()
                        } else {
                            type2 = null
                        }
                        // The report dot shows only when the lesson has a report and its
                        // "id=<lessonId>" flag in the other preferences store is unset or true;
                        // the report link shows once either slot is Finished.
                        ItemModel.TrailSessionAix(
                            id = it.lessonId,
                            levelTitle = "体验版 ${firstLevel.level} Day ${index}",
                            title = it.titleCn,
                            coverUrl = it.coverPictureUrl,
                            studyStatus = status,
                            practiceStatus = status2,
                            starCount = it.aihomeworkScore,
                            studyLaunchParam = detail,
                            practiceLaunchParam = detail2,
                            practiceClassType = type2,
                            studyClassType = type,
                            isExpired = trial,
                            hasLessonReport = it.hasLessonReport,
                            showStudyReportDot = SproutApplication.instance.sharedPreferences().getBoolean("id=${it.lessonId}", true) && it.hasLessonReport,
                            showStudyReport = status == ItemModel.Status.Finished || status2 == ItemModel.Status.Finished,
                        )
                    } ?: emptyList())
                    // Phonics sessions have a single study slot; its launch parameter uses a fixed
                    // classType of 1 and is null while the session is locked.
                    addAll(trail.phonicsSessions?.map {
                        index++
                        ItemModel.TrailSessionPhonics(
                            id = it.milestoneId,
                            levelTitle = "体验版 ${firstLevel.level} Day ${index}",
                            title = it.title,
                            coverUrl = it.coverImageUrl,
                            studyStatus = it.state.toStatus(),
                            studyLaunchParam = if (it.state.toStatus() != ItemModel.Status.Locked) {
                                JsonObject().apply {
                                    addProperty("course", "phonics")
                                    add("detail", JsonObject().apply {
                                        addProperty("levelId", it.level)
                                        addProperty("milestoneId", it.milestoneId)
                                        addProperty("sessionId", it.sessionId)
                                        addProperty("classType", 1)
                                        addProperty("isTrailSession", 1)
                                    })
                                }.toString()
                            } else {
                                null
                            },
                            isExpired = trial,
                            studyReportUrl = it.studyReportUrl,
                            showStudyReportDot = (SproutApplication.instance.sharedPreferences().getBoolean("id=${it.milestoneId}", true) && !TextUtils.isEmpty(it.studyReportUrl)),
                            showStudyReport = it.state.toStatus() == ItemModel.Status.Finished
                        )
                    } ?: emptyList())
                }
        )
    }

    /**
     * Maps server state codes: 1 is Locked, 3 is Finished, and 2 or any other code, such as 0 or
     * 7, is Unlocked.
     */
    private fun Int.toStatus(): ItemModel.Status {
        return when (this) {
            1 -> ItemModel.Status.Locked
            2 -> ItemModel.Status.Unlocked
            3 -> ItemModel.Status.Finished
            else -> ItemModel.Status.Unlocked
        }
    }

    /**
     * Codes outside 1 to 6 give null, which leaves the item without a class type.
     */
    private fun Int.toAixClassType(): ItemModel.AixClassType? {
        return when (this) {
            1 -> ItemModel.AixClassType.aiclass
            2 -> ItemModel.AixClassType.xclass
            3 -> ItemModel.AixClassType.homework
            4 -> ItemModel.AixClassType.yclass
            5 -> ItemModel.AixClassType.preview
            6 -> ItemModel.AixClassType.training
            else -> null
        }
    }
}
