/*
 * As an RxJava Action0, this calls the bind's cancelUtils, cancelAllTask and then removeCallback,
 * in that order.
 */
package com.liulishuo.sprout.launcher

import com.geetest.sdk.Bind.GT3GeetestUtilsBind
import rx.functions.Action0

class GeetestCancelAction(private val bind: GT3GeetestUtilsBind) : Action0 {
    override fun call() {
        bind.cancelUtils()
        bind.cancelAllTask()
        bind.removeCallback()
    }

}
