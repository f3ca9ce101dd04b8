/*
 * Presents the setup screen by running data source calls on the IO scheduler and handing results
 * to the view on the UI scheduler. Each subscription is passed to addDisposable from
 * AbstractPresenter. Logout drives the loading indicator, and the alarm toggle drives the alarm
 * state. The scheduler provider can be swapped, for example in tests.
 */
package com.liulishuo.sprout.setuppage

import com.liulishuo.sprout.AbstractPresenter
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.base.SchedulerProvider

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class SetUpPresenter(
    val setUpData: SetUpContract.DataSource,
    val setUpView: SetUpContract.View,
    val schedulerProvider: SchedulerProvider = AppSchedulerProvider()
) : AbstractPresenter(setUpView), SetUpContract.Presenter {
    /**
     * The screen needs no initial load, so start does nothing.
     */
    override fun start() {

    }

    override fun logout() {
        setUpData.logOut()
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    // Loading turns on at subscription, before the request runs, and is turned off
                    // on both completion and error.
                    addDisposable(d)
                    setUpView.setLoading(true)
                }

                override fun onComplete() {
                    setUpView.setLoading(false)
                }

                override fun onError(e: Throwable) {
                    setUpView.setLoading(false)
                    // If the application context is null, the nullable toString shows the text
                    // "null" instead of a message.
                    setUpView.showMessage(SproutApplication.context?.getString(R.string.logout_failed).toString())
                }
            })
    }

    override fun setStudyAlarm(open: Boolean) {
        setUpData.updateStudyNotification(open)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : SingleObserver<CommonApi.StudyNotificationResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                // The response body is not read. The state follows the requested flag, so open
                // true gives STUDY_ALARM_STATE_OPEN.
                override fun onSuccess(studyNotification: CommonApi.StudyNotificationResponse) {
                    if (open) {
                        setUpView.setStudyAlarmState(SetUpActivity.StudyAlarmState.STUDY_ALARM_STATE_OPEN)
                    } else {
                        setUpView.setStudyAlarmState(SetUpActivity.StudyAlarmState.STUDY_ALARM_STATE_CLOSE)
                    }
                }

                override fun onError(e: Throwable) {
                    // On any failure the alarm control is hidden rather than kept in its previous
                    // state.
                    setUpView.setStudyAlarmState(SetUpActivity.StudyAlarmState.STUDY_ALARM_STATE_HIDE)
                }
            })
    }
}
