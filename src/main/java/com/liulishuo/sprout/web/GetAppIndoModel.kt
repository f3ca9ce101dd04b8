package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

/**
 * Parameters of the page's `getAppInfo` call: the names of the page functions that receive the
 * app information ([success]) or the failure ([error]).
 */
data class GetAppIndoModel(
    val success: String?,
    val error: String?
) : SPKeepable
