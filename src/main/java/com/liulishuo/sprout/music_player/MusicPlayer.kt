package com.liulishuo.sprout.music_player

import android.content.Context
import com.liulishuo.sprout.aix.binding.IVideoListPlayer
import com.liulishuo.sprout.aix.binding.LingoVideoPlayerLocal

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

    override fun release() {
        // Creators are cleared after the underlying player is released.
        super.release()
        notificationCreators.clear()
    }
}
