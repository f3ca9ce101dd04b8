package com.liulishuo.sprout.freevideoplayer

import android.app.Activity
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.BaseView
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.jsbridge.GraphInfo
import io.reactivex.Single

/**
 * The free lesson video page's view, presenter and data source: the page shows one video with
 * play/pause, a progress bar, auto-hiding controls, a share dialog and dialogs for mobile data and
 * network errors.
 */
interface FreeVideoPlayerContract {

    interface View : BaseView<Presenter> {
        fun dismissShareDialog()
        fun dismissNetErrorDialog()
        fun trackShareVideo(currentVideoTime: Long)
        fun trackFinishVideo(currentVideoTime: Long)

        /** Opens the share dialog as if the user tapped share (at the end of the video). */
        fun performShareClick()

        /** Asks whether to play on mobile data; [callback] receives the answer's callbacks. */
        fun showSwitchNetDialog(callback: (NetPlayCallback) -> Unit)
        fun showSwitchToMobileNetDialog(callback: (NetPlayCallback) -> Unit)

        /** Playback failed; [retryCallback] runs when the user retries. */
        fun videoPlayerError(retryCallback: () -> Unit)
        fun closePage()
        fun hideControls()
        fun showControls()
        fun isControlsVisible(): Boolean
        fun onPlaybackStarted()
        fun onPlaybackFinished()
        fun onPlaybackPaused()
        fun setVideoAspectRatio(width: Int, height: Int)
        fun setLoadingVisible(visible: Boolean)

        /** [progress] is the position in percent of the duration, the seek bar's unit. */
        fun updateProgress(maxTimeStr: String, currentTimeStr: String, progress: Int)
        fun getPageLifecycle(): Lifecycle
    }

    interface Presenter : BasePresenter {
        fun release()
        fun play()
        fun pause()

        /** Plays again from the start (after the end or an error). */
        fun replay()

        /** [progress] in percent of the duration, as the seek bar gives it. */
        fun seekTo(progress: Int)

        /** "mm:ss" of the position at [progress] percent of the duration. */
        fun formatTime(progress: Int): String
        fun onSurfaceClick()
        fun onUserTouch()
        fun onActivityPause()
        fun onActivityResume()
        fun createShareData(targetView: ViewGroup): Single<FreeVideoShareDialog.ShareData>
        fun shareToCircle(activity: Activity)
        fun shareToFriends(activity: Activity)
    }

    interface DataSource {
        fun getVideoInfoSingle(): Single<CommonApi.VideoInfo>

        /** The share picture of [videoId], its images downloaded. */
        fun getShareInfo(videoId: String): Single<GraphInfo>
    }

    /**
     * What happens on the mobile-data dialog's two answers; the presenter sets both before the
     * view calls one.
     */
    class NetPlayCallback {
        var resumeCallback: () -> Unit = {}
        var cancelCallback: () -> Unit = {}
    }
}
