package com.liulishuo.sprout.launcher

/**
 * A String, not an Int, so compare it with string values.
 */
const val DEFAULT_LOGIN_WAY = "1"
