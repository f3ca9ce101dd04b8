/*
 * Sealed side effects for the trial session list; ShowStudyReportTips carries an id string.
 */
package com.liulishuo.sprout.trailsession

import com.liulishuo.sprout.mvi.SideEffect

sealed class TrailSessionListSideEffect : SideEffect() {
    data class ShowStudyReportTips(val id: String) : TrailSessionListSideEffect()
}
