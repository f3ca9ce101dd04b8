package com.liulishuo.lingococos2dx.aix.bridge

import com.liulishuo.lingococos2dx.CocosContext
import com.liulishuo.lingococos2dx.CocosLog
import com.liulishuo.lingococos2dx.LingoCocos2dxHelper
import com.liulishuo.lingococos2dx.aix.AixEventHandler
import com.liulishuo.lingococos2dx.aix.media.IAudioDataConsumer
import com.liulishuo.lingococos2dx.aix.media.IMediaSource
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer
import com.liulishuo.lingococos2dx.aix.media.MediaService
import com.liulishuo.lingococos2dx.aix.utils.NativeCall
import kotlin.jvm.JvmStatic

@NativeCall
class VideoPlayerLocalBridge(private val videoPlayer: IVideoPlayerLocal
                             , private val mediaService: MediaService)
    : BaseVideoPlayerBridge(mediaService), IVideoPlayerLocal {

    /**
     * Native code receives these entries by ordinal, so their order must match the native enum.
     * Reordering or inserting entries shifts every code after that point (Unknown = 0,
     * FinishLoading = 8).
     */
    private enum class LocalVideoEvent {
        CocosVideoPlayerProEventUnknown,
        CocosVideoPlayerProEventLoading,
        CocosVideoPlayerProEventPlaying,
        CocosVideoPlayerProEventPaused,
        CocosVideoPlayerProEventFinished,
        CocosVideoPlayerProEventStopped,
        CocosVideoPlayerProEventErrorOccurred,
        CocosVideoPlayerProEventFirstFrame,
        CocosVideoPlayerProEventFinishLoading;
    }

    /**
     * Records whether native code last asked for playback. onBackground and onReForeground only
     * pause and resume a player that was meant to be playing, so a deliberate pause stays paused
     * after returning to the foreground.
     */
    private var isCallPlay = false

    init {
        AixEventHandler.addMediaPlayer(mediaService, videoPlayer)
        setListener(object : IVideoPlayerLocal.EventCallback {
            override fun onPlayingChanged(isPlaying: Boolean) {
                CocosLog.i(TAG, "onLoading $isPlaying")
                // A true value is reported as Loading and false as FinishLoading. The Playing
                // event comes only from onStart.
                if (isPlaying) {
                    dispatchEvent(LocalVideoEvent.CocosVideoPlayerProEventLoading.ordinal)
                } else {
                    dispatchEvent(LocalVideoEvent.CocosVideoPlayerProEventFinishLoading.ordinal)
                }
            }

            override fun onStart() {
                CocosLog.i(TAG, "onPlaying")
                dispatchEvent(LocalVideoEvent.CocosVideoPlayerProEventPlaying.ordinal)
            }

            override fun onPause() {
                CocosLog.i(TAG, "onPause")
                dispatchEvent(LocalVideoEvent.CocosVideoPlayerProEventPaused.ordinal)
            }

            override fun onFinish() {
                CocosLog.i(TAG, "onFinish")
                dispatchEvent(LocalVideoEvent.CocosVideoPlayerProEventFinished.ordinal)
            }

            override fun onStop() {
                CocosLog.i(TAG, "onStop")
                dispatchEvent(LocalVideoEvent.CocosVideoPlayerProEventStopped.ordinal)
            }

            override fun onError(exception: Exception) {
                // The error code is always ErrorNone, and the detail is carried only in the
                // message, which is "" when the exception has none.
                dispatchError(LocalVideoEvent.CocosVideoPlayerProEventErrorOccurred.ordinal
                        , VideoPlayerError.CocosVideoPlayerErrorNone
                        , exception.message ?: "")
            }
        })
    }

    override fun stop() {
        // Pairs with resumeRecordLife in preload.
        pauseRecordLife()
        videoPlayer.stop()
        isCallPlay = false
    }

    override fun pause() {
        isCallPlay = false
        videoPlayer.pause()
    }

    override fun resume() {
        isCallPlay = true
        videoPlayer.resume()
    }

    override fun preload(videoPath: String, actionNative: IVideoPlayerLocal.PreloadActionType) {
        resumeRecordLife()
        // Only AUTO_PLAY counts as a play request. Other actions leave the flag false until play,
        // playPreload, playRange or resume is called.
        isCallPlay = actionNative == IVideoPlayerLocal.PreloadActionType.AUTO_PLAY
        videoPlayer.preload(videoPath
                , actionNative)
    }

    override fun destroyFromNative() {
        // Clearing the flag makes later background and foreground events do nothing. Unregistering
        // undoes the addMediaPlayer done in init.
        super.destroyFromNative()
        videoPlayer.release()
        isCallPlay = false
        AixEventHandler.removeMediaPlayer(mediaService, videoPlayer)
    }

    override fun getAudioSource(): IMediaSource<IAudioDataConsumer>? {
        return videoPlayer.getAudioSource()
    }

    override fun getVideoSource(): IMediaSource<IVideoDataConsumer>? {
        return videoPlayer.getVideoSource()
    }

    // Paths that don't start with "http" are resolved through LingoCocos2dxHelper
    private fun dealUrl(videoPath: String): String {
        // Only the prefix is checked. "videos/a.mp4" is resolved to a full path, while anything
        // starting with "http" is passed through unchanged.
        return if (!videoPath.startsWith("http")) {
            LingoCocos2dxHelper.getFullPath(CocosContext.context, videoPath)
        } else {
            videoPath
        }
    }

    override fun play() {
        videoPlayer.play()
        isCallPlay = true
    }

    override fun playRange(start: Long, end: Long, autoPlay: Boolean): Boolean {
        isCallPlay = true
        return videoPlayer.playRange(start, end, autoPlay)
    }

    override fun playPreload() {
        videoPlayer.playPreload()
        isCallPlay = true
    }

    @NativeCall
    fun preload(videoPath: String, actionNative: Int) {
        // actionNative is a PreloadActionType ordinal, and an out-of-range value throws. Only this
        // entry point resolves relative paths; the typed overload uses the path exactly as given.
        preload(dealUrl(videoPath), IVideoPlayerLocal.PreloadActionType.values()[actionNative])
    }

    @NativeCall
    fun onFirstFrameDraw() {
        CocosLog.i(TAG, "Draw first frame")
        dispatchEvent(LocalVideoEvent.CocosVideoPlayerProEventFirstFrame.ordinal)
    }

    override fun onBackground() {
        if (isCallPlay) {
            videoPlayer.pause()
        }
    }

    override fun onReForeground() {
        if (isCallPlay) {
            videoPlayer.resume()
        }
    }

    override fun currentTime(): Int {
        return videoPlayer.currentTime()
    }

    override fun duration(): Int {
        return videoPlayer.duration()
    }

    override fun getVolume(): Float {
        return videoPlayer.getVolume()
    }

    override fun isMuted(): Boolean {
        return videoPlayer.isMuted()
    }

    override fun isPlaying(): Boolean {
        return videoPlayer.isPlaying()
    }

    override fun playIfNeedRestart() {
        videoPlayer.playIfNeedRestart()
    }

    override fun release() {
        videoPlayer.release()
    }

    override fun removeListener(callback: IVideoPlayerLocal.EventCallback) {
        videoPlayer.removeListener(callback)
    }

    override fun seekTo(time: Float, autoPlay: Boolean) {
        videoPlayer.seekTo(time, autoPlay)
    }

    override fun setListener(callback: IVideoPlayerLocal.EventCallback) {
        videoPlayer.setListener(callback)
    }

    override fun setLoop(loop: Boolean) {
        videoPlayer.setLoop(loop)
    }

    override fun setMute(mute: Boolean) {
        videoPlayer.setMute(mute)
    }

    override fun setVolume(volume: Float) {
        videoPlayer.setVolume(volume)
    }

    companion object {

        private const val TAG = "VideoPlayerLocalBridge"

        @JvmStatic
        fun create(): VideoPlayerLocalBridge {
            val local = IVideoPlayerLocal.Factory.instance!!.create()
            CocosLog.i(TAG, "create")
            // The MediaService wraps the same player's video and audio sources, either of which
            // may be null.
            return VideoPlayerLocalBridge(local,
                    MediaService(local.getVideoSource()
                            , local.getAudioSource()
                            , "VideoPlayerLocalMediaService"))
        }

    }

}
