/*
 * Drives the course tab as an Orbit MVI view model: each public UI event runs in its own intent,
 * and most of them hand off to extension functions imported under alias names. Loading the page
 * starts the course data request and the common dialog request. When a cached success state is
 * processed, the list's scroll position is restored to the last studied trial session. Trial entry
 * clicks pick a navigation target from the user's package type and trial session. The study report
 * tip is shown at most once, because a shared preferences flag gates it. All screen state lives in
 * the container's PageState.
 */
package com.liulishuo.sprout.course.business

import android.text.TextUtils
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.UserType
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.NavigateType
import com.liulishuo.sprout.course.business.clearScrollPosition as clearScrollPositionAction
import com.liulishuo.sprout.course.business.onCloseJoinCancelClick as closeJoinCancelClickAction
import com.liulishuo.sprout.course.business.onCloseJoinGroupClick as closeJoinGroupClickAction
import com.liulishuo.sprout.course.business.onCoinClick as coinClickAction
import com.liulishuo.sprout.course.business.onCoinShow as coinShowAction
import com.liulishuo.sprout.course.business.onEntryGameClick as entryGameClickAction
import com.liulishuo.sprout.course.business.onEntryHistoryClick as entryHistoryClickAction
import com.liulishuo.sprout.course.business.onJoinGroupClick as joinGroupClickAction
import com.liulishuo.sprout.course.business.onJoinGroupShow as joinGroupShowAction
import com.liulishuo.sprout.course.business.onPunchInClick as punchInClickAction
import com.liulishuo.sprout.course.business.onPunchInShow as punchInShowAction
import com.liulishuo.sprout.course.business.onReBuyClick as reBuyClickAction
import com.liulishuo.sprout.course.business.onToPurchaseClick as toPurchaseClickAction
import com.liulishuo.sprout.course.business.onToPurchaseShow as toPurchaseShowAction
import com.liulishuo.sprout.course.business.onTrialEntryShow as trialEntryShowAction
import com.liulishuo.sprout.course.business.playAssetAudio as playAssetAudioAction
import com.liulishuo.sprout.course.business.requestCourseData as requestCourseDataAction
import com.liulishuo.sprout.course.datasource.ICourseRepository
import com.liulishuo.sprout.course.datasource.ITodayCourseRepository
import com.liulishuo.sprout.course.datasource.TodayCourseRepository
import com.liulishuo.sprout.course.ui.viewholder.ICourseJoinClass
import com.liulishuo.sprout.course.ui.viewholder.ICourseRestTime
import com.liulishuo.sprout.course.ui.viewholder.ICourseTrialEntry
import com.liulishuo.sprout.course.ui.viewholder.ITodayCourse
import com.liulishuo.sprout.course.ui.viewholder.reportPageAction
import com.liulishuo.sprout.homepage.base.datasource.CommonDialogRepository
import com.liulishuo.sprout.homepage.base.datasource.ICommonDialogRepository
import com.liulishuo.sprout.homepage.datasource.IUserPackageRepository
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.mvi.BaseViewModel
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.mvi.PageState
import com.liulishuo.sprout.mvi.SideEffect
import com.liulishuo.sprout.trailsession.TrailSessionListSideEffect
import com.liulishuo.sprout.trailsession.TrailSessionRepository
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.getAixTrialBootUrl
import com.liulishuo.sprout.utils.sharedPreferences
import kotlinx.coroutines.delay
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.postSideEffect
import org.orbitmvi.orbit.syntax.simple.reduce

/**
 * Implements the four view holder callback interfaces, so list items can call back into it
 * directly. The dialog and today-course repositories default to the CommonDialogRepository object
 * and a new TodayCourseRepository.
 */
class CourseViewModel(
    internal val courseRepository: ICourseRepository,
    internal val userPackageRepository: IUserPackageRepository,
    internal val trailSessionRepository: TrailSessionRepository,
    internal val commonDialogRepository: ICommonDialogRepository = CommonDialogRepository,
    internal val todayCourseRepository: ITodayCourseRepository = TodayCourseRepository()
) : BaseViewModel(), ICourseJoinClass, ICourseRestTime, ICourseTrialEntry, ITodayCourse {

    /**
     * Both calls launch separate intents, so the dialog request does not wait for course data. Any
     * ordering between them comes only from the delay inside requestCourseDialogData.
     */
    override fun loadPageData() = intent {
        requestCourseData()
        requestCourseDialogData()
    }

    /**
     * Only a Success state with a stored last study id is changed; every other state is returned
     * as the base class produced it. If the id matches no session item, scrollPosition becomes -1.
     */
    override suspend fun processCache(cache: PageState): PageState {
        val state = super.processCache(cache)
        if (state !is CourseState.Success) return state
        val sessionId = trailSessionRepository.fetchLastStudyId() ?: return state
        val index = findItemIndexById(sessionId, state.courseBaseModels)
        return state.copy(scrollPosition = index)
    }

    /**
     * isSilent defaults to false and is passed through unchanged to the imported action.
     */
    fun requestCourseData(isSilent: Boolean = false) = intent {
        requestCourseDataAction(isSilent)
    }

    /**
     * The empty branch is the no-wait path for a missing package, Free or AixTrial users. Every
     * other user type waits 4000 ms first.
     */
    private fun requestCourseDialogData() = intent {
        val up = userPackageRepository.getPackage(false)
        if (up == null || up.userType == UserType.Free || up.userType == UserType.AixTrial) {

        } else {
            // 部分用户需要等与课程状态请求结束后再请求显示弹窗；
            // 非会员少花一个免死金牌，可直接显示；
            delay(4000)
        }
        // A null dialog ends the intent quietly, with no side effect posted.
        val dialog = commonDialogRepository.getCommonDialogData(MainTab.COURSE_TAB) ?: return@intent
        postSideEffect(CourseSideEffect.NavigateToShowCommonDialog(dialog))
    }

    /**
     * The coin handlers pass the syntax receiver explicitly, while handlers such as the punch-in
     * ones use it implicitly as an extension receiver.
     */
    fun onCoinShow() = intent {
        coinShowAction(this)
    }

    fun onCoinClick() = intent {
        coinClickAction(this)
    }

    fun onPunchInShow() = intent {
        punchInShowAction()
    }

    fun onPunchInClick() = intent {
        punchInClickAction()
    }

    override fun onJoinClick(isTrial: Boolean) = intent {
        joinGroupClickAction(this, isTrial)
    }

    override fun onJoinGroupShow(isTrial: Boolean) = intent {
        joinGroupShowAction(isTrial)
    }

    override fun onDeleteClick() = intent {
        closeJoinGroupClickAction(this)
    }

    override fun onToPurchaseClick(targetUrl: String) = intent {
        toPurchaseClickAction(targetUrl)
    }

    override fun onToPurchaseShow() = intent {
        toPurchaseShowAction()
    }

    /**
     * The tracking event "1053" is posted before the package lookup, so it is sent even when the
     * lookup returns null and the click does nothing else.
     */
    override fun onTrialEntryClick() = intent {
        postSideEffect(buildTrack("1053"))
        val up = userPackageRepository.getPackage() ?: return@intent
        // AixTrial users with no trial session, or an expired one, go to the boot web page; with a
        // live session they open the trial entry. Any other user type opens the trial entry only
        // if it has an aixTrialSession; otherwise nothing happens.
        when {
            up.userType == UserType.AixTrial -> {
                val trialSession = up.aixTrialSession
                when {
                    trialSession == null -> {
                        postSideEffect(
                            CommonSideEffect.Navigate(
                                type = NavigateType.Web,
                                page = SproutAppConfig.Route.getAixTrialBootUrl()
                            )
                        )
                    }
                    trialSession.isExpired() -> {
                        postSideEffect(
                            CommonSideEffect.Navigate(
                                type = NavigateType.Web,
                                page = SproutAppConfig.Route.getAixTrialBootUrl()
                            )
                        )
                    }
                    else -> {
                        postSideEffect(CourseSideEffect.NavigateToTrialEntry)
                    }
                }
            }
            // Reached only when the user type is not AixTrial, so session expiry is not checked
            // here.
            up.aixTrialSession != null -> {
                postSideEffect(CourseSideEffect.NavigateToTrialEntry)
            }
        }
    }

    override fun onTrialEntryShow() = intent {
        trialEntryShowAction()
    }

    fun onCloseJoinCancelClick() = intent {
        closeJoinCancelClickAction()
    }

    /**
     * The hall show state is persisted before the reducer runs, so the stored flag is set even if
     * the reduce does not change the visible state.
     */
    fun onCloseJoinConfirmClick() = intent {
        courseRepository.setHallShowState(true)
        reduce(CloseJoinConfirmReducer)
    }

    companion object {
        private const val TAG = "CourseViewModel"
    }

    fun clearScrollPosition() = intent {
        clearScrollPositionAction(this)
    }

    /**
     * Scans in order and returns the first matching index, or -1. Only TrailSessionAix and
     * TrailSessionPhonics items can match. The return inside the inline forEachIndexed exits this
     * function. Example: for [header, Phonics "a", Aix "b"] and id "b", the result is 2.
     */
    private fun findItemIndexById(id: String, list: List<ItemModel>): Int {
        var selectIndex = -1
        list.forEachIndexed { index, baseModel ->
            val result = when (baseModel) {
                is ItemModel.TrailSessionAix -> {
                    baseModel.id == id
                }
                is ItemModel.TrailSessionPhonics -> {
                    baseModel.id == id
                }
                else -> {
                    false
                }
            }
            if (result) {
                selectIndex = index
                return selectIndex
            }
        }
        return selectIndex
    }

    /**
     * An Aix item qualifies only when it has a lesson report. A Phonics item qualifies only when
     * its studyReportUrl is neither null nor empty. Any other item type is ignored.
     */
    fun onStudyReportTipShow(itemModel: ItemModel) = intent {
        if (itemModel is ItemModel.TrailSessionAix) {
            if (itemModel.hasLessonReport) {
                handleTip(itemModel.id)
            }
        } else if (itemModel is ItemModel.TrailSessionPhonics) {
            if (!TextUtils.isEmpty(itemModel.studyReportUrl)) {
                handleTip(itemModel.id)
            }
        }
    }

    /**
     * The flag key is shared by every id, so only the first qualifying item ever gets a tip. After
     * that, every call returns at once.
     */
    private suspend fun SimpleSyntax<PageState, SideEffect>.handleTip(id: String) {
        val application = SproutApplication.instance
        val sp = application.sharedPreferences()
        val hasShow = sp.getBoolean("study_tip_has_show", false)
        if (hasShow) {
            return
        } else {
            // The tip is posted one second after the check, and the flag is written only after
            // posting.
            delay(1000)
        }
        val tips = TrailSessionListSideEffect.ShowStudyReportTips(id)
        postSideEffect(tips)
        application.sharedPreferences().edit().putBoolean("study_tip_has_show", true).apply()
    }

    /**
     * runCatching swallows failures from reporting, fetching or reducing. On any failure the state
     * stays as it was.
     */
    override fun onLearnMoreClick() = intent {
        runCatching {
            reportPageAction("click_learn_more")
            // refresh = true is passed on every learn-more click, so each click requests the data
            // again rather than reusing an earlier result.
            val data = todayCourseRepository.getTodayCourseUIData(refresh = true)
            reduce { learnMoreReducer(state, data) }
        }
    }

    override fun onGameEntryClick() = intent {
        entryGameClickAction(this)
    }

    override fun onHistoryEntryClick() = intent {
        entryHistoryClickAction(this)
    }

    /**
     * The action takes packageLevel first, the reverse of this method's parameter order.
     */
    override fun onReBuyClick(tagUrl: String, packageLevel: Int) = intent {
        reBuyClickAction(packageLevel, tagUrl)
    }

    /**
     * Writes through the repository only; no state is reduced.
     */
    override fun setHallShown() = intent {
        todayCourseRepository.setHallShown()
    }

    /**
     * The asset name is forwarded unchanged.
     */
    override fun playAssetAudio(assetName: String) = intent {
        playAssetAudioAction(assetName)
    }

}
