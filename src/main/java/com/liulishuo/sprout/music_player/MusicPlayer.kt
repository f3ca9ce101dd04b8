package com.liulishuo.sprout.music_player

import android.content.Context
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.sprout.aix.binding.IVideoListPlayer
import com.liulishuo.sprout.aix.binding.LingoVideoPlayerLocal
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

/**
 * The music service's player: plays a list of items one after another through the local player,
 * moving on as the play mode orders, tells the play-change callbacks which item is current, and
 * keeps the notification creator of each play-data type.
 */
internal class MusicPlayer constructor(context: Context) : LingoVideoPlayerLocal(context),
    IMusicPlayer {
    /**
     * One creator per type; adding again under the same type replaces it.
     */
    var notificationCreators: MutableMap<Int, ((IVideoListPlayer.PlayData) -> MusicNotification)> =
        mutableMapOf()

    override fun addNotificationCreator(
        type: Int, creator: (IVideoListPlayer.PlayData) -> MusicNotification,
    ) {
        notificationCreators[type] = creator
    }

    private var items: List<IVideoListPlayer.PlayData> = emptyList()
    private var playIndex = -1
    private var playMode = IVideoListPlayer.PlayMode.LIST
    private var paused = false
    private var prepared = false
    private var completed = false
    private val playChangeCallbacks = CopyOnWriteArrayList<IVideoListPlayer.PlayChangeCallback>()

    /**
     * Keeps the list's state in step with the player and, when an item ends, goes on as the play
     * mode orders: SINGLE repeats it, LIST and RANDOM move on, NONE stops there.
     */
    private val stateListener = object : IVideoPlayerLocal.EventCallback {
        override fun onStart() {
            paused = false
            prepared = true
            completed = false
        }

        override fun onPlayingChanged(playing: Boolean) {
            if (playing) prepared = true
        }

        override fun onError(ex: Exception) {
            prepared = false
        }

        override fun onFinish() {
            completed = true
            when (playMode) {
                IVideoListPlayer.PlayMode.SINGLE -> playIfNeedRestart()
                IVideoListPlayer.PlayMode.LIST, IVideoListPlayer.PlayMode.RANDOM -> playNext()
                IVideoListPlayer.PlayMode.NONE -> Unit
            }
        }

        override fun onPause() {
            paused = true
        }

        override fun onStop() {
            paused = false
            prepared = false
        }
    }

    init {
        setListener(stateListener)
    }

    override fun playList(list: List<IVideoListPlayer.PlayData>, startPlayIndex: Int) {
        items = list.toList()
        playAt(if (startPlayIndex in items.indices) startPlayIndex else 0)
    }

    /** Hands the item at [index] to the player (or none when the list is empty) and reports the change. */
    private fun playAt(index: Int) {
        val old = getCurrentPlayData()
        playIndex = if (index in items.indices) index else -1
        paused = false
        prepared = false
        completed = false
        val new = getCurrentPlayData()
        if (new != null) preload(new.url, IVideoPlayerLocal.PreloadActionType.AUTO_PLAY) else stop()
        if (old != new) playChangeCallbacks.forEach { it.onPlayDataChanged(old, new) }
    }

    override fun containsUrl(url: String): Boolean = items.any { it.url == url || it.tag == url }

    override fun setPlayMode(mode: IVideoListPlayer.PlayMode) {
        playMode = mode
    }

    override fun getCurrentPlayData(): IVideoListPlayer.PlayData? = items.getOrNull(playIndex)

    override fun isCurrentItemPlaying(): Boolean = getCurrentPlayData() != null && isPlaying()

    override fun isPaused(): Boolean = paused

    override fun isPrepared(): Boolean = prepared

    override fun isCompleted(): Boolean = completed

    /** The index after (or before, [step] -1) the current one; LIST wraps around, RANDOM picks another item. */
    private fun neighbourIndex(step: Int): Int {
        if (items.isEmpty()) return -1
        if (playMode == IVideoListPlayer.PlayMode.RANDOM && items.size > 1) {
            val other = Random.nextInt(items.size - 1)
            return if (other >= playIndex) other + 1 else other
        }
        val next = playIndex + step
        return when {
            next in items.indices -> next
            playMode == IVideoListPlayer.PlayMode.LIST -> (next + items.size) % items.size
            else -> -1
        }
    }

    override fun playNext(): Boolean {
        val index = neighbourIndex(1)
        if (index < 0) return false
        playAt(index)
        return true
    }

    override fun playPrevious(): Boolean {
        val index = neighbourIndex(-1)
        if (index < 0) return false
        playAt(index)
        return true
    }

    override fun hasNext(): Boolean = neighbourIndex(1) >= 0

    override fun hasPrevious(): Boolean = neighbourIndex(-1) >= 0

    override fun addPlayChangeCallback(callback: IVideoListPlayer.PlayChangeCallback) {
        if (!playChangeCallbacks.contains(callback)) playChangeCallbacks.add(callback)
    }

    override fun removePlayChangeCallback(callback: IVideoListPlayer.PlayChangeCallback) {
        playChangeCallbacks.remove(callback)
    }

    override fun release() {
        // Creators are cleared after the underlying player is released.
        super.release()
        notificationCreators.clear()
    }
}
