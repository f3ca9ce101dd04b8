package com.liulishuo.sprout.aix.local

/**
 * What the local teacher player hears from [LocalManager]: a video the lesson pushes to be played
 * now, and a video the lesson will push soon, so it can be downloaded ahead.
 */
interface LocalPushVideoListener {
    fun onNewPushVideo(url: String)

    fun onNewPendingVideo(url: String)
}
