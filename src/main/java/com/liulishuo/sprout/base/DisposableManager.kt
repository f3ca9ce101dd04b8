/*
 * Gathers disposables in one CompositeDisposable. clear disposes all of them but keeps the
 * container usable for later adds.
 */
package com.liulishuo.sprout.base

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

@Deprecated(message = "use AbstractPresenter instead")
abstract class DisposableManager {
    private val disposables = CompositeDisposable()

    fun add(d: Disposable) {
        disposables.add(d)
    }

    fun clear() {
        disposables.clear()
    }
}
