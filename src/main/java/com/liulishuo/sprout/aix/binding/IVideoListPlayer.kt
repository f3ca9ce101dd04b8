package com.liulishuo.sprout.aix.binding

import com.liulishuo.sprout.SPKeepable
import java.io.Serializable

interface IVideoListPlayer {
    fun playList(list: List<PlayData>, startPlayIndex: Int = 0)
    fun containsUrl(url: String): Boolean
    fun setPlayMode(mode: PlayMode)
    fun getCurrentPlayData(): PlayData?

    /** Whether the list's current item is playing; named apart from the single player's isPlaying(). */
    fun isCurrentItemPlaying(): Boolean
    fun isPaused(): Boolean
    fun isPrepared(): Boolean
    fun isCompleted(): Boolean

    /** Moves to the next (previous) item as the play mode orders; false when there is none. */
    fun playNext(): Boolean
    fun playPrevious(): Boolean

    /** Whether [playNext] ([playPrevious]) would find an item, without moving. */
    fun hasNext(): Boolean
    fun hasPrevious(): Boolean
    fun addPlayChangeCallback(callback: PlayChangeCallback)
    fun removePlayChangeCallback(callback: PlayChangeCallback)

    /**
     * payload must be null or Serializable, or serializing PlayData throws
     * NotSerializableException; equality compares all four fields, payload included.
     */
    data class PlayData(
        val url: String,
        val tag: String,
        val type: Int,
        val payload: Any? = null
    ) : Serializable, SPKeepable

    interface PlayChangeCallback {
        fun onPlayDataChanged(old: PlayData?, new: PlayData?)
    }

    enum class PlayMode : Serializable {
        NONE, SINGLE, LIST, RANDOM
    }
}
