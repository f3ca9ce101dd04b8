/*
 * Immutable value holding a single key string; it implements SPKeepable.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

data class ApiConfigParam(
    val key: String
) : SPKeepable
