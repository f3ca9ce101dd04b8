/*
 * Loads the parent center page by zipping several data source streams on the io scheduler and
 * delivering the combined result to the view on the ui scheduler. getPageAllData builds the shared
 * PatriarchCenterModel and keeps it; refreshUserInfo later reloads user, package, level and grid
 * data into that same model, so it must run only after a first page load has succeeded.
 * bindSpeakPen and fetchEarliestAixOrder are separate chains that switch the view's loading state
 * on and off around their requests. Both zips also write bind and children into the current user
 * held by UserManager.
 */
package com.liulishuo.sprout.parentcenter.contract

import android.content.Context
import com.aiedevice.sdk.account.bean.LoginData
import com.liulishuo.sprout.AbstractPresenter
import com.liulishuo.sprout.R
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.UserPackageManager.UserPackage
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.SchedulerProvider
import com.liulishuo.sprout.dmp.DMPManager.WrapIdentifier
import com.liulishuo.sprout.parentcenter.CurrentPhonicsLevel
import com.liulishuo.sprout.parentcenter.EarliestAixOrder
import com.liulishuo.sprout.parentcenter.LearnReport
import com.liulishuo.sprout.parentcenter.PatriarchCenterModel
import com.liulishuo.sprout.parentcenter.viewholder.ReportState
import com.liulishuo.sprout.speakpen.SpeakPenStateModel
import com.liulishuo.sprout.speakpen.manager.SpeakPenManager
import com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel.CurrentLevel
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.view.bannerview.model.BannerModel
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function5
import io.reactivex.functions.Function8

/**
 * Only the view is required; every other collaborator has a default. The data source default is
 * cast from resolve(), so a result that is not a ParentCenterContract.DataSource fails with
 * ClassCastException when the presenter is built.
 */
class ParentCenterPresenter(
    private val patriarchView: ParentCenterContract.View,
    private val patriarchSource: ParentCenterContract.DataSource = PatriarchDataSource().resolve() as ParentCenterContract.DataSource,
    private val schedulerProvider: SchedulerProvider = AppSchedulerProvider(),
    private val speakPenManager: SpeakPenManager = SpeakPenManager,
    private val userPackageManager: UserPackageManager = UserPackageManager
) :
    AbstractPresenter(patriarchView), ParentCenterContract.Presenter {

    /**
     * Set only in getPageAllData's onNext; refreshUserInfo reads it, and reading it before that
     * first emission throws UninitializedPropertyAccessException.
     */
    private lateinit var patriarchCenterModel: PatriarchCenterModel

    /**
     * Reloads package, user, level and grid data but reuses the learn report already in the model,
     * so the report state is recomputed from the old report. No loading state is shown for this
     * refresh.
     */
    override fun refreshUserInfo() {
        Observable.zip(userPackageManager.requestObservable(),
            patriarchSource.observeUser(),
            patriarchSource.observeCurrentLevel(),
            patriarchSource.observeCurrentPhonicsLevel(),
            patriarchSource.observeGridList(),
            Function5<UserPackage, User, CurrentLevel, CurrentPhonicsLevel, WrapIdentifier<List<GridContent>>, () -> Unit>
            { t1: UserPackage, t2: User, t3 : CurrentLevel, t4 : CurrentPhonicsLevel, t5 : WrapIdentifier<List<GridContent>> ->
                val user = UserManager.userMaybe.blockingGet()
                // The zip function runs on the io thread and blocks there while the stored user is
                // read; only bind and children are copied from the fetched user, and the rest of
                // the stored user stays as it was.
                user.bind = t2.bind
                user.children = t2.children
                UserManager.setCurrentUser(user)
                // Read inside the zip function, so a page that never loaded surfaces as an
                // exception routed to onError, which shows the error state.
                val model = patriarchCenterModel
                // Building a closure here keeps the zip function free of writes to the shared
                // model; the writes wait until onNext runs it.
                val update: () -> Unit = {
                model.apply {
                    courseValidity = t1
                    aixLevel = t3
                    phonicsLevel = t4
                    // Example: a report exists and maxSpeakingCnt is 4 gives SHOW_REPORT; a report
                    // with 0 gives SHOW_TO_LEARN; no report and packageLevel 2 gives NOT_SHOW. The
                    // same rule appears in getPageAllData and both copies must change together.
                    reportState = if (learnReport.hasReportBefore) {
                        if (learnReport.maxSpeakingCnt > 0) {
                            ReportState.SHOW_REPORT
                        } else {
                            ReportState.SHOW_TO_LEARN
                        }
                    } else {
                        // without an earlier report only package level 3 shows the learn entry
                        if (courseValidity.packageLevel == 3) {
                            ReportState.SHOW_TO_LEARN
                        } else {
                            ReportState.NOT_SHOW
                        }
                    }
                    gridList = t5
                }
                }
                update
            })
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : Observer<() -> Unit> {
                override fun onNext(t: () -> Unit) {
                    // The model update from the zip is applied here on the ui thread, then the
                    // view is told to redraw.
                    t()
                    patriarchView.showContent()
                }

                // A failure in any of the five sources, in the user read or in the model read ends
                // here, and the view gets a null model with the error flag.
                override fun onError(e: Throwable) {
                    patriarchView.showCenterModel(patriarchCenterModel = null, isError = true)
                    SproutLog.e("refreshUserInfo", "refresh user info fail", e)
                }

                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {

                }

            })
    }

    /**
     * Fetches the pen login signs, then logs in with them. doOnError logs only a failure of the
     * first step, but failures of either step reach onError, which hides loading and shows a
     * toast.
     */
    override fun bindSpeakPen(context: Context) {
        speakPenManager.observeLoginInfo()
            .doOnError {
                SproutLog.e(
                    "bindSpeakPen",
                    "get login sign fail",
                    it
                )
            }
            .flatMap {
                // phoneSign and loginSign from the login info are the only inputs to the pen
                // login.
                speakPenManager
                    .login(it.phoneSign, it.loginSign)
            }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : Observer<LoginData> {
                override fun onNext(loginData: LoginData) {
                    val userId = loginData.userId
                    val token = loginData.token
                    // The returned userId and token are stored on the SpeakPenManager object
                    // before the view is told that binding succeeded.
                    SpeakPenManager.setUserInfo(userId, token)
                    patriarchView.showBindSuccess()
                }

                // Loading turns on at subscription and turns off in onError or onComplete, not in
                // onNext.
                override fun onSubscribe(d: Disposable) {
                    patriarchView.setLoading(true)
                }

                override fun onError(e: Throwable) {
                    patriarchView.setLoading(false)
                    ToastUtil
                        .showShortResource(context, R.string.get_speak_pen_detail_fail)
                    SproutLog.e(
                        "bindSpeakPen", "speak pen login fail",
                        e
                    )
                }

                override fun onComplete() {
                    patriarchView.setLoading(false)
                }
            })
    }

    /**
     * Requests the earliest order and hands each emitted order to the view, with loading shown for
     * the whole request.
     */
    override fun fetchEarliestAixOrder(context: Context) {
        patriarchSource.observeEarliestAixOrder()
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : Observer<EarliestAixOrder> {
                override fun onNext(t: EarliestAixOrder) {
                    patriarchView.showEarliestAixOrder(t)
                }

                // On failure the view receives no order; the user sees a fixed toast and the error
                // is logged under the getEarliestAixOrder tag.
                override fun onError(e: Throwable) {
                    patriarchView.setLoading(false)
                    ToastUtil.showShort(context, "网络请求失败")
                    SproutLog.e("getEarliestAixOrder", "error", e)
                }

                override fun onComplete() {
                    patriarchView.setLoading(false)
                }

                override fun onSubscribe(d: Disposable) {
                    patriarchView.setLoading(true)
                }
            })
    }

    /**
     * Loads everything the page needs in one zip of eight sources, so the view receives a model
     * only after all eight have emitted; the first error from any of them ends the whole load.
     */
    override fun getPageAllData() {
        Observable.zip(userPackageManager.requestObservable(),
            patriarchSource.observeLearnReport(),
            patriarchSource.observeBannerModel(),
            patriarchSource.observeGridList(),
            patriarchSource.observeUser(),
            patriarchSource.observeCurrentLevel(),
            patriarchSource.observeCurrentPhonicsLevel(),
            patriarchSource.observeSpeakPenState(),
            Function8<UserPackage, LearnReport, BannerModel, WrapIdentifier<List<GridContent>>, User, CurrentLevel,
                CurrentPhonicsLevel, SpeakPenStateModel, PatriarchCenterModel>
            { t1: UserPackage, t2: LearnReport, t3: BannerModel, t4: WrapIdentifier<List<GridContent>>,
              t5: User, t6: CurrentLevel, t7: CurrentPhonicsLevel, t8: SpeakPenStateModel ->
                val user = UserManager.userMaybe.blockingGet()
                // This is the same blocking user merge as in refreshUserInfo, done on the io
                // thread.
                user.bind = t5.bind
                user.children = t5.children
                UserManager.setCurrentUser(user)
                // The pen ownership flag goes to SpeakPenManager here and is not kept in the
                // model.
                SpeakPenManager.setHasTalkingPen(t8.hasTalkingPen)
                // Arguments are positional: package, report, the banner's carousels (null when
                // bannerData is null), grid list, the banner itself, then the two levels. Keep
                // this order in step with the PatriarchCenterModel constructor.
                PatriarchCenterModel(
                    t1,
                    t2,
                    t3.bannerData?.carousels,
                    t4,
                    t3,
                    t6,
                    t7
                )
            })
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : Observer<PatriarchCenterModel> {

                override fun onNext(patriarchCenterModel: PatriarchCenterModel) {
                    // Stored before anything else, so a later refreshUserInfo updates this same
                    // instance.
                    this@ParentCenterPresenter.patriarchCenterModel = patriarchCenterModel
                    patriarchView.setLoading(false)
                    // reportState is set on the ui thread after the model is built, not inside the
                    // zip, using the same rule as refreshUserInfo.
                    patriarchCenterModel.reportState =
                        if (patriarchCenterModel.learnReport.hasReportBefore) {
                            if (patriarchCenterModel.learnReport.maxSpeakingCnt > 0) {
                                ReportState.SHOW_REPORT
                            } else {
                                ReportState.SHOW_TO_LEARN
                            }
                        } else {
                            // without an earlier report only package level 3 shows the learn entry
                            if (patriarchCenterModel.courseValidity.packageLevel == 3) {
                                ReportState.SHOW_TO_LEARN
                            } else {
                                ReportState.NOT_SHOW
                            }
                        }
                    patriarchView.showCenterModel(patriarchCenterModel = patriarchCenterModel, isError = false)
                }

                // The error is logged at debug level with only its string form.
                override fun onError(e: Throwable) {
                    patriarchView.showCenterModel(patriarchCenterModel = null, isError = true)
                    patriarchView.setLoading(false)
                    SproutLog
                        .d("get child learn report fail", e.toString())
                }

                override fun onComplete() {
                    patriarchView.setLoading(false)
                }

                override fun onSubscribe(d: Disposable) {
                    patriarchView.setLoading(true)
                }

            })
    }

    /**
     * Does nothing, so no data loads until getPageAllData is called.
     */
    override fun start() {

    }

}
