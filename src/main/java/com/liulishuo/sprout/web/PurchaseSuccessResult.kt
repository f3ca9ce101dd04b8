/*
 * Pairs a non-null orderId with an orderNumber that may be null.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

data class PurchaseSuccessResult(var orderId: String,
                                 var orderNumber: String?
) : SPKeepable
