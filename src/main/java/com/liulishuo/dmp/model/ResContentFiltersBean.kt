/*
 * Mutable record of a resource's id, frequency period, strategy, count and start time.
 */
package com.liulishuo.dmp.model

data class ResContentFiltersBean(var resourceId: Int=0, var frequencyPeriodSec: Int=0,
                                 var strategy: Int=0, var count: Int=0,
                                 var startTimeSec: Long=0)
