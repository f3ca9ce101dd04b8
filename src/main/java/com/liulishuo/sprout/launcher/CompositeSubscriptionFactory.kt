/*
 * Each invoke returns a fresh, empty CompositeSubscription, so callers never share one.
 */
package com.liulishuo.sprout.launcher

import rx.subscriptions.CompositeSubscription

internal object CompositeSubscriptionFactory : Function0<CompositeSubscription> {
    override fun invoke(): CompositeSubscription = CompositeSubscription()

}
