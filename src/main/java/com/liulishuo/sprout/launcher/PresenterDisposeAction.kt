/*
 * Adapts the presenter's dispose call into a no-argument function that callers can invoke.
 */
package com.liulishuo.sprout.launcher

class PresenterDisposeAction(private val presenter: LauncherPresenter) : Function0<Unit> {
    override fun invoke() = presenter.dispose()

}
