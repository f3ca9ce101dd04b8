/*
 * Declares the contract for the setup screen. The view receives the study alarm state and
 * messages, and the presenter forwards alarm toggles and logout to it. The data source supplies
 * the server calls as Rx streams.
 */
package com.liulishuo.sprout.setuppage

import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.BaseView
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.base.Loggable

import io.reactivex.Completable
import io.reactivex.Single

interface SetUpContract {
    interface View : BaseView<Presenter>, Loggable<View> {
        /**
         * The state to show comes from SetUpActivity.StudyAlarmState, whose values are open, close
         * and hide.
         */
        fun setStudyAlarmState(state: SetUpActivity.StudyAlarmState)
        fun showMessage(message: String)
    }
    interface Presenter : BasePresenter, Loggable<Presenter> {
        fun setStudyAlarm(open: Boolean)
        fun logout()
    }
    interface DataSource : Loggable<DataSource> {
        fun logOut(): Completable
        fun fetchJoinCodes(): Single<JoinCodeApi.JoinCodesResponse>
        fun updateStudyNotification(open: Boolean): Single<CommonApi.StudyNotificationResponse>
    }
}
