package com.liulishuo.sprout.base

/**
 * The presenter side of a screen's MVP contract: the view starts it once it is ready, and disposes
 * it when it goes away.
 */
interface BasePresenter {

    /** Loads what the screen shows first. */
    fun start() {}

    /** Stops the presenter's running work; the view is going away. */
    fun dispose() {}
}
