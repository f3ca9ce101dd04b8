/*
 * Defines the submit flow's roles: a DataSource returning the created child as a Single, a
 * Presenter accepting the child, and a View told of success, finish or error.
 */
package com.liulishuo.sprout.submitChildInfo

import com.liulishuo.sprout.Children
import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.BaseView
import com.liulishuo.sprout.base.Loggable
import io.reactivex.Single

interface SubmitChildInfoContract {
    interface DataSource : Loggable<DataSource> {
        fun submit(childInfo: Children): Single<Children>
    }

    interface Presenter: BasePresenter, Loggable<Presenter> {
        fun submit(childInfo: Children)
    }

    interface View: BaseView<Presenter>, Loggable<View> {
        fun onSubmitSuccess()
        fun onSubmitFinished()
        fun showError(message: String)
    }
}
