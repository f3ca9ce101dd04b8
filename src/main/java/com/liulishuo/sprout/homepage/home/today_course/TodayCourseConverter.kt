package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserPackageManager
import kotlin.math.ceil

/*
 * Turns the today-course answer (lessons, package, texts, punch-in, hall state, events) into the
 * rows of the two lists and the flags of the page, so that the study home and the course tab show
 * the same lessons in the same way.
 */

// Class types of an aix lesson
private const val AIX_CLASS_AI = 1
private const val AIX_CLASS_PREVIEW = 5
private const val AIX_CLASS_PRACTICE = 3
private const val AIX_CLASS_Y = 4
private const val AIX_CLASS_TRAINING = 6

// Class types of a phonics lesson
private const val PHONICS_CLASS_EPISODE = 1
private const val PHONICS_CLASS_ASSESSMENT = 2
private const val PHONICS_CLASS_PLAYGROUND = 3

// Class states: 1 locked, 2 unlocked, 3 finished
private const val CLASS_STATE_LOCKED = 1
private const val CLASS_STATE_FINISHED = 3

private const val SECONDS_OF_DAY = 60 * 60 * 24

// Rebuy texts switch from "more than" to "less than" this many days left, unless the text config
// gives its own measure.
private const val DEFAULT_EXPIRE_DAYS = 15

/**
 * One row per aix lesson: training lessons (class type 6) list their segment practices, other
 * known types are Normal, or Finish once learned; an unknown type is UnSupport.
 */
fun toMainList(
    courseModel: TodayCourseModel,
    userPackage: UserPackageManager.UserPackage,
    textData: TodayCourseTextModel
): List<Pair<MainAdapter.Type, Any?>> {
    val needToBuy = userPackage.aixExpired()
    val packageLevel = userPackage.aix?.packageLevel ?: userPackage.packageLevel
    return courseModel.aix?.classes.orEmpty().map { lesson ->
        val locked = lesson.classState == CLASS_STATE_LOCKED
        when (lesson.classType) {
            AIX_CLASS_TRAINING -> MainAdapter.Type.Training to ItemTodayCourseMainTrainingController.UIData(
                title = lesson.lessonTitleCn,
                level = lesson.levelTitle,
                childList = lesson.segmentPracticeStates.orEmpty().map { practice ->
                    ItemTodayCourseMainTrainingChildController.UIData(
                        img = practice.coverPictureUrl,
                        title = practice.desc,
                        subTitle = lesson.lessonTitleCn,
                        isFinish = practice.finished,
                        starImg = if (practice.finished) R.drawable.ic_practice_star else R.drawable.ic_practice_star_disable,
                        needToBuy = needToBuy,
                        type = practice.practiceState,
                        buttonUrl = textData.buttonUrl.orEmpty(),
                        classType = lesson.classType,
                        lessonId = lesson.lessonId,
                        packageLevel = packageLevel,
                        levelId = lesson.levelId,
                        segmentPractice = practice.segmentPractice
                    )
                },
                lessonId = lesson.lessonId,
                classType = lesson.classType,
                needToBuy = needToBuy,
                showTomorrowCanLearn = locked && !needToBuy,
                showReview = lesson.originalClassState == CLASS_STATE_FINISHED
            )
            in AIX_CLASS_AI..AIX_CLASS_PREVIEW -> {
                val type = if (lesson.finished) MainAdapter.Type.Finish else MainAdapter.Type.Normal
                type to ItemTodayCourseMainController.UIData(
                    packageLevel = packageLevel,
                    enableEnterGame = !locked && !needToBuy,
                    imageUrl = lesson.coverPictureUrl,
                    title = lesson.lessonTitleCn,
                    level = lesson.levelTitle,
                    time = "Unit ${lesson.unitIdx} Lesson ${lesson.lessonIdx}",
                    isPractice = lesson.classType == AIX_CLASS_PRACTICE,
                    isPreview = lesson.classType == AIX_CLASS_PREVIEW,
                    isYClass = lesson.classType == AIX_CLASS_Y,
                    isFinish = lesson.finished,
                    needToBuy = needToBuy,
                    showTomorrowCanLearn = locked && !needToBuy,
                    isRepeatLearn = lesson.originalClassState == CLASS_STATE_FINISHED,
                    lessonId = lesson.lessonId,
                    classType = lesson.classType,
                    levelId = lesson.levelId,
                    buttonTitle = textData.buttonTitle.orEmpty(),
                    buttonUrl = textData.buttonUrl.orEmpty(),
                    buttonTxt = studyButtonText(needToBuy, lesson.finished, textData)
                )
            }
            else -> MainAdapter.Type.UnSupport to null
        }
    }
}

/**
 * One row per phonics lesson, built from the episode, assessment or playground its class type
 * names; a lesson without that part, or of an unknown type, is UnSupport.
 */
fun toSecList(
    courseModel: TodayCourseModel,
    userPackage: UserPackageManager.UserPackage,
    textData: TodayCourseTextModel
): List<Pair<SecondaryAdapter.Type, Any?>> {
    val needToBuy = userPackage.phonicsExpired()
    val packageLevel = userPackage.phonics?.packageLevel ?: userPackage.packageLevel

    fun row(
        classType: Int,
        title: String,
        level: Int,
        imageUrl: String,
        finished: Boolean,
        state: Int,
        originalState: Int,
        milestoneId: String,
        sessionId: String,
        episodeId: String
    ): Pair<SecondaryAdapter.Type, Any?> {
        val locked = state == CLASS_STATE_LOCKED
        val type = if (finished) SecondaryAdapter.Type.Finish else SecondaryAdapter.Type.Normal
        return type to ItemTodayCourseSecondaryController.UIData(
            packageLevel = packageLevel,
            enableEnterGame = !locked && !needToBuy,
            imageUrl = imageUrl,
            title = title,
            level = "Level $level",
            time = "",
            isFinish = finished,
            needToBuy = needToBuy,
            showTomorrowCanLearn = locked && !needToBuy,
            isRepeatLearn = originalState == CLASS_STATE_FINISHED,
            classType = classType,
            episodeId = episodeId,
            milestoneId = milestoneId,
            levelId = level,
            sessionId = sessionId,
            buttonTitle = textData.buttonTitle.orEmpty(),
            buttonUrl = textData.buttonUrl.orEmpty()
        )
    }

    return courseModel.phonics?.classes.orEmpty().map { lesson ->
        val episode = lesson.episode
        val assessment = lesson.assessment
        val playground = lesson.playground
        when {
            lesson.classType == PHONICS_CLASS_EPISODE && episode != null -> row(
                lesson.classType, episode.sessionTitle, episode.level, episode.coverPictureUrl,
                episode.finished, episode.state, episode.originalState,
                episode.milestoneId, episode.sessionId, episode.episodeId
            )
            lesson.classType == PHONICS_CLASS_ASSESSMENT && assessment != null -> row(
                lesson.classType, "milestone", assessment.level, assessment.coverPictureUrl,
                assessment.finished, assessment.state, assessment.originalState,
                assessment.milestoneId, "", ""
            )
            // A playground carries no state: it is open and counts as learned again once finished.
            lesson.classType == PHONICS_CLASS_PLAYGROUND && playground != null -> row(
                lesson.classType, "playground", playground.level, playground.coverPictureUrl,
                playground.finished, 0, if (playground.finished) CLASS_STATE_FINISHED else 0,
                playground.milestoneId, playground.sessionId, ""
            )
            else -> SecondaryAdapter.Type.UnSupport to null
        }
    }
}

/**
 * The page flags. The hall entry stays once the cloud has it shown and otherwise appears when the
 * day's lessons are all learned; punch-in shows only inside the punch-in window (seconds).
 */
fun toUIData(
    courseModel: TodayCourseModel,
    userPackage: UserPackageManager.UserPackage,
    mainList: List<Pair<MainAdapter.Type, Any?>>,
    secList: List<Pair<SecondaryAdapter.Type, Any?>>,
    punchInData: PunchInData,
    punchInModel: PunchInModel,
    textData: TodayCourseTextModel,
    cloudHallState: CloudHallState,
    gameActivityEvents: GameActivityEvents,
    refresh: Boolean
): TodayCourseData {
    val finishedRows = mainList.mapNotNull { rowFinished(it.second) } + secList.mapNotNull { rowFinished(it.second) }
    val finishTodayTask = finishedRows.isNotEmpty() && finishedRows.all { it }
    val nowSec = System.currentTimeMillis() / 1000
    val inPunchInWindow = nowSec in punchInData.punchInStartTime..punchInData.punchInExpireTime
    val event = gameActivityEvents.events.orEmpty().firstOrNull { nowSec in it.startAtSec..it.endAtSec }
    val reBuyText = reBuyText(userPackage, textData)
    val noAix = userPackage.aix == null

    return TodayCourseData(
        todayCourseModel = courseModel,
        packageData = userPackage,
        courseTextData = textData,
        cloudHallState = cloudHallState,
        showReBuyEntry = !noAix && reBuyText != null,
        reBuyText = reBuyText.orEmpty(),
        showGameEntry = cloudHallState.show || finishTodayTask,
        showHistoryEntry = finishedRows.any { it },
        showLearnMore = finishTodayTask,
        showMain = mainList.isNotEmpty(),
        showSecondary = secList.isNotEmpty(),
        showPunchIn = inPunchInWindow && punchInModel.punchInMissionCompleted && !punchInModel.punchedInToday,
        showToBugEntry = noAix,
        showHavePunchIn = inPunchInWindow && punchInModel.punchedInToday,
        packageLevel = userPackage.packageLevel,
        finishTodayTask = finishTodayTask,
        tagUrl = textData.tagUrl.orEmpty(),
        showGameActivityEvent = event != null,
        gameActivityEventContent = event?.desc.orEmpty(),
        gameActivityEventImg = event?.icon.orEmpty(),
        showRefreshFinish = refresh && finishTodayTask
    )
}

// Null for rows that are not lessons (UnSupport)
private fun rowFinished(row: Any?): Boolean? = when (row) {
    is ItemTodayCourseMainController.UIData -> row.isFinish
    is ItemTodayCourseMainTrainingController.UIData -> row.isAllFinished()
    is ItemTodayCourseSecondaryController.UIData -> row.isFinish
    else -> null
}

private fun studyButtonText(needToBuy: Boolean, finished: Boolean, textData: TodayCourseTextModel): String = when {
    needToBuy -> textData.buttonTitle.orEmpty()
    finished -> "重新学习"
    else -> "去学习"
}

/**
 * The text of the rebuy or buy entry, or null when the aix package needs none: expired, fewer days
 * left than the measure, or more days but no vouchers left. Users without aix get the buy text.
 */
private fun reBuyText(userPackage: UserPackageManager.UserPackage, textData: TodayCourseTextModel): String? {
    val tagDesc = textData.tagDesc
    val aix = userPackage.aix ?: return if (userPackage.phonics == null) tagDesc?.noAixNoPhonics else if (userPackage.phonicsExpired()) tagDesc?.noAixPhonicsExpired else null
    val daysLeft = ceil((aix.paidServiceRestDurationSec ?: 0).toDouble() / SECONDS_OF_DAY).toInt()
    return when {
        aix.isExpired() -> tagDesc?.aixExpired
        daysLeft <= (textData.aixExpireDaysMeasurement ?: DEFAULT_EXPIRE_DAYS) -> tagDesc?.aixFifteenDaysBelow
        (aix.voucherValidRestCnt ?: 0) <= 0 -> tagDesc?.aixFifteenDaysAboveNoTickets
        else -> null
    }
}
