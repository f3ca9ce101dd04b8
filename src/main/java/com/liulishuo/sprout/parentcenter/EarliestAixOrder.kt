/*
 * Mutable data holder with one flag, courseStartExceedsLimit.
 */
package com.liulishuo.sprout.parentcenter

import com.liulishuo.sprout.SPKeepable

data class EarliestAixOrder(var courseStartExceedsLimit: Boolean) : SPKeepable
