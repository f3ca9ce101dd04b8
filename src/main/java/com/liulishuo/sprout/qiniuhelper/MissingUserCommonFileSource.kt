/*
 * Each subscriber at once receives a "user is null" error, and no upload happens.
 */
package com.liulishuo.sprout.qiniuhelper

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal object MissingUserCommonFileSource : ObservableOnSubscribe<String> {
    override fun subscribe(it: ObservableEmitter<String>) {
        it.onError(Exception("user is null"))
    }
}
