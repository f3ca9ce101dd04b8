/*
 * Requests playback of the named asset audio by posting a side effect, and reads or changes no
 * page state.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

internal suspend fun SimpleSyntax<PageState, Any>.playAssetAudio(assetName: String) {
    // 没有上报打点，直接播放
    postSideEffect(CourseSideEffect.NavigateToPlayAssetAudio(assetName))
}
