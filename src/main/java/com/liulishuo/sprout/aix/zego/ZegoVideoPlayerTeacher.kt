/*
 * Plays the teacher's stream on demand. prepare only checks the stream id and tells the listener,
 * start registers this player's callback for the stream and asks the room to play it, and stop
 * undoes both. playing is set by the player callback's onStart and cleared by stop, which alone
 * reports onStop. Mute and volume only switch the room's speaker on or off, so both must allow
 * sound.
 */
package com.liulishuo.sprout.aix.zego

import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerTeacher
import com.liulishuo.lingococos2dx.aix.media.IAudioDataConsumer
import com.liulishuo.lingococos2dx.aix.media.IMediaSource
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer
import com.liulishuo.sprout.utils.SproutLog
import com.zego.zegoliveroom.ZegoLiveRoom
import com.zego.zegoliveroom.entity.ZegoPlayStreamQuality
import io.reactivex.Completable

/**
 * Plays the teacher's stream of a live AIX lesson: start plays [streamId] in the room, its player
 * events come through [livePlayerCallbackWrap], and its frames through [videoRenderCallbackWrap]
 * to the consumer the media service sets. The volume read is the stream's sound level (0..1).
 */
class ZegoVideoPlayerTeacher(
    private val liveRoom: ZegoLiveRoom,
    private val videoRenderCallbackWrap: ZegoVideoRenderCallbackWrap,
    private val streamId: String,
    private val livePlayerCallbackWrap: ZegoLivePlayerCallbackWrap
) : IVideoPlayerTeacher, IMediaSource<IVideoDataConsumer> {
    companion object {
        private const val TAG = "ZegoVideoPlayerTeacher"
    }

    private var callback: IVideoPlayerTeacher.EventCallback? = null
    private var prepared = false
    /**
     * Written by the player callback and by stop, and read by isPlaying; volatile so a write made
     * on one thread is seen on another.
     */
    @Volatile
    private var playing = false
    private var muted = false
    /**
     * Only whether it is above 0 matters: any level above 0 with mute off keeps the speaker on.
     */
    private var volume = 1f

    /**
     * Registered for streamId by start and removed by stop. An error is logged and passed on but
     * leaves playing unchanged.
     */
    private val playerCallback = object : ZegoLivePlayerCallbackWrap.LivePlayerCallback {
        override fun onStart() {
            playing = true
            callback?.onStart()
        }

        override fun onError(exception: ZegoLivePlayerCallbackWrap.PlayerException) {
            SproutLog.e(TAG, "play error $streamId", exception)
            callback?.onError(exception)
        }

        override fun onQualityUpdate(quality: ZegoPlayStreamQuality) {
            callback?.onStreamMessage(IVideoPlayerTeacher.StreamMsg(quality.quality))
        }
    }

    override fun getAudioSource(): IMediaSource<IAudioDataConsumer>? = null

    override fun getVideoSource(): IMediaSource<IVideoDataConsumer>? = this

    override fun setVideoConsumer(consumer: IVideoDataConsumer) {
        videoRenderCallbackWrap.addConsumer(streamId, consumer)
    }

    override fun setCallback(callback: (Any?) -> Unit) {
    }

    override fun setListener(callback: IVideoPlayerTeacher.EventCallback) {
        this.callback = callback
    }

    /**
     * Fails without a teacher stream id (no room user data yet).
     */
    override fun prepare(): Completable = Completable.fromAction {
        check(streamId.isNotEmpty()) { "teacher stream id is empty" }
        prepared = true
        callback?.onPrepared()
    }

    override fun isPrepared(): Boolean = prepared

    /**
     * Does not require prepare. The callback is added before playing starts so an early onStart is
     * not missed. An empty id returns false without registering anything.
     */
    override fun start(): Boolean {
        if (streamId.isEmpty()) return false
        livePlayerCallbackWrap.addCallback(streamId, playerCallback)
        return liveRoom.startPlayingStream(streamId, null)
    }

    /**
     * Unregisters first so no event arrives after stop. onStop is sent only if onStart had been
     * seen, so stopping a stream that never started stays silent. It returns the room's result
     * either way.
     */
    override fun stop(): Boolean {
        livePlayerCallbackWrap.removeCallback(streamId)
        val stopped = liveRoom.stopPlayingStream(streamId)
        if (playing) {
            playing = false
            callback?.onStop()
        }
        return stopped
    }

    /**
     * The listener is cleared only after stop, so it still hears onStop.
     */
    override fun release() {
        stop()
        videoRenderCallbackWrap.removeConsumer(streamId)
        callback = null
    }

    /**
     * Resume and pause replay start and stop, so each pause drops the stream and each resume plays
     * it again.
     */
    override fun resume() {
        start()
    }

    override fun pause() {
        stop()
    }

    override fun isPlaying(): Boolean = playing

    /**
     * Muting turns the speaker off; the volume set is kept for unmuting.
     */
    override fun setMute(mute: Boolean) {
        muted = mute
        liveRoom.enableSpeaker(!mute && volume > 0f)
    }

    override fun isMuted(): Boolean = muted

    /**
     * A level of 80 reads as 0.8; this is what the stream is playing, not the volume set.
     */
    override fun getVolume(): Float = liveRoom.getSoundLevelOfStream(streamId) / 100f

    override fun setVolume(volume: Float) {
        this.volume = volume
        liveRoom.enableSpeaker(!muted && volume > 0f)
    }
}
