package com.liulishuo.sprout.base

/**
 * @param <T> T代表这 BaseView的Presenter
 */
interface BaseView<T : BasePresenter> : BaseViewFunction {

    /**
     * Each view holds its presenter.
     */
    var presenter: T
}
