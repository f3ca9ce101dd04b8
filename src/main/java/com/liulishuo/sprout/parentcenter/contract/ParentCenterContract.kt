/*
 * Declares the view, presenter and data source roles of the parent center screen as nested
 * interfaces. The presenter pulls streams from the data source, combines them and pushes the
 * results to the view. Each data source method returns an RxJava Observable, so results arrive
 * asynchronously and the presenter chooses the threads.
 */
package com.liulishuo.sprout.parentcenter.contract

import android.content.Context
import com.liulishuo.sprout.User
import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.BaseView
import com.liulishuo.sprout.base.Loggable
import com.liulishuo.sprout.dmp.DMPManager.WrapIdentifier
import com.liulishuo.sprout.parentcenter.CurrentPhonicsLevel
import com.liulishuo.sprout.parentcenter.EarliestAixOrder
import com.liulishuo.sprout.parentcenter.LearnReport
import com.liulishuo.sprout.parentcenter.PatriarchCenterModel
import com.liulishuo.sprout.speakpen.SpeakPenStateModel
import com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel.CurrentLevel
import com.liulishuo.sprout.view.bannerview.model.BannerModel
import io.reactivex.Observable

interface ParentCenterContract {

    interface View : BaseView<Presenter>, Loggable<View> {
        fun showContent()
        fun showBindSuccess()
        /**
         * A null model paired with isError true marks a failed load; in the presenter, null is
         * passed only together with the error flag.
         */
        fun showCenterModel(patriarchCenterModel: PatriarchCenterModel?, isError: Boolean)
        fun showEarliestAixOrder(order: EarliestAixOrder)
    }

    interface Presenter : BasePresenter, Loggable<Presenter> {
        fun getPageAllData()
        fun refreshUserInfo()
        fun bindSpeakPen(context: Context)
        fun fetchEarliestAixOrder(context: Context)
    }

    /**
     * Each piece of the page is a separate Observable so the presenter can zip them; a zip emits
     * only after every source has emitted.
     */
    interface DataSource : Loggable<DataSource> {
        fun observeLearnReport(): Observable<LearnReport>
        fun observeBannerModel(): Observable<BannerModel>
        fun observeUser(): Observable<User>
        fun observeCurrentLevel(): Observable<CurrentLevel>
        fun observeCurrentPhonicsLevel(): Observable<CurrentPhonicsLevel>
        fun observeSpeakPenState(): Observable<SpeakPenStateModel>

        /**
         * The presenter stores this wrapper unchanged as the model's grid list.
         */
        fun observeGridList(): Observable<WrapIdentifier<List<GridContent>>>

        fun observeEarliestAixOrder(): Observable<EarliestAixOrder>
    }

}
