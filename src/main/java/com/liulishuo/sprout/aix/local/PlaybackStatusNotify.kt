package com.liulishuo.sprout.aix.local

/**
 * How a local player reports the state of its connection to the video it plays. In a local lesson
 * there is no live room, so the player's buffering and errors stand for the room's online,
 * connecting and offline states.
 */
interface PlaybackStatusNotify {
    fun onOnline()
    fun onConnecting()
    fun onOffline()
}
