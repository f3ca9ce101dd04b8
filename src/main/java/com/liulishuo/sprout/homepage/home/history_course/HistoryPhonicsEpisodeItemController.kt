/*
 * Drives one learned phonics episode row: the caller stores its UIData, and goToStudy opens the
 * game for that episode and then logs the click. It uses the request and launch scopes from
 * BaseViewController to do this.
 */
package com.liulishuo.sprout.homepage.home.history_course

import android.app.Activity
import android.view.View
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.game.GameCourseCheck
import com.liulishuo.sprout.homepage.BaseViewController
import kotlinx.coroutines.launch

class HistoryPhonicsEpisodeItemController: BaseViewController() {

    data class UIData(
        val title: String, val coverImageUrl: String, val episodeId: String,
        val milestoneId: String, val levelId: Int, val sessionId: String,
        ): SPKeepable

    /**
     * This stays null until setEpisodeData is called, and goToStudy does nothing while it is null.
     */
    private var episodeData: UIData? = null

    fun setEpisodeData(data: UIData?) {
        this.episodeData = data
    }

    fun getEpisodeData(): UIData? {
        return episodeData
    }

    override val layoutId: Int get() {
        return R.layout.item_learned_phonics_episode
    }

    fun goToStudy(view: View) {
        request {
            getEpisodeData()?.let {
                launch {
                    // The cast throws if the view's context is not an Activity. The episode's
                    // levelId, milestoneId, sessionId and episodeId are passed with a fixed 1, and
                    // the click is tracked after this call in the same coroutine.
                    with(GameCourseCheck) { (view.context as Activity).launchGamePhonicsEpisode(
                            it.levelId, it.milestoneId, 1, it.sessionId, it.episodeId) }
                    UmsHelper.trackAction(
                            action = "click_study",
                            map = mapOf("category" to "course", "page_name" to "learned",
                                    "className" to "phonics", "classType" to "1", "classId" to it.episodeId)
                    )
                }
            }
        }
    }
}
