/*
 * Ties the page's view, data source, network watcher and player together: start() registers the
 * player's event listener and the network listener, starts the progress ticker and loads the video
 * info; the player is prepared only after that info arrives. The player's events then drive the
 * view, while the user's taps reach the player through play, pause, replay and seekTo. The flags
 * prepared, finished and failed carry the player's state between these calls. release (or dispose)
 * ends it all, and share only works after createShareData has succeeded.
 */
package com.liulishuo.sprout.freevideoplayer

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.ViewGroup
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.creatsharepic.DynamicSharePicModel
import com.liulishuo.sprout.creatsharepic.GeneratePictureManager
import com.liulishuo.sprout.utils.INetWatchDog
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.wxapi.ShareChannel
import com.liulishuo.sprout.wxapi.ShareHelper
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale
import javax.inject.Inject

/**
 * Plays the page's video through the shared [videoPlayer] on the page's surface: asks before
 * playing on mobile data (and pauses to ask when the device moves to mobile data), shows the
 * progress twice a second, hides the controls 3 s after the last touch while playing, offers the
 * share dialog at the end, and builds the share picture from the video's share template.
 */
class FreeVideoPlayerPresenter @Inject constructor(
    private val dataSource: FreeVideoPlayerContract.DataSource,
    private val netWatchDog: INetWatchDog,
    private val videoPlayer: IVideoPlayer,
    private val view: FreeVideoPlayerContract.View
) : FreeVideoPlayerContract.Presenter, SurfaceHolder.Callback {
    companion object {
        private const val TAG = "FreeVideoPlayerPresenter"
        private const val PROGRESS_INTERVAL_MILLIS = 500L
        private const val HIDE_CONTROLS_DELAY_MILLIS = 3000L
    }

    /**
     * Runs the ticker and the hide task on the main thread; release removes both with
     * removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    private val disposables = CompositeDisposable()
    private var videoInfo: CommonApi.VideoInfo? = null
    private var shareData: FreeVideoShareDialog.ShareData? = null
    /**
     * Set by onPrepared; prepareVideo and onError clear it, so replay knows whether it can simply
     * seek back to 0.
     */
    private var prepared = false
    /**
     * Set on completion: updateProgress then shows the full duration, and onPause skips
     * onPlaybackPaused.
     */
    private var finished = false
    /**
     * Set by onError; it makes play and replay prepare the video again instead of starting it.
     */
    private var failed = false

    /** The user agreed to play on mobile data on this page. */
    private var mobileAllowed = false
    /**
     * Remembered by onActivityPause so that onActivityResume restarts only a video that was
     * playing.
     */
    private var playingBeforePause = false

    /**
     * Reposts itself every 500 ms until release, even while paused or before preparing; with a
     * duration of 0 it reports 0 %.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS)
        }
    }

    /**
     * While paused, the controls stay shown.
     */
    private val hideControls = Runnable {
        if (videoPlayer.isPlaying()) view.hideControls()
    }

    private val netListener = object : INetWatchDog.NetChangeListener {
        override fun onConnected() {
            // The check is whether the player is playing without consent; the network type is not
            // checked here. Saying yes restarts the player.
            if (videoPlayer.isPlaying() && !mobileAllowed) {
                videoPlayer.pause()
                askForMobileData { videoPlayer.start() }
            }
        }

        override fun onDisconnected() {}

        override fun onNetworkUnavailable() {}

        override fun onConnectStateChanged(state: INetWatchDog.NetChangeListener.ConnectState) {}
    }

    override fun start() {
        // Registered before any prepare call, so the first onPrepared and onStart are seen.
        videoPlayer.addEventListener {
            onPrepared {
                prepared = true
                failed = false
                view.setLoadingVisible(false)
            }
            onStart {
                finished = false
                view.onPlaybackStarted()
                scheduleHideControls()
            }
            onPause {
                // A pause that follows completion does not call onPlaybackPaused, but the controls
                // always come back.
                if (!finished) view.onPlaybackPaused()
                view.showControls()
            }
            onBuffering { view.setLoadingVisible(it) }
            onVideoSizeChanged { width, height -> view.setVideoAspectRatio(width, height) }
            onCompletion {
                finished = true
                // With finished set, the bar shows the full duration (100 %) before the share
                // dialog opens.
                updateProgress()
                view.showControls()
                view.onPlaybackFinished()
                view.trackFinishVideo(videoPlayer.getCurrentPosition())
                view.performShareClick()
            }
            onError { error ->
                SproutLog.e(TAG, "playback error", error)
                failed = true
                // Clearing prepared makes the retry go through prepareVideo.
                prepared = false
                view.setLoadingVisible(false)
                view.videoPlayerError { replay() }
            }
        }
        netWatchDog.addListener(netListener)
        handler.post(progressTicker)
        disposables.add(dataSource.getVideoInfoSingle().subscribe({ info ->
            videoInfo = info
            // Before any playback, mobile data needs consent; cancelling closes the page.
            if (netWatchDog.isMobile() && !mobileAllowed) {
                askForMobileData { prepareVideo() }
            } else {
                prepareVideo()
            }
        }, { SproutLog.e(TAG, "no video info", it) }))
    }

    private fun prepareVideo() {
        // Does nothing until the video info has arrived. autoStart lets playback begin once
        // preparing is done.
        val info = videoInfo ?: return
        view.setLoadingVisible(true)
        prepared = false
        finished = false
        videoPlayer.prepare(VideoConfig(info.videoUrl, autoStart = true))
    }

    private fun askForMobileData(onResume: () -> Unit) {
        view.showSwitchNetDialog { callback ->
            callback.resumeCallback = {
                mobileAllowed = true
                onResume()
            }
            callback.cancelCallback = { view.closePage() }
        }
    }

    private fun updateProgress() {
        val duration = videoPlayer.getDuration()
        val position = if (finished) duration else videoPlayer.getCurrentPosition()
        // Example: a 200000 ms video at 50000 ms gives 25; a duration of 0 gives 0 instead of
        // dividing by zero.
        val progress = if (duration > 0) (position * 100 / duration).toInt() else 0
        view.updateProgress(format(duration), format(position), progress)
    }

    private fun scheduleHideControls() {
        // Removing first restarts the 3 s count, so only the last touch counts.
        handler.removeCallbacks(hideControls)
        handler.postDelayed(hideControls, HIDE_CONTROLS_DELAY_MILLIS)
    }

    override fun release() {
        handler.removeCallbacksAndMessages(null)
        // clear, not dispose, so the composite still accepts new subscriptions.
        disposables.clear()
        netWatchDog.removeListener(netListener)
        videoPlayer.release()
    }

    override fun dispose() {
        release()
    }

    override fun play() {
        when {
            // A failed video is prepared again first; the mobile-data check applies only to a
            // resume.
            failed -> prepareVideo()
            netWatchDog.isMobile() && !mobileAllowed -> askForMobileData { videoPlayer.start() }
            else -> videoPlayer.start()
        }
    }

    override fun pause() {
        videoPlayer.pause()
    }

    override fun replay() {
        if (failed || !prepared) {
            prepareVideo()
        } else {
            finished = false
            videoPlayer.seekTo(0)
            videoPlayer.start()
        }
    }

    override fun seekTo(progress: Int) {
        // Before the duration is known, a seek is ignored.
        val duration = videoPlayer.getDuration()
        if (duration <= 0) return
        finished = false
        // Example: 50 % of 180000 ms seeks to 90000 ms; 130 is clamped to 100.
        videoPlayer.seekTo(duration * progress.coerceIn(0, 100) / 100)
    }

    override fun formatTime(progress: Int): String =
        format(videoPlayer.getDuration() * progress.coerceIn(0, 100) / 100)

    private fun format(timeMillis: Long): String {
        // Example: 125400 ms is 125 s, shown as "02:05"; negative times show "00:00", and minutes
        // above 99 take three digits.
        val seconds = timeMillis.coerceAtLeast(0L) / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    override fun onSurfaceClick() {
        // Toggles the controls; showing them starts the 3 s hide count.
        if (view.isControlsVisible()) {
            handler.removeCallbacks(hideControls)
            view.hideControls()
        } else {
            view.showControls()
            scheduleHideControls()
        }
    }

    override fun onUserTouch() {
        // Any touch keeps the controls visible for another 3 s.
        if (!view.isControlsVisible()) view.showControls()
        scheduleHideControls()
    }

    override fun onActivityPause() {
        playingBeforePause = videoPlayer.isPlaying()
        videoPlayer.pause()
    }

    override fun onActivityResume() {
        if (playingBeforePause) videoPlayer.start()
        playingBeforePause = false
    }

    /**
     * The video's share template with its pictures downloaded, painted into a picture file.
     */
    override fun createShareData(targetView: ViewGroup): Single<FreeVideoShareDialog.ShareData> {
        // Loads the video info again, pairs it with that video's share info and paints the
        // template into a file named after the video id.
        return dataSource.getVideoInfoSingle()
            .flatMap { info -> dataSource.getShareInfo(info.id).map { info to it } }
            .flatMap { (info, graphInfo) ->
                Single.create<FreeVideoShareDialog.ShareData> { emitter ->
                    val model = DynamicSharePicModel(targetView)
                    model.fileName = "free_video_share_${info.id}.png"
                    model.graphInfo = graphInfo
                    GeneratePictureManager.getInstance().generatePicture(model,
                        object : GeneratePictureManager.OnGenerateListener {
                            override fun onGenerated(error: Throwable?, bitmap: Bitmap?) {
                                val path = model.savePath
                                // A missing save path counts as a failure even when no error is
                                // given.
                                if (error == null && !path.isNullOrEmpty()) {
                                    emitter.onSuccess(FreeVideoShareDialog.ShareData(path, info.title))
                                } else {
                                    emitter.onError(error ?: IllegalStateException("share picture not saved"))
                                }
                            }
                        })
                }
            }
            .doOnSuccess { shareData = it }
    }

    override fun shareToCircle(activity: Activity) {
        share(activity, ShareChannel.PL_CIRCLE)
    }

    override fun shareToFriends(activity: Activity) {
        share(activity, ShareChannel.PL_FRIENDS)
    }

    private fun share(activity: Activity, channel: ShareChannel) {
        // Before createShareData succeeds, a share tap does nothing.
        val data = shareData ?: return
        view.trackShareVideo(videoPlayer.getCurrentPosition())
        ShareHelper.setShareChannel(activity, channel)
        ShareHelper.shareImage(data.imagePath, data.title, null)
        view.dismissShareDialog()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The player draws into whatever surface the holder gives; when it is destroyed, the
        // surface is set to null.
        videoPlayer.setSurface(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        videoPlayer.setSurface(null)
    }
}
