package com.liulishuo.sprout.confirmOrder

import com.liulishuo.sprout.api.ConfirmOrderApiProvider

/**
 * Provides what the confirm-order presenter loads from: the order service on the trade host.
 */
class ConfirmOrderModule {
    fun provide(): ConfirmOrderApi = ConfirmOrderApiProvider.provide()
}
