/*
 * Combines the local-player and list-player contracts, and lets callers register a notification
 * creator for each integer type.
 */
package com.liulishuo.sprout.music_player

import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.sprout.aix.binding.IVideoListPlayer

internal interface IMusicPlayer : IVideoPlayerLocal, IVideoListPlayer {
    fun addNotificationCreator(type: Int, creator: (IVideoListPlayer.PlayData) -> MusicNotification)
}
