/*
 * Plays videos pushed by LocalManager through a LingoVideoPlayer and hands each decoded YUV frame
 * to the registered video consumer as a pooled VideoSourceInfo. It also measures output loudness
 * from the audio sink and maps player states and errors to LocalAixDispatcher's connecting, online
 * and offline calls. Push and pending URLs are first pre-downloaded into a SimpleCache owned by
 * this instance, and the player reads from that same cache through its CacheProvider. All calls
 * into the player are posted to the main looper. Stall, rebuffer and switch-lag figures build up
 * during playback and are sent as one report by release.
 */
package com.liulishuo.sprout.aix.local

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.aiedevice.sdk.base.utils.Util
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerTeacher
import com.liulishuo.lingococos2dx.aix.media.ColorFormat
import com.liulishuo.lingococos2dx.aix.media.IAudioDataConsumer
import com.liulishuo.lingococos2dx.aix.media.IMediaSource
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer
import com.liulishuo.lingococos2dx.aix.media.VideoSourceInfo
import com.liulishuo.lingococos2dx.aix.utils.CountTime
import com.liulishuo.lingococos2dx.aix.utils.RecycleDataPool
import com.liulishuo.lingococos2dx.aix.utils.closableref.CloseableReference
import com.liulishuo.lingoplayer.AudioSinkBytesWrittenListener
import com.liulishuo.lingoplayer.CacheProvider
import com.liulishuo.lingoplayer.LingoVideoPlayer
import com.liulishuo.lingoplayer.PlayerAnalyticsListener
import com.liulishuo.lingoplayer.Stats
import com.liulishuo.lingoplayer.ffmpeg.FFmpegFrameBuffer
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.aix.binding.LingoVideoPlayerLocal
import com.liulishuo.sprout.aix.utils.getVolume
import com.liulishuo.sprout.jsonparse.CommonJsonHelper
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.Completable
import java.io.File
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class LocalVideoPlayerTeacher : IVideoPlayerTeacher, IMediaSource<IVideoDataConsumer> {
    /**
     * Set once by release; both push listener callbacks check it so videos pushed after release
     * are ignored.
     */
    private var released = false

    /**
     * Written by setVideoConsumer and read in handleFrame, which runs on whatever thread the frame
     * renderer calls it on, so it is volatile.
     */
    @Volatile
    private var videoDataConsumer: IVideoDataConsumer? = null

    /**
     * Last measured loudness, written by the audio sink listener and read by getVolume; it is not
     * the level passed to setVolume.
     */
    @Volatile
    private var volume: Float = 0f

    private var muted: Boolean = false
    /**
     * Level that unmuting restores; starts at full volume, so unmuting before any setVolume call
     * gives 1.
     */
    private var volumeBeforeMute: Float = 1f

    private var eventCallback: IVideoPlayerTeacher.EventCallback? = null
    /**
     * Both totals are summed from every onStats callback and only sent in the release report.
     */
    private var playbackDurationInSeconds = 0f
    private var rebufferingCount = 0

    /**
     * Counts only switches whose pre-download took longer than 300 ms; the first push is never
     * counted.
     */
    private var switchLagCount = 0
    private var switchLagDurationInMillis = 0L

    /**
     * Refreshed on every rendered frame and read by the stuck detector's lambda; both stay null
     * until the first frame.
     */
    var currentUriString: String? = null
    var currentTimeUs: Long? = null

    private val videoPlayer =
            LingoVideoPlayer(
                SproutApplication.context,
                true
            )

    /**
     * A timestamped name gives each instance its own directory, which release deletes once the
     * cache is closed.
     */
    private val cacheDir =
            File(
                Util.getCacheDir(SproutApplication.instance),
                "aix-${System.currentTimeMillis()}"
            )

    /**
     * The evictor never removes entries, so the cache grows for the life of this instance and is
     * freed only when release deletes the directory.
     */
    private val simpleCache = SimpleCache(
            cacheDir,
            NoOpCacheEvictor()
    )

    /**
     * Shares simpleCache with the player's CacheProvider, so bytes fetched ahead are the ones
     * playback reads.
     */
    private val preDownloadManager = VideoPreDownloadManager(
            simpleCache
    )

    private val stuckDetector = StuckDetector {
        // Joins the latest frame URI, frame time and push state into one string; null values
        // appear as the text "null".
        currentUriString + currentTimeUs + LocalManager.getPushState()
    }.also {
        it.setStuckListener(object : StuckDetector.StuckListener {
            override fun onStuck() {
                // Missing lesson id or progress are reported as "unknown" rather than dropped.
                SensorsEventHelper.createSensorEvent("aixStuck")
                    .addString("lessonId", LocalManager.getLessonId() ?: "unknown")
                    .addString(
                        "learningProgress",
                        LocalManager.getLearningProgress() ?: "unknown"
                    )
                    .track()
            }
        })
    }

    /**
     * Each entry records one counted switch lag; the list is sent as JSON in the release report.
     */
    private val switchLags = mutableListOf<SwitchLag>()

    init {
        SproutLog.d(TAG, "init")

        // Runs before the second init block, so the dispatcher has this instance before any player
        // listener is attached.
        LocalAixDispatcher.setTeacherPlayer(this)
    }

    data class SwitchLag(
        val durationInMills: Long,
        val learningProgress: String
    ) : SPKeepable

    companion object {
        private val TAG = "LocalVideoPlayerTeacher"
    }

    init {
        videoPlayer.setFFmpegEnabled(true)
        videoPlayer.addAnalyticsListener(object : PlayerAnalyticsListener {
            // Each report adds to the running totals; for example, playbackDurationMs of 2500 adds
            // 2.5 seconds.
            override fun onStats(stats: Stats) {
                rebufferingCount += stats.rebufferCount
                playbackDurationInSeconds += stats.playbackDurationMs / 1000f
                SproutLog.d(
                    TAG,
                    "totalRebuffingCount = $rebufferingCount " +
                            "totalPlaybackDurationInSeconds = $playbackDurationInSeconds"
                )
            }
        })
        videoPlayer.setAudioSinkBytesWrittenListener(object : AudioSinkBytesWrittenListener {

            // Bytes at the end of the previous call that were too few for a full 100 ms window;
            // they are kept in tailBuffer.
            private var pendingBytes = 0
            private var tailBuffer: ByteArray? = null
            private var workBuffer: ByteArray? = null
            override fun onBytesWritten(
                sampleRate: Int,
                channelCount: Int,
                inputBuffer: ByteArray,
                length: Int
            ) {
                var buffer = inputBuffer
                var size = length

                // bytes left over from the previous call go in front of the new data
                if (pendingBytes > 0) {
                    // Work and tail buffers only grow, so steady input sizes stop causing
                    // allocations after the first calls.
                    val workBuffer = getWorkBuffer(pendingBytes + length)
                    System.arraycopy(
                        getTailBuffer(pendingBytes),
                        0,
                        workBuffer,
                        0,
                        pendingBytes
                    )

                    System.arraycopy(inputBuffer, 0, workBuffer, pendingBytes, length)
                    buffer = workBuffer
                    size += pendingBytes
                }

                // 100 ms of 16-bit audio per volume sample
                val perRangeBytes = sampleRate * 100 / 1000 * 2 * channelCount

                // With 44100 Hz stereo a window is 4410 * 2 * 2 = 17640 bytes; 20000 buffered
                // bytes give one window and leave 2360 pending.
                val count = size / perRangeBytes

                // Each window overwrites volume, so only the newest full window's level stays
                // readable.
                for (i in 0 until count) {
                    volume = buffer.getVolume(i * perRangeBytes, perRangeBytes)
                }

                pendingBytes = size - count * perRangeBytes

                // The tail array is separate from buffer, so copying the leftover bytes never
                // overlaps; a remainder of zero copies nothing.
                System.arraycopy(
                    buffer,
                    size - pendingBytes,
                    getTailBuffer(pendingBytes),
                    0,
                    pendingBytes
                )
            }

            private fun getTailBuffer(size: Int): ByteArray {
                if (tailBuffer == null || tailBuffer!!.size < size) {
                    tailBuffer = ByteArray(size)
                }
                return tailBuffer!!
            }

            private fun getWorkBuffer(size: Int): ByteArray {
                if (workBuffer == null || workBuffer!!.size < size) {
                    workBuffer = ByteArray(size)
                }
                return workBuffer!!
            }
        })
        videoPlayer.addListener(object : Player.EventListener {
            // Starts at 1000 ms, grows by 1000 for each repeated error, and is reset when the
            // player reaches READY.
            private var retryDelayMillis = 1000L
            override fun onPlayerError(error: ExoPlaybackException) {
                SproutLog.e(
                    TAG,
                    "playback error",
                    error
                )

                // Source and remote errors are left out of the analytics event; every other type
                // is tracked with its stack trace.
                if (error.type != ExoPlaybackException.TYPE_SOURCE &&
                    error.type != ExoPlaybackException.TYPE_REMOTE
                ) {
                    SensorsEventHelper.createSensorEvent("aixPlaybackError")
                        .addNumber("type", error.type)
                        .addString("error", Log.getStackTraceString(error))
                        .track()
                }

                // A renderer error is not retried; it is reported as the end of the current video
                // at the current position.
                if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                    SproutLog.d(
                        TAG,
                        "onPlayerError render error notifyPushVideoEnd"
                    )
                    LocalManager.notifyPushVideoEnd(
                        videoPlayer.currentUri
                            .toString(),
                        videoPlayer.currentPosition
                    )
                    return
                }

                // First error: remember its time, report connecting, and retry after the current
                // delay.
                if (lastErrorTime == -1L) {
                    lastErrorTime = System.currentTimeMillis()
                    LocalAixDispatcher.onConnecting()
                    SproutLog.d(
                        TAG,
                        "playback error onConnecting $lastErrorTime"
                    )
                    scheduleRetry()
                } else {
                    val duration =
                            System.currentTimeMillis() - lastErrorTime
                    // Later errors within 5 s of the first retry with a longer delay (2000, then
                    // 3000 ms and so on); once 5 s have passed the dispatcher is told offline and
                    // no retry is queued.
                    if (duration < 5000) {
                        SproutLog.d(
                            TAG,
                            "playback error retry $duration"
                        )
                        retryDelayMillis += 1000
                        scheduleRetry()
                    } else {
                        SproutLog.d(
                            TAG,
                            "playback error onDisconnected $lastErrorTime"
                        )
                        LocalAixDispatcher.onOffline()
                    }
                }
            }

            private val handler = Handler(Looper.getMainLooper())

            private fun scheduleRetry() {
                SproutLog.d(
                    TAG,
                    "retry delay $retryDelayMillis"
                )
                handler.postDelayed(
                    {
                        // Retries on the main looper through the wrapped ExoPlayer instance.
                        videoPlayer.player.retry()
                    },
                    retryDelayMillis
                )
            }

            // -1 means no error since the last READY; any other value is when the current error
            // run began.
            private var lastErrorTime = -1L

            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                // Reaching READY ends the error run, so the next error starts again with a 1000 ms
                // delay.
                if (playbackState == Player.STATE_READY) {
                    lastErrorTime = -1
                    retryDelayMillis = 1000
                    SproutLog.d(
                        TAG,
                        "clear lastErrorTime"
                    )
                }
            }
        })
        videoPlayer.addListener(object : Player.EventListener {
            val handler = Handler(Looper.getMainLooper())
            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                // Every state change first drops any pending connecting report, so buffering that
                // ends within 1000 ms never reports connecting.
                handler.removeCallbacksAndMessages(null)
                if (playbackState == Player.STATE_BUFFERING) {
                    SproutLog.d(
                        TAG,
                        "queue onConnecting"
                    )
                    handler.postDelayed(
                        {
                            SproutLog.d(TAG, "onConnecting")
                            LocalAixDispatcher.onConnecting()
                        },
                        1000
                    )
                } else {
                    SproutLog.d(TAG, "clear queue")
                    // READY reports online; other non-buffering states only cancel the pending
                    // report.
                    if (playbackState == Player.STATE_READY) {
                        SproutLog.d(TAG, "onOnline")
                        LocalAixDispatcher.onOnline()
                    }
                }
            }
        })
        videoPlayer.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                when (playbackState) {
                    Player.STATE_ENDED -> {
                        // A video that plays to the end is reported with its URI and final
                        // position, as with a renderer error.
                        LocalManager.notifyPushVideoEnd(
                            videoPlayer.currentUri.toString(),
                            videoPlayer.currentPosition
                        )
                    }
                }
            }
        })
        videoPlayer.setCacheProvider(object : CacheProvider {
            override fun getCache(): Cache {
                return simpleCache
            }
        })


        // Every decoded FFmpeg frame goes to handleFrame.
        videoPlayer.setFrameRenderer { frameBuffer -> handleFrame(frameBuffer) }
        LocalManager.setPushVideoListener(object : LocalPushVideoListener {
            // Most recently pushed URI; pre-download results for older URIs are not prepared.
            private var latestUri: Uri? = null
            override fun onNewPushVideo(url: String) {
                if (released) {
                    return
                }
                if (!stuckDetector.isRunning()) {
                    stuckDetector.start()
                }
                // The first push has no earlier video to switch from, so its wait is never counted
                // as a lag.
                val isFirst = latestUri == null
                val uri = UriUtil.buildRawUri(url)
                latestUri = uri
                val startTime = System.currentTimeMillis()
                // Keeps the player's current playWhenReady, read on the main thread when the post
                // runs.
                fun prepare() {
                    postOnMainThread {
                        videoPlayer.prepare(
                            uri,
                            videoPlayer.player
                                .playWhenReady
                        )
                    }
                }
                SproutLog.d(
                    TAG,
                    "onNewPushVideo prepare $url start"
                )
                preDownloadManager.preDownload(
                    uri,
                    object : VideoPreDownloader.Callback {
                        override fun onSuccess() {
                            val latency =
                                    System.currentTimeMillis() - startTime

                            SproutLog.d(
                                TAG,
                                "onNewPushVideo prepare $url end latency = $latency"
                            )

                            // For example, a second push whose pre-download takes 450 ms adds one
                            // lag and 450 ms; the lag is counted even if a newer push has already
                            // arrived.
                            if (!isFirst && latency > 300) {
                                SproutLog.d(
                                    TAG,
                                    "detect switchLag duration = $latency"
                                )
                                switchLagDurationInMillis += latency
                                ++switchLagCount
                                switchLags.add(
                                    SwitchLag(
                                        latency,
                                        LocalManager.getLearningProgress() ?: "unknown"
                                    )
                                )
                            }
                            // Only the newest push is prepared, so a slow download for an older
                            // URI cannot replace a newer video.
                            if (uri == latestUri) {
                                prepare()
                            } else {
                                SproutLog.e(
                                    TAG,
                                    "onNewPushVideo uri mismatch " +
                                            " uri $uri latestUri $latestUri"
                                )
                            }
                        }

                        override fun onError(throwable: Throwable) {
                            SproutLog.e(
                                TAG,
                                "onNewPushVideo error",
                                throwable
                            )
                            // A failed pre-download still prepares the newest URI, so playback is
                            // tried without the cached copy.
                            if (uri == latestUri) {
                                prepare()
                            }
                        }
                    })
            }

            // Pending videos are only fetched into the cache ahead of time; nothing is prepared.
            override fun onNewPendingVideo(url: String) {
                if (released) {
                    return
                }
                SproutLog.d(
                    TAG,
                    "onNewPendingVideo start preload $url"
                )
                preDownloadManager.preDownload(UriUtil.buildRawUri(url),
                    object :
                        VideoPreDownloader.Callback {
                        override fun onSuccess() {
                            SproutLog.d(
                                TAG,
                                "onNewPendingVideo $url success"
                            )
                        }

                        override fun onError(throwable: Throwable) {
                            SproutLog.e(
                                TAG,
                                "onNewPendingVideo $url error",
                                throwable
                            )
                        }
                    })
            }
        })
    }

    /**
     * Frames come through this object; there is no separate audio source.
     */
    override fun getVideoSource(): IMediaSource<IVideoDataConsumer>? {
        return this
    }

    override fun getAudioSource(): IMediaSource<IAudioDataConsumer>? {
        return null
    }

    override fun setCallback(callback: (Any?) -> Unit) {
    }

    /**
     * Both always report true, whatever the player's real state.
     */
    override fun isPlaying(): Boolean {
        return true
    }

    override fun isPrepared(): Boolean {
        return true
    }

    override fun getVolume(): Float {
        return volume
    }

    /**
     * While muted, the level still reaches the player but is not kept, so unmuting restores the
     * last level set while unmuted.
     */
    override fun setVolume(volume: Float) {
        SproutLog.d(
            TAG,
            "setVolume $volume"
        )
        if (!muted) {
            volumeBeforeMute = volume
        }
        postOnMainThread { videoPlayer.setVolume(volume) }
    }

    override fun isMuted(): Boolean {
        SproutLog.d(
            TAG,
            "isMuted $muted"
        )
        return muted
    }

    override fun setMute(mute: Boolean) {
        SproutLog.d(
            TAG,
            "setMute $mute"
        )
        if (mute) {
            muted = true
            // volumeBeforeMute holds the last value given to setVolume while unmuted, so
            // unmuting restores that level.
            setVolume(0f)
        } else {
            // The flag is cleared first so setVolume stores the restored level again as
            // volumeBeforeMute.
            muted = false
            setVolume(volumeBeforeMute)
        }
    }

    override fun prepare(): Completable {
        return Completable.complete()
    }

    override fun release() {
        SproutLog.d(
            TAG,
            "release"
        )
        // Repeated calls do nothing, so the report is sent and resources are freed once.
        if (released) {
            return
        }

        released = true
        stuckDetector.stop()

        // Sends the totals gathered over this player's whole life in one event.
        SensorsEventHelper.createSensorEvent("aixPerfReport")
            .addString("lessonId", LocalManager.getLessonId() ?: "unknown")
            .addNumber("playbackDurationInSeconds", playbackDurationInSeconds)
            .addNumber("rebuffingCount", rebufferingCount)
            .addNumber("switchLagCount", switchLagCount)
            .addNumber("switchLagDurationInMillis", switchLagDurationInMillis)
            .addString("switchLags", CommonJsonHelper.toJson(switchLags))
            .track()

        preDownloadManager.release()
        // Runs after any player calls already queued on the main thread; the cache is closed
        // before its directory is deleted.
        postOnMainThread {
            videoPlayer.release()
            simpleCache.release()
            // the cache directory is deleted off the main thread
            thread(name = "DeleteSimpleCacheThread", isDaemon = false) {
                SimpleCache.delete(cacheDir, null)
            }
        }
    }

    override fun pause() {
        SproutLog.d(
            TAG,
            "pause"
        )
        postOnMainThread { videoPlayer.pause() }
        // The stuck detector is stopped with the player so a deliberate pause is not reported as
        // stuck.
        stuckDetector.stop()
    }

    override fun resume() {
        SproutLog.d(
            TAG,
            "resume"
        )
        start()
    }

    override fun setListener(callback: IVideoPlayerTeacher.EventCallback) {
        this.eventCallback = callback
    }

    /**
     * The player start is queued, but the stuck detector starts at once and true is always
     * returned.
     */
    override fun start(): Boolean {
        SproutLog.d(
            TAG,
            "start"
        )
        postOnMainThread {
            videoPlayer.start()
        }
        stuckDetector.start()
        return true
    }

    override fun stop(): Boolean {
        SproutLog.d(
            TAG,
            "stop"
        )
        postOnMainThread { videoPlayer.stop() }
        stuckDetector.stop()
        // Always returns false after queuing the stop.
        return false
    }

    override fun setVideoConsumer(consumer: IVideoDataConsumer) {
        this.videoDataConsumer = consumer
    }

    private fun handleFrame(buffer: FFmpegFrameBuffer) {
        // Stored for the stuck detector's progress string.
        currentUriString = videoPlayer.currentUri.toString()
        currentTimeUs = buffer.timeUs
        // Frame time is in microseconds and progress is sent in milliseconds, e.g. 1500000 us
        // gives 1500.
        LocalManager.notifyPushVideoProgress(
            videoPlayer.currentUri
                .toString(),
            buffer.timeUs / 1000
        )

        // Copies only the array of plane references; the bytes are copied into the pooled object
        // below.
        val buffers = buffer.yuvPlanes.copyOf()
        val width = buffer.width
        val height = buffer.height
        // Strides are cut to the number of planes so both arrays line up.
        val strides = buffer.yuvStrides.take(buffers.size).toIntArray()
        val colorFormat = buffer.pixelFormat
        // The tag holds size, plane count and each plane capacity, e.g.
        // "VideoSourceInfo|640|360|size:3--230400-57600-57600" for planes of 230400, 57600 and
        // 57600 bytes, so only objects with the same layout are reused.
        val tag = "VideoSourceInfo|$width|$height|size:${buffers.size}-"
            .let {
                var newTag = it
                for (i in buffers.indices) {
                    val byteBuffer = buffers[i]
                    newTag += "-${byteBuffer.capacity()}"
                }
                newTag
            }

        // The first lambda builds a new object with its own direct buffers holding the plane
        // bytes; the second refills a reused object with this frame's size, strides, format and
        // plane bytes.
        var videoData = RecycleDataPool.getPool(VideoSourceInfo::class.java)
            .obtain(tag, {
                VideoSourceInfo(
                    Array(buffers.size) { i: Int ->
                        ByteBuffer.allocateDirect(
                            buffers[i].capacity()
                        ).apply {
                            put(buffers[i])
                        }
                    },
                    strides,
                    width,
                    height,
                    0,
                    0,
                    if (colorFormat == 1) ColorFormat.PIXEL_FORMAT_I420 else ColorFormat.PIXEL_FORMAT_NV12
                )
            }, {
                    videoSourceInfo ->
                videoSourceInfo.width = width
                videoSourceInfo.height = height
                videoSourceInfo.strides = strides
                // Pixel format 1 maps to I420; any other value is treated as NV12.
                videoSourceInfo.colorFormat =
                        if (colorFormat == 1) ColorFormat.PIXEL_FORMAT_I420 else ColorFormat.PIXEL_FORMAT_NV12
                // Each reused buffer is cleared before the new plane is written, so old frame
                // bytes are overwritten from the start.
                buffers.indices.forEach { i ->
                    videoSourceInfo.datas[i].clear()
                    videoSourceInfo.datas[i].put(buffers[i])
                }
            })


        // The decoder's frame is released once its planes have been copied into the pooled object.
        buffer.release()
        val ref = CloseableReference.of(videoData)

        // Counts the consume rate under the LingoVideoPlayerLocal name.
        CountTime.countFps(
            LingoVideoPlayerLocal::class.java.simpleName + " consumeVideo",
            20
        )
        // With no consumer set, the frame is dropped; the reference is closed right after consume
        // returns either way.
        videoDataConsumer?.consume(ref)
        ref.close()
    }

        /**
         * Queues the block on the main looper even when already called there, so player calls run
         * in the order they were posted.
         */
        private fun postOnMainThread(block: () -> Unit) {
        handler.post {
            block()
        }
    }
    private val handler = Handler(Looper.getMainLooper())
}
