/*
 * Holds a position's period, count and start time plus a concurrent map of ResContentFiltersBean
 * by string key; getResourceFilterMap returns that same map.
 */
package com.liulishuo.dmp.model

import java.util.concurrent.ConcurrentHashMap

data class RemoteResourcePositionCache(
        var resPositionId: Int=0,
        var frequencyPeriodSec: Int=0,
        var count: Int=0,
        var startTimeSec: Long=0,
        var resourceFilters: ConcurrentHashMap<String, ResContentFiltersBean>
        = ConcurrentHashMap()) {

    fun getResourceFilterMap(): ConcurrentHashMap<String, ResContentFiltersBean> {
        return resourceFilters
    }

}
