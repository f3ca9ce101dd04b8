package com.liulishuo.sprout.homepage.home.history_course

import android.app.Activity
import android.view.View
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.game.GameCourseCheck
import com.liulishuo.sprout.homepage.BaseViewController

class HistoryPhonicsEpisodeItemController: BaseViewController() {

    data class UIData(
        val title: String, val coverImageUrl: String, val episodeId: String,
        val milestoneId: String, val levelId: Int, val sessionId: String,
        ): SPKeepable

    private var episodeData: UIData? = null

    fun setEpisodeData(data: UIData?) {
        this.episodeData = data
    }

    fun getEpisodeData(): UIData? {
        return episodeData
    }

    override fun getLayoutId(): Int {
        return R.layout.item_learned_phonics_episode
    }

    /**
     * Does nothing if no episode data has been set. The view's context must be an Activity, or the
     * cast throws.
     */
    fun goToStudy(view: View) {
        launch {
            getEpisodeData()?.let {
                launch {
                    GameCourseCheck.launchGamePhonicsEpisode(
                            view.context as Activity,
                            it.levelId, it.milestoneId, 1, it.sessionId, it.episodeId)
                    // Runs only after launchGamePhonicsEpisode returns inside the same coroutine,
                    // so a launch that throws records no click.
                    UmsHelper.trackAction(
                            actionName = "click_study",
                            parameters = mapOf("category" to "course", "page_name" to "learned",
                                    "className" to "phonics", "classType" to "1", "classId" to it.episodeId)
                    )
                }
            }
        }
    }
}
