/*
 * Keeps the current local room manager and players in one process-wide object. Playback status
 * callbacks reach the room's connection listener through it, and one call tears all of them down.
 * Components fill the slots through the setters; LocalBackgroundAudioPlayer does this from its
 * init block.
 */
package com.liulishuo.sprout.aix.local

import com.liulishuo.lingococos2dx.aix.bridge.IRoomManager

object LocalAixDispatcher : PlaybackStatusNotify {

    private var roomManager : LocalRoomManager? = null
    private var teacherPlayer : LocalVideoPlayerTeacher? = null
    private var studentPlayer : LocalVideoPlayerStudent? = null
    private var backgroundAudioPlayer : LocalBackgroundAudioPlayer? = null

    fun setRoomManager(roomManager : LocalRoomManager?) { this.roomManager = roomManager }
    fun setTeacherPlayer(teacherPlayer : LocalVideoPlayerTeacher?) { this.teacherPlayer = teacherPlayer }
    fun setStudentPlayer(studentPlayer : LocalVideoPlayerStudent?) { this.studentPlayer = studentPlayer }
    fun setBackgroundAudioPlayer(backgroundAudioPlayer : LocalBackgroundAudioPlayer?) { this.backgroundAudioPlayer = backgroundAudioPlayer }

    /**
     * Does nothing when no room manager is set or it has no listener; the same holds for the two
     * callbacks below.
     */
    override fun onOnline() {
        roomManager?.connectStatusListener?.invoke(IRoomManager.ConnectStatus.Online)
    }

    override fun onConnecting() {
        roomManager?.connectStatusListener?.invoke(IRoomManager.ConnectStatus.Connecting)
    }

    override fun onOffline() {
        roomManager?.connectStatusListener?.invoke(IRoomManager.ConnectStatus.Offline)
    }

    /**
     * The room manager is only dropped, not released. Each player is released before its slot is
     * cleared, and the background player is destroyed.
     */
    fun release() {
        roomManager = null
        teacherPlayer?.release()
        teacherPlayer = null
        studentPlayer?.release()
        studentPlayer = null
        backgroundAudioPlayer?.destroy()
        backgroundAudioPlayer = null
    }
}
