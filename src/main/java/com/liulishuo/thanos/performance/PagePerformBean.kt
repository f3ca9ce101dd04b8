/*
 * Holds the mutable timing record of one page: its creation, first draw and finished display
 * times, whether data loading is expected and done, and whether the app was in background. It
 * converts to a ClientPagePerformance message for reporting.
 */
package com.liulishuo.thanos.performance

import thanos.ClientPagePerformance

data class PagePerformBean(
        var pageId: String,
        var createTime: Long,
        var didAppearTime: Long = 0L,
        var needLoadData: Boolean = false,
        var dataLoaded: Boolean = false,
        var finishedDisplayTime: Long = 0L,
        var appOnBackground: Boolean = false
) {

    /**
     * A stage that was never reached keeps its zero time and is sent as zero.
     */
    internal fun toClientPagePerformance(): ClientPagePerformance {
        return ClientPagePerformance.Builder()
                .page_id(pageId)
                .page_create_timestamp_usec(createTime)
                .page_did_appear_timestamp_uesc(didAppearTime)
                .page_finished_display_timestamp_usec(finishedDisplayTime)
                .app_on_background(appOnBackground)
                .build()
    }

    fun peekDidAppearTime() = didAppearTime

    fun peekFinishedDisplayTime() = finishedDisplayTime
}
