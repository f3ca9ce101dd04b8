/*
 * Supplies the bridge's AixFactory with local implementations. Each property getter logs and then
 * builds a fresh object, so reading the same property twice yields two distinct instances. Only
 * the student video player is given the context.
 */
package com.liulishuo.sprout.aix.local

import android.content.Context
import com.liulishuo.lingococos2dx.aix.bridge.AixFactory
import com.liulishuo.lingococos2dx.aix.bridge.IBackgroundAudioPlayer
import com.liulishuo.lingococos2dx.aix.bridge.IMediaInfoManager
import com.liulishuo.lingococos2dx.aix.bridge.IRoomManager
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerStudent
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerTeacher
import com.liulishuo.sprout.utils.SproutLog

class LocalAixFactory(val context: Context) : AixFactory {

    companion object {
        private const val TAG = "LocalAixFactory"
    }

    /**
     * Every read constructs a new player. Its constructor registers it with LocalAixDispatcher and
     * replaces whichever background player was held there, so a later release only reaches the
     * newest one.
     */
    override val backgroundAudioPlayer: IBackgroundAudioPlayer
        get() {
            SproutLog.d(TAG, "createBackgroundAudioPlayer")
            return LocalBackgroundAudioPlayer()
        }
    override val mediaInfoManager: IMediaInfoManager
        get() {
            SproutLog.d(TAG, "createMediaInfoManager")
            return LocalMediaInfoManager()
        }
    /**
     * A new LocalRoomManager on each read, so callers must keep the returned instance rather than
     * read the property again.
     */
    override val roomManager: IRoomManager
        get() {
            SproutLog.d(TAG, "createRoomManager")
            return LocalRoomManager()
        }
    override val videoPlayerStudent: IVideoPlayerStudent
        get() {
            SproutLog.d(TAG, "createStudent")
            return LocalVideoPlayerStudent(context)
        }
    override val videoPlayerTeacher: IVideoPlayerTeacher
        get() {
            SproutLog.d(TAG, "createTeacher")
            return LocalVideoPlayerTeacher()
        }
}
