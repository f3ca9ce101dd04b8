/*
 * Callbacks for live session events: video mode, connection, login, start, stop, mute changes and
 * errors.
 */
package com.liulishuo.sprout.live

interface LiveListener {

  fun onModeChanged(mode: VideoMode)

  fun onConnected()

  fun onLoggedIn()

  fun onStarted()

  fun onStopped()

  fun onAudioMuted(mute: Boolean)

  fun onVideoMuted(mute: Boolean)

  fun onError(e: Throwable)
}
