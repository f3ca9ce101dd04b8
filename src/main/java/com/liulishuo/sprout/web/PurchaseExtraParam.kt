/*
 * Carries optional flags and order details that go with a purchase request.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

data class PurchaseExtraParam constructor(var ignoreCreateOrder: Boolean, var ignoreJumpGroup: Boolean, var orderId: String? = null, var paymentMode: String? = null, var orderNumber: String? = null) : SPKeepable
