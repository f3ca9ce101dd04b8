/*
 * Defines the serializable item models for a mixed list, one subclass per kind of row. Each
 * subclass passes its own fixed ItemType to the sealed parent. The two trial-session rows share
 * the nested Status and AixClassType enums. Rows with no data are singleton objects, while the
 * course rows wrap models from other packages unchanged.
 */
package com.liulishuo.sprout.adapter

import androidx.annotation.Keep
import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.course.datasource.ExpireRemind
import com.liulishuo.sprout.homepage.home.today_course.TodayCourseData
import com.liulishuo.sprout.jsonparse.StrictKeeppable
import kotlinx.serialization.Serializable

@Serializable
sealed class ItemModel(val itemType: ItemType) {


    @Serializable
    data class TrailSessionHeader(
        val showPlanRedDot: Boolean,
        val showWarmUpRedDot: Boolean
    ) : ItemModel(ItemType.TrailSessionHeader)


    /**
     * Shared by both trial-session models for each study or practice step.
     */
    enum class Status {
        Locked,
        Unlocked,
        Finished
    }


    @Keep
    enum class AixClassType {
        // Constant names are serialized by name; do not rename
        xclass,
        aiclass,
        yclass,
        homework,
        preview,
        training
    }


    /**
     * Study and practice are tracked in parallel, each with its own status, launch parameter and
     * class type; the parameters and class types may be null.
     */
    @Serializable
    data class TrailSessionAix(
        val id: String,
        val levelTitle: String,
        val title: String,
        val coverUrl: String,
        val studyStatus: Status,
        val practiceStatus: Status,
        val starCount: Int,
        val studyLaunchParam: String?,
        val practiceLaunchParam: String?,
        val studyClassType: AixClassType?,
        val practiceClassType: AixClassType?,
        val isExpired: Boolean,
        val hasLessonReport: Boolean,
        val showStudyReportDot: Boolean,
        val showStudyReport: Boolean
    ) : ItemModel(ItemType.TrailSessionAix)


    /**
     * Only a study step is tracked here, with a nullable report URL in place of the Aix model's
     * hasLessonReport flag.
     */
    @Serializable
    data class TrailSessionPhonics(
        val id: String,
        val levelTitle: String,
        val title: String,
        val coverUrl: String,
        val studyStatus: Status,
        val studyLaunchParam: String?,
        val isExpired: Boolean,
        val studyReportUrl: String?,
        val showStudyReportDot: Boolean,
        val showStudyReport: Boolean
    ) : ItemModel(ItemType.TrailSessionPhonics)


    /**
     * The only subclass here that also implements StrictKeeppable.
     */
    @Serializable
    data class CourseRestTimeModel(
        val aixTrialSession: UserPackageManager.AixTrialSession,
        val expireRemind: ExpireRemind
    ) : ItemModel(ItemType.CourseRestTime), StrictKeeppable

    @Serializable
    data class CourseJoinClassModel(
        val userPackage: UserPackageManager.UserPackage
    ) : ItemModel(ItemType.CourseJoinClass)

    /**
     * Carries no fields, so one shared instance stands for every row of this type.
     */
    @Serializable
    object CourseLiveEntryModel : ItemModel(ItemType.CourseLiveEntry)

    @Serializable
    data class CourseTodayModel(
        val uiData: TodayCourseData
    ) : ItemModel(ItemType.CourseTodayCourse)

    @Serializable
    object CourseTrialEntryModel : ItemModel(ItemType.CourseTrialEntry)

    @Serializable
    object CommonTailLogoModel : ItemModel(ItemType.CommonTailLogo)

    @Serializable
    data class ExtensionLesson(
        val id: String,
        val title: String,
        val coverUrl: String,
        val supportFreeToPick: Boolean,
        val supportGroupBuy: Boolean,
        val isVip: Boolean,
        val num: String
    ) : ItemModel(ItemType.ExtensionLesson)
}
