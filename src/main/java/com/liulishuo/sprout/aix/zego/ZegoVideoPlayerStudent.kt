/*
 * Drives the student's side of a live lesson through the room in two independent tracks:
 * publishing needs prepareForPublish before startPublish, and preview needs prepareForPreview
 * before startPreview, and each start returns false otherwise. The flags publishing, previewing,
 * muted and the two prepared flags, and the listener callback, are inherited from
 * StudentPlayerState. Publishing is confirmed only later, when the publisher callback registered
 * in init reports this stream's state. Release detaches that callback and the frame consumer.
 */
package com.liulishuo.sprout.aix.zego

import com.liulishuo.lingococos2dx.aix.media.IMediaSource
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer
import com.liulishuo.sprout.aix.StudentPlayerState
import com.liulishuo.sprout.utils.SproutLog
import com.zego.zegoliveroom.ZegoLiveRoom
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback
import com.zego.zegoliveroom.entity.ZegoPublishStreamQuality
import io.reactivex.Completable

/**
 * The student's camera and mic in a live AIX lesson: publishing sends them as [streamId] to the
 * room, previewing shows the camera (turned by [rotation] degrees) to the game through
 * [videoRenderCallbackWrap]. [streamCache] gives the directory the student's stream is cached in;
 * it is made when publishing is prepared. [livePlayerCallbackWrap] is shared with the teacher.
 */
class ZegoVideoPlayerStudent(
    private val liveRoom: ZegoLiveRoom,
    private val videoRenderCallbackWrap: ZegoVideoRenderCallbackWrap,
    private val livePlayerCallbackWrap: ZegoLivePlayerCallbackWrap,
    private val streamId: String,
    private val rotation: Int,
    private val streamCache: () -> String
) : StudentPlayerState(), IMediaSource<IVideoDataConsumer> {
    companion object {
        private const val TAG = "ZegoVideoPlayerStudent"
    }

    /**
     * The last volume set only switches the mic on or off. A volume of 0.3 and one of 1.0 both
     * leave it on, while 0 turns it off even when unmuted. It starts at 1 so that
     * prepareForPublish enables the mic unless muted.
     */
    private var volume = 1f
    /**
     * Null until prepareForPublish runs; here it is only written to the log by startPublish.
     */
    private var cacheDir: String? = null

    init {
        liveRoom.setZegoLivePublisherCallback(object : IZegoLivePublisherCallback {
            override fun onPublishStateUpdate(stateCode: Int, streamID: String?, streamInfo: HashMap<String, Any>?) {
                // The room reports every stream it publishes, so updates for other stream ids are
                // ignored.
                if (streamID != streamId) return
                // Code 0 marks the stream as up. Any other code clears publishing and reaches the
                // listener as an error carrying that code.
                if (stateCode == 0) {
                    publishing = true
                    callback?.onPublishStarted()
                } else {
                    publishing = false
                    callback?.onError(IllegalStateException("publish error $stateCode"))
                }
            }

            override fun onJoinLiveRequest(seq: Int, fromUserID: String?, fromUserName: String?, roomID: String?) {}
            override fun onPublishQualityUpdate(streamID: String?, quality: ZegoPublishStreamQuality?) {}
            override fun onCaptureVideoSizeChangedTo(width: Int, height: Int) {}
            override fun onCaptureVideoFirstFrame() {}
            override fun onCaptureAudioFirstFrame() {}
        })
    }

    override fun getVideoSource(): IMediaSource<IVideoDataConsumer>? = this

    override fun setVideoConsumer(consumer: IVideoDataConsumer) {
        videoRenderCallbackWrap.addConsumer(streamId, consumer)
    }

    override fun setCallback(callback: (Any?) -> Unit) {
    }

    /**
     * Stops both tracks first, then detaches the publisher callback so no later state update
     * reaches the listener. It then drops the frame consumer, which also turns off external
     * rendering for the stream.
     */
    override fun release() {
        stopPublish()
        stopPreview()
        liveRoom.setZegoLivePublisherCallback(null)
        videoRenderCallbackWrap.removeConsumer(streamId)
        callback = null
    }

    override fun setMute(mute: Boolean) {
        muted = mute
        liveRoom.enableMic(!mute && volume > 0f)
    }

    /**
     * The level the mic captures, 0..1.
     */
    override fun getVolume(): Float = liveRoom.captureSoundLevel / 100f

    override fun setVolume(volume: Float) {
        this.volume = volume
        liveRoom.enableMic(!muted && volume > 0f)
    }

    /**
     * Fails without a stream id (no room user data yet).
     */
    override fun prepareForPublish(): Completable = Completable.fromAction {
        check(streamId.isNotEmpty()) { "student stream id is empty" }
        cacheDir = streamCache()
        liveRoom.enableCamera(true)
        liveRoom.enableMic(!muted && volume > 0f)
        preparedForPublish = true
    }

    override fun prepareForPreview(): Completable = Completable.fromAction {
        // Integer division turns degrees into quarter turns: 270 gives 3, 180 gives 2, and
        // anything under 90 gives 0.
        liveRoom.setAppOrientation(rotation / 90)
        liveRoom.enableCamera(true)
        preparedForPreview = true
    }

    /**
     * Started when the room accepts it; the listener hears onPublishStarted when the stream is up.
     */
    override fun startPublish(): Boolean {
        // Without prepareForPublish the camera and mic were never enabled, so the call is refused.
        if (!preparedForPublish) return false
        SproutLog.i(TAG, "startPublish $streamId cache $cacheDir")
        return liveRoom.startPublishing(streamId, streamId, 0)
    }

    override fun onStopPublish(): Boolean = liveRoom.stopPublishing()

    override fun startPreview(): Boolean {
        if (!preparedForPreview) return false
        // previewing and onPreviewStarted follow only a preview the room actually started.
        if (!liveRoom.startPreview()) return false
        previewing = true
        callback?.onPreviewStarted()
        return true
    }

    override fun onStopPreview(): Boolean = liveRoom.stopPreview()

    /**
     * Restores only the preview that pause stopped; publishing is neither stopped by pause nor
     * restarted here.
     */
    override fun resume() {
        if (preparedForPreview && !previewing) startPreview()
    }

    override fun pause() {
        stopPreview()
    }
}
