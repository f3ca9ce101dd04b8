/*
 * Mutable data holder wrapping a single integer level.
 */
package com.liulishuo.sprout.parentcenter

import com.liulishuo.sprout.SPKeepable

data class CurrentPhonicsLevel(var level: Int) : SPKeepable
