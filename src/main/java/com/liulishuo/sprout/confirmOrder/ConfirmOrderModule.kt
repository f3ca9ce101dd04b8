package com.liulishuo.sprout.confirmOrder

import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.web.mvp.WebApi

/**
 * Provides what the confirm-order presenter loads from: the order service on the trade host.
 */
class ConfirmOrderModule {
    fun provide(): WebApi = Api.createNormalNoAuthApi(WebApi::class.java)
}
