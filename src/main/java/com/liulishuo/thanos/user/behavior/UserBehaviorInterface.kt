package com.liulishuo.thanos.user.behavior

/**
 * A collector told by CollectUserBehavior when a page appears or disappears. A page is an
 * activity, or a fragment inside it; the source is the page shown before. Timestamps are in
 * microseconds.
 */
internal interface UserBehaviorInterface {

    fun pageWillAppear(
        timestamp: Long,
        activityName: String?,
        fragmentName: String?,
        sourceActivityName: String?,
        sourceFragmentName: String?
    )

    fun pageWillDisappear(
        timestamp: Long,
        activityName: String?,
        fragmentName: String?,
        sourceActivityName: String?,
        sourceFragmentName: String?
    )
}
