package com.liulishuo.sprout.api

import com.liulishuo.sprout.confirmOrder.ConfirmOrderApi

/** The order service the home page checks orders with, on the trade host like the other payments. */
object ConfirmOrderApiProvider {
    fun provide(): ConfirmOrderApi = Api.createNormalNoAuthApi(ConfirmOrderApi::class.java)
}
