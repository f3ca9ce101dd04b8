package com.liulishuo.sprout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.BaseViewFunction
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * The base of the screens' presenters: keeps the subscriptions of the requests it starts
 * ([addDisposable]) and disposes them when its view (an activity or fragment) is destroyed, or when
 * [dispose] is called, so no answer reaches a view that is gone.
 */
abstract class AbstractPresenter(view: BaseViewFunction) : BasePresenter {

    private val disposables = CompositeDisposable()

    init {
        (view as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                disposables.clear()
            }
        })
    }

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun dispose() {
        disposables.clear()
    }
}
