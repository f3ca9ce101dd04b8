/*
 * Wraps a Zego media player so that a local video file can be driven through IVideoPlayerLocal,
 * with its decoded frames delivered as VideoSourceInfo objects to a single IVideoDataConsumer.
 * Construction takes a player index from a pool shared by every instance, and registers this
 * object for frame callbacks along with a listener that forwards engine events to the
 * EventCallback. release hands the index back to the pool. A path must be set by preload before
 * play is called, and play starts the engine with whatever loop flag is current at that moment.
 */
package com.liulishuo.sprout.aix.zego

import android.content.Context
import android.graphics.Bitmap
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.lingococos2dx.aix.media.ColorFormat
import com.liulishuo.lingococos2dx.aix.media.IAudioDataConsumer
import com.liulishuo.lingococos2dx.aix.media.IMediaSource
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer
import com.liulishuo.lingococos2dx.aix.media.VideoSourceInfo
import com.liulishuo.lingococos2dx.aix.utils.CountTime
import com.liulishuo.lingococos2dx.aix.utils.RecycleDataPool
import com.liulishuo.lingococos2dx.aix.utils.closableref.CloseableReference
import com.liulishuo.sprout.utils.SproutLog
import com.zego.zegoavkit2.IZegoMediaPlayerVideoPlayWithIndexCallback
import com.zego.zegoavkit2.IZegoMediaPlayerWithIndexCallback
import com.zego.zegoavkit2.ZegoMediaPlayer
import com.zego.zegoavkit2.ZegoVideoDataFormat
import java.nio.ByteBuffer
import leakcanary.AppWatcher

class ZegoLocalVideoPlayer(private val context: Context) : IVideoPlayerLocal, IMediaSource<IVideoDataConsumer>,
  IZegoMediaPlayerVideoPlayWithIndexCallback {
  companion object {
    private const val TAG = "Zego_VideoPlayer"

    /**
     * The shared pool of free player indices: init removes the first entry and release appends it
     * again, so a fourth live instance throws, and freed indices are handed out in the order they
     * were returned.
     */
    private val availablePlayerIds = arrayListOf(0, 1, 2)
  }

  private var callback: IVideoPlayerLocal.EventCallback? = null
  private var videoPath: String? = null
  private var volume = 100f
  private var isPlaying = false
  private var muted = false
  @Volatile
  private var loop = false
  private val mediaPlayer = ZegoMediaPlayer()
  private var videoConsumer: IVideoDataConsumer? = null
  private var playerIndex: Int = -1

  init {
    // 最多只允许3个播放器同时存在
    if (availablePlayerIds.size == 0) {
      throw IllegalStateException("player have exhaust")
    }
    playerIndex = availablePlayerIds.removeAt(0)
    SproutLog.i(TAG, "init player $playerIndex")
    mediaPlayer.init(0, playerIndex)
    mediaPlayer.setVolume(100)
    mediaPlayer.setVideoPlayWithIndexCallback(this, 5)
    // The engine callbacks are translated into EventCallback calls; callbacks with empty bodies
    // are ignored.
    mediaPlayer.setEventWithIndexCallback(object : IZegoMediaPlayerWithIndexCallback {
      override fun onPlayStart(playerIndex: Int) {
        SproutLog.i(TAG, "onPlayStart")
        callback?.onStart()
      }

      override fun onPlayPause(playerIndex: Int) {
        SproutLog.i(TAG, "onPlayPause")
        callback?.onPause()
      }

      override fun onAudioBegin(playerIndex: Int) {
      }

      override fun onBufferEnd(playerIndex: Int) {
        // The flag passed to onPlayingChanged follows buffering (true on begin, false on end) and
        // leaves the isPlaying field untouched.
        callback?.onPlayingChanged(false)
      }

      override fun onLoadComplete(playerIndex: Int) {
      }

      override fun onVideoBegin(playerIndex: Int) {
      }

      override fun onProcessInterval(timestamp: Long, playerIndex: Int) {
      }

      override fun onSnapshot(image: Bitmap?, playerIndex: Int) {
      }

      override fun onPlayStop(playerIndex: Int) {
        SproutLog.i(TAG, "onPlayStop")
        callback?.onStop()
      }

      override fun onPlayEnd(playerIndex: Int) {
        SproutLog.i(TAG, "onPlayEnd")
        callback?.onFinish()
      }

      override fun onPlayError(code: Int, playerIndex: Int) {
        callback?.onError(Exception("zego player error  $code"))
      }

      override fun onReadEOF(playerIndex: Int) {
      }

      override fun onBufferBegin(playerIndex: Int) {
        callback?.onPlayingChanged(true)
      }

      override fun onSeekComplete(code: Int, millisecond: Long, playerIndex: Int) {
      }

      // A resume is reported as onStart, so the listener cannot tell a resume apart from the first
      // start.
      override fun onPlayResume(playerIndex: Int) {
        SproutLog.i(TAG, "onPlayResume")
        callback?.onStart()
      }

    })
  }

  override fun setListener(callback: IVideoPlayerLocal.EventCallback) {
    this.callback = callback
  }

  override fun removeListener(callback: IVideoPlayerLocal.EventCallback) {
    this.callback = null
  }

  override fun getVideoSource(): IMediaSource<IVideoDataConsumer>? {
    return this
  }

  override fun getAudioSource(): IMediaSource<IAudioDataConsumer>? {
    return null
  }

  override fun seekTo(time: Float, autoPlay: Boolean) {
    SproutLog.i(TAG, "seekTo  $time")
    mediaPlayer.seekTo(time.toLong())
  }

  override fun playRange(start: Long, end: Long, autoPlay: Boolean): Boolean {
    throw UnsupportedOperationException()
  }

  override fun currentTime(): Int {
    // The engine position and length are Long values and are narrowed to Int here.
    return mediaPlayer.currentDuration.toInt()
  }

  override fun duration(): Int {
    return mediaPlayer.duration.toInt()
  }

  override fun isMuted(): Boolean {
    return muted
  }

  override fun setMute(mute: Boolean) {
    muted = mute
    SproutLog.i(TAG, "setMute")
    mediaPlayer.muteLocal(muted)
  }

  override fun getVolume(): Float {
    return volume
  }

  override fun setLoop(loop: Boolean) {
    this.loop = loop
  }

  /**
   * The event listener is cleared before uninit, and the index is returned to the pool only after
   * uninit, so a new instance cannot reuse an index that is still initialised.
   */
  override fun release() {
    SproutLog.i(TAG, "release")
    mediaPlayer.setEventWithIndexCallback(null)
    mediaPlayer.uninit()
    availablePlayerIds.add(playerIndex)
    AppWatcher.objectWatcher.watch(this, "$TAG have be release")
  }

  override fun playIfNeedRestart() {
    play()
  }

  override fun play() {
    SproutLog.i(TAG, "play $videoPath")
    // Throws NullPointerException if preload has not supplied a path. isPlaying is set from this
    // call, not from the engine's start event.
    mediaPlayer.start(videoPath!!, loop)
    isPlaying = true
  }

  override fun playPreload() {
    play()
  }

  override fun isPlaying(): Boolean {
    return isPlaying
  }

  override fun pause() {
    SproutLog.i(TAG, "pause")
    mediaPlayer.pause()
    isPlaying = false
  }

  override fun stop() {
    SproutLog.i(TAG, "stop")
    mediaPlayer.stop()
    isPlaying = false
  }

  override fun setVolume(volume: Float) {
    // The engine takes an integer volume, so the fraction is dropped there, while the Float value
    // is kept for getVolume.
    mediaPlayer.setVolume(volume.toInt())
    this.volume = volume
  }

  override fun resume() {
    SproutLog.i(TAG, "resume")
    mediaPlayer.resume()
    isPlaying = true
  }

  override fun preload(videoPath: String, actionNative: IVideoPlayerLocal.PreloadActionType) {
    this.videoPath = videoPath
    if (actionNative == IVideoPlayerLocal.PreloadActionType.AUTO_PLAY) {
      play()
    }
  }

  override fun onPlayVideoData(
    byte: ByteArray?,
    size: Int,
    format: ZegoVideoDataFormat,
    index: Int
  ) {
    // The key is made from frame width, height and byte size. For example, a 640x360 RGBA frame of
    // 921600 bytes gives "VideoSourceInfo|640|360|size:1--921600", so a reused entry always has a
    // buffer built for the same byte count.
    val cacheKey = "VideoSourceInfo|${format.width}|${format.height}|size:1-" +
      "-${size}"
    // The first block creates a new entry with a direct buffer of exactly size bytes. The second
    // block refills an existing entry in place.
    val source = RecycleDataPool.getPool(VideoSourceInfo::class.java).obtain(cacheKey, {
      val buffer = ByteBuffer.allocateDirect(size).also {
        it.put(byte, 0, size)
      }
      VideoSourceInfo(arrayOf(buffer), format.strides.clone(),
        format.width, format.height, 0, 0, ColorFormat.PIXEL_FORMAT_RGBA32)
    }, {
      it.width = format.width
      it.height = format.height
      it.strides = format.strides.clone()
      it.colorFormat = ColorFormat.PIXEL_FORMAT_RGBA32
      // clear resets the position to zero so the put writes from the start; without it, a second
      // frame would overflow the buffer.
      it.datas[0].clear()
      it.datas[0].put(byte, 0, size)
    })

    CountTime.countFps("${ZegoLocalVideoPlayer::class.java.simpleName} consumeVideo",
      20)

    // The reference wraps the pooled entry only for the length of consume and is closed right
    // after. If no consumer is set, the frame is still copied and then dropped.
    val reference = CloseableReference.of(source)
    videoConsumer?.consume(reference)
    reference.close()
  }

  override fun setVideoConsumer(consumer: IVideoDataConsumer) {
    this.videoConsumer = consumer
  }

  override fun setCallback(callback: (Any?) -> Unit) {
  }
}
