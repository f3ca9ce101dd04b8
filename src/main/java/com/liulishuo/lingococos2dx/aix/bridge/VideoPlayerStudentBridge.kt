package com.liulishuo.lingococos2dx.aix.bridge

import com.liulishuo.lingococos2dx.CocosLog
import com.liulishuo.lingococos2dx.aix.AixEventHandler
import com.liulishuo.lingococos2dx.aix.media.MediaService
import com.liulishuo.lingococos2dx.aix.utils.NativeCall

/**
 * The game's side of the student's own stream (camera preview and publishing): native code drives
 * the wrapped player, its frames reach the game as textures through the media service, and its
 * events go to native as "VideoPlayerEvent" flows. App listeners hear of it through
 * [AixEventHandler] (e.g. to record the student's audio).
 */
@NativeCall
open class VideoPlayerStudentBridge(
    private val player: IVideoPlayerStudent,
    private val mediaService: MediaService
) : BaseVideoPlayerBridge(mediaService), IVideoPlayerStudent by player {

    /** Sent to native by ordinal, so entries keep their order. */
    private enum class StudentEvent {
        CocosVideoPlayerStudentEventUnknown,
        CocosVideoPlayerStudentEventPublishStarted,
        CocosVideoPlayerStudentEventPublishStopped,
        CocosVideoPlayerStudentEventPreviewStarted,
        CocosVideoPlayerStudentEventPreviewStopped,
        CocosVideoPlayerStudentEventErrorOccurred
    }

    init {
        AixEventHandler.multicaster.onStudentPlayerAttached(mediaService, player)
        player.setListener(object : IVideoPlayerStudent.EventCallback {
            override fun onPublishStarted() = dispatchEvent(StudentEvent.CocosVideoPlayerStudentEventPublishStarted.ordinal)

            override fun onPublishStopped() = dispatchEvent(StudentEvent.CocosVideoPlayerStudentEventPublishStopped.ordinal)

            override fun onPreviewStarted() = dispatchEvent(StudentEvent.CocosVideoPlayerStudentEventPreviewStarted.ordinal)

            override fun onPreviewStopped() = dispatchEvent(StudentEvent.CocosVideoPlayerStudentEventPreviewStopped.ordinal)

            override fun onError(ex: Exception) {
                CocosLog.e(TAG, "student player error", ex)
                dispatchError(
                    StudentEvent.CocosVideoPlayerStudentEventErrorOccurred.ordinal,
                    VideoPlayerError.CocosVideoPlayerErrorCamera,
                    ex.message ?: ""
                )
            }
        })
    }

    override fun onBackground() {
        player.pause()
    }

    override fun onReForeground() {
        player.resume()
    }

    override fun destroyFromNative() {
        super.destroyFromNative()
        player.release()
        AixEventHandler.multicaster.onStudentPlayerDetached(mediaService, player)
    }

    companion object {
        private const val TAG = "VideoPlayerStudentBridge"

        @JvmStatic
        fun create(): VideoPlayerStudentBridge {
            CocosLog.i(TAG, "create")
            // Throws NullPointerException if AixFactory.factory has not been assigned yet.
            val player = AixFactory.getFactory()!!.videoPlayerStudent
            return VideoPlayerStudentBridge(
                player,
                MediaService(player.getVideoSource(), player.getAudioSource(), "VideoPlayerStudentMediaService")
            )
        }
    }
}
