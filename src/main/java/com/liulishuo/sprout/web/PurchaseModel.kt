/*
 * Carries the fields of a purchase request in one mutable data class that implements SPKeepable.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

/**
 * Only success and error are non-null; the two Boolean flags are nullable, so an absent value
 * stays distinct from false.
 */
data class PurchaseModel(var upc: String?,
                         var success: String,
                         var error: String,
                         var businessExtra: BusinessExtra?,
                         var llsPayExtra: LlsPayExtra?,
                         var orderId: String?,
                         var paymentMode: String?,
                         var orderNumber: String?,
                         var ignoreCreateOrder: Boolean?,
                         var ignoreJumpGroup: Boolean?
) : SPKeepable {
}
