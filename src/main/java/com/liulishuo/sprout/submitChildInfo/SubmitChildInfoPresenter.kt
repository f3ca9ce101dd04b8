/*
 * Drives the child-info submit screen: submit runs the data source's Single on the io scheduler,
 * delivers its outcome on the ui scheduler and maps it to view calls. Loading turns on when the
 * subscription is made and turns off on success or error.
 */
package com.liulishuo.sprout.submitChildInfo

import com.liulishuo.sprout.AbstractPresenter
import com.liulishuo.sprout.Children
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.SchedulerProvider
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class SubmitChildInfoPresenter(
        private val submitChildInfoData: SubmitChildInfoContract.DataSource,
        val submitChildInfoView: SubmitChildInfoContract.View,
        private val schedulerProvider: SchedulerProvider = AppSchedulerProvider()
): AbstractPresenter(submitChildInfoView), SubmitChildInfoContract.Presenter {
    /**
     * Nothing is loaded up front; all work starts in submit.
     */
    override fun start() {

    }

    override fun submit(childInfo: Children) {
        submitChildInfoData.submit(childInfo)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(object : SingleObserver<Children> {
                    override fun onSuccess(t: Children) {
                        submitChildInfoView.setLoading(false)
                        submitChildInfoView.onSubmitSuccess()
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Passes the subscription to AbstractPresenter's addDisposable.
                        addDisposable(d)
                        // Shows loading as soon as the subscription exists, before any result
                        // arrives.
                        submitChildInfoView.setLoading(true)
                    }

                    override fun onError(e: Throwable) {
                        // The user sees a fixed localized string, not the exception's message.
                        submitChildInfoView.showError(SproutApplication.context?.getString(R.string.submit_child_info_error).toString())
                        submitChildInfoView.setLoading(false)
                    }
                })
    }

}
