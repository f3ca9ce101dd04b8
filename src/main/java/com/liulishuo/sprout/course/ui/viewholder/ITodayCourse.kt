package com.liulishuo.sprout.course.ui.viewholder

import com.liulishuo.sprout.adapter.IViewModel

/**
 * Actions of today's course card: its clicks, the hall-shown flag and the prompt audio.
 */
interface ITodayCourse : IViewModel {
    fun onLearnMoreClick()

    fun onGameEntryClick()

    fun onHistoryEntryClick()

    fun setHallShown()

    fun playAssetAudio(assetName: String)

    fun onReBuyClick(tagUrl: String, packageLevel: Int)
}
