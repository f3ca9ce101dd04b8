package com.liulishuo.sprout.course.business

internal suspend fun onCloseJoinCancelClick() {
    // Cancelling needs no state change and no side effect.
}
