/*
 * Runs the free lesson video screen as the view half of a presenter contract. The presenter drives
 * playback and calls back into onPlaybackStarted, onPlaybackPaused, onPlaybackFinished,
 * updateProgress, videoPlayerError and show/hideControls. The activity forwards buttons, seek-bar
 * drags, touches, surface clicks and pause/resume to the presenter. The shared playState field
 * decides what the play button does and whether touches are reported. Share data is prepared
 * asynchronously at creation, so a share click either opens the dialog at once, marks it pending,
 * or starts preparation again.
 */
package com.liulishuo.sprout.freevideoplayer

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.SeekBar

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

import com.liulishuo.brick.model.NameValueString
import com.liulishuo.lingoplayer.view.AspectRatioFrameLayout
import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.base.InjectBaseActivity
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.dismissDialog
import com.liulishuo.sprout.utils.setOnSingleClickListener
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.wxapi.ShareChannel
import com.liulishuo.sprout.wxapi.ShareHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_free_video_player.*

class FreeLessonVideoPlayerActivity : InjectBaseActivity(), FreeVideoPlayerContract.View {
    // Used from onCreate onward; reading it before injection throws
    // UninitializedPropertyAccessException.
    @Inject
    override lateinit var presenter: FreeVideoPlayerContract.Presenter

    // Filled from the launching intent in initData and used only for the video id in logs and page
    // tracking.
    private var videoInfo: CommonApi.VideoInfo? = null
    // 分享对话框数据
    private var shareData: FreeVideoShareDialog.ShareData? = null
    // 本次是否做了分享点击动作
    private var shareClicked: Boolean = false
    // 是否正在准备分享数据
    private var sharePreparing: Boolean = false
    // 是否等待分享数据后自动弹出分享对话框
    private var shareDialogPending: Boolean = false
    // 是否由 performShareClick 触发的分享点击
    private var shareClickFromCode: Boolean = false

    // Set by the net-error dialog's retry click. It is answered once: with true by
    // onPlaybackStarted, or with false if another error arrives while the dialog is still showing.
    // It is cleared after either answer.
    private var playingCallback: ((Boolean) -> Unit)? = null

    /**
     * 播放状态
     */
    private var playState: PlayState = PlayState.UN_START
    /**
     * 动画是否在进行中
     */
    private var animating: Boolean = false
    /**
     * 控制条是否可见
     */
    private var controlsVisible: Boolean = true

    /**
     * 当前是否处于seek中
     */
    private var seeking: Boolean = false

    // Loaded on first use. share and back are given the same top animation instance, so they move
    // together.
    private val topShowAnim by lazy {
        AnimationUtils.loadAnimation(this, R.anim.tranlate_self_top_show)
    }
    private val topHideAnim by lazy {
        AnimationUtils.loadAnimation(this, R.anim.tranlate_self_top_hide)
    }
    private val bottomShowAnim by lazy {
        AnimationUtils.loadAnimation(this, R.anim.tranlate_self_bottom_show)
    }
    private val bottomHideAnim by lazy {
        AnimationUtils.loadAnimation(this, R.anim.tranlate_self_bottom_hide)
    }
    // The !! throws if the drawable cannot be loaded.
    private val playStateResStop: Drawable by lazy { ContextCompat.getDrawable(this, R.mipmap.free_videoplayer_stop)!! }
    private val playStateResPlay: Drawable by lazy { ContextCompat.getDrawable(this, R.mipmap.free_videoplayer_play)!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is started before share preparation, and this first preparation fails
        // silently (showToast false).
        presenter.start()
        prepareShareData(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
    }

    // 准备分享数据，showToast 表示失败时是否提示
    private fun prepareShareData(showToast: Boolean) {
        // Only the error path resets this flag. After success the click handler tests shareData
        // first, so the flag no longer matters.
        sharePreparing = true
        val targetView = window.decorView as ViewGroup
        // Work runs on the io scheduler and results arrive on the main thread, so fields and views
        // are only touched on the UI thread. The subscription is handed to addDisposable.
        val disposable = presenter.createShareData(targetView)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    shareData = it
                    SproutLog.i("FreeVideoPlayerActivity", "share prepare complete")
                    // A click that arrived while preparation was running set this flag, so the
                    // dialog opens by itself once data is ready.
                    if (shareDialogPending) {
                        showShareDialog(it)
                    }
                }, {
                    // Resetting the flag lets the next share click call prepareShareData(true),
                    // which shows a toast if it fails again.
                    sharePreparing = false
                    SproutLog.e("FreeVideoPlayerActivity", "download_error_share ", it)
                    if (showToast) {
                        ToastUtil.showLong(context, getString(R.string.download_image_failed))
                    }
                })
        addDisposable(disposable)
    }

    override fun dismissShareDialog() {
        FreeVideoShareDialog.getInstance()?.let {
            it.dismissDialog()
        }
    }

    override fun dismissNetErrorDialog() {
        PlayerNetErrorDialog.getInstance()?.let {
            it.dismissDialog()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_free_video_player
    }

    override fun initView() {
        super.initView()
        surfaceView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
        // Routes share2 through share so both buttons share the same single-click logic.
        share2.setOnClickListener {
            share.performClick()
        }
        share.setOnSingleClickListener {
            // Reported as "isClick" in tracking. performShareClick raises shareClickFromCode
            // around its click, so code-triggered clicks record false.
            shareClicked = !shareClickFromCode

            // 暂停视频
            if (playState != PlayState.FINISH) {
                // Playback is paused for the dialog unless the video has already finished.
                presenter.pause()
            }

            // Three cases: data ready means show it; still preparing means queue the dialog;
            // otherwise (never started or failed) prepare again with a toast on failure.
            if (shareData != null) {
                showShareDialog(shareData!!)
            } else if (sharePreparing) {
                ToastUtil.showShort(this, "正在处理中")
                shareDialogPending = true
            } else {
                prepareShareData(true)
            }
        }
        back.setOnClickListener { finish() }
        // The presenter receives the surface's create/change/destroy events. The cast throws
        // ClassCastException if the presenter does not implement SurfaceHolder.Callback.
        surfaceView.videoSurfaceView.let {
            (it as SurfaceView).holder.addCallback(presenter as SurfaceHolder.Callback)
        }
        playStateBtn.setOnClickListener {
            // UN_START and PAUSE start playback, PLAYING pauses, and ERROR and FINISH both restart
            // with replay.
            when(playState) {
                PlayState.UN_START, PlayState.PAUSE -> {
                    presenter.play()
                    trackEvent("play_video")
                }

                PlayState.PLAYING -> presenter.pause()
                PlayState.ERROR -> presenter.replay()
                PlayState.FINISH -> presenter.replay()
            }
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Reacts only during a user drag. updateProgress sets progress only while seeking
                // is false, so its changes are ignored here. The drag event is tracked on every
                // progress step.
                if (seeking) {
                    currentTime.text = presenter.formatTime(progress)
                    trackEvent("drag_progress_bar")
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Clearing the flag first lets updateProgress drive the bar again. play is
                // requested before seekTo unless in ERROR, and a null seekBar seeks to 0.
                seeking = false
                // 如果不是播放错误状态，播放视频
                if (playState != PlayState.ERROR) {
                    presenter.play()
                }
                presenter.seekTo(seekBar?.progress ?: 0)
            }

        })
        surfaceView.videoSurfaceView.setOnClickListener {
            presenter.onSurfaceClick()
        }
        // These masks consume clicks so the views underneath do not receive them while loading or
        // finished.
        loadMask.setOnClickListener {
            // 仅拦截点击
        }
        finish_mask.setOnClickListener {
            // 仅拦截点击
        }
        finish_close.setOnClickListener {
            back.performClick()
        }
        finish_replay.setOnClickListener {
            playStateBtn.performClick()
        }
    }

    // Each call builds a new dialog through FreeVideoShareDialog.create. The show event records
    // whether WeChat is installed and whether a user click led here.
    private fun showShareDialog(data: FreeVideoShareDialog.ShareData) {
        trackEventWithMap("show_video_share_dialog", mapOf(
                "installedvx" to ShareHelper.isWeChatInstalled(this).toString(),
                "isClick" to shareClicked.toString()
        ))
        val shareDialog = FreeVideoShareDialog.create(supportFragmentManager, data)
        shareDialog.onChannelClick { channel ->
            when(channel) {
                ShareChannel.PL_CIRCLE -> {
                    trackEvent("click_share_circle", NameValueString("isClick", shareClicked.toString()))
                    presenter.shareToCircle(this)
                }
                ShareChannel.PL_FRIENDS -> {
                    trackEvent("click_share_friends", NameValueString("isClick", shareClicked.toString()))
                    presenter.shareToFriends(this)
                }
                else -> {
                }
            }
        }
        shareDialog.setShareCallback(object : FreeVideoShareDialog.FreeVideoShareInterface{
            override fun onClose() {
                trackEvent("click_close_share", NameValueString("isClick", shareClicked.toString()))
            }
        })
    }

    // Notifies the presenter before super runs, so it sees every touch during playback even when a
    // child view consumes the event.
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (playState == PlayState.PLAYING) {
            presenter.onUserTouch()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onPause() {
        super.onPause()
        presenter.onActivityPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onActivityResume()
    }

    override fun initData() {
        super.initData()
        // The cast throws if the extra is missing or is not a VideoInfo, so the activity must be
        // opened through start().
        videoInfo = intent.getSerializableExtra(EXTRA_VIDEO_INFO) as CommonApi.VideoInfo
        SproutLog.d(TAG, "Free video id -- ${videoInfo?.id ?: ""}")
        trackPage("video", "player", NameValueString("video", videoInfo?.id ?: ""))
    }

    override fun trackShareVideo(currentVideoTime: Long) {
        trackEvent("click_share_video", NameValueString("current_video_time", currentVideoTime.toString()))
    }

    override fun trackFinishVideo(currentVideoTime: Long) {
        trackEvent("click_finish_video", NameValueString("current_video_time", currentVideoTime.toString()))
    }

    // shareClickFromCode is true only for the duration of performClick, so the listener sees it
    // only if it runs synchronously inside that call.
    override fun performShareClick() {
        shareClicked = false
        shareClickFromCode = true
        share.performClick()
        shareClickFromCode = false
    }

    override fun showSwitchNetDialog(callback: (FreeVideoPlayerContract.NetPlayCallback) -> Unit) {
        showSwitchToMobileNetDialog(callback)
    }

    // One instance is reused for every switch-network dialog answer.
    private val netPlayCallback = FreeVideoPlayerContract.NetPlayCallback()

    // Runs 200 ms later on the main thread. It marks the player paused and then ERROR, so the play
    // button will call replay. If the dialog from newInstance reports it is already showing, any
    // pending retry callback is answered false. Otherwise the retry button stores its callback for
    // onPlaybackStarted, and the back button finishes the activity after 100 ms.
    override fun videoPlayerError(retryCallback: () -> Unit) {
        window.decorView.postDelayed({
            onPlaybackPaused()
            playState = PlayState.ERROR
            val netErrorDialog = PlayerNetErrorDialog.newInstance()
            if (netErrorDialog.isDialogShowing) {
                // 对话框已经显示时，直接回调false
                if (playingCallback != null) {
                    playingCallback!!(false)
                    playingCallback = null
                }
            } else {
                trackEvent("show_signal_dialog")
                netErrorDialog.onRetryClick { callback ->
                    trackEvent("net_error_click_retry")
                    retryCallback()
                    playingCallback = callback
                }
                netErrorDialog.onBackClick {
                    trackEvent("net_error_click_back")
                    window.decorView.postDelayed({ finish() }, 100)
                }
                netErrorDialog.showDialog(supportFragmentManager, "PlayerNetErrorDialog")
            }
        }, 200)
    }

    override fun closePage() {
        finish()
    }

    // Calls made mid-animation or while hidden are ignored; for example, a second quick call
    // returns because animating is true. Only the bottom animation has a listener, and its end
    // hides all three views and updates the flags.
    override fun hideControls() {
        if (animating || !controlsVisible) {
            return
        }
        animating = true
        share.setAnimation(topHideAnim)
        back.setAnimation(topHideAnim)
        bottom.setAnimation(bottomHideAnim)
        bottom.getAnimation().setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                share.visibility = View.GONE
                back.visibility = View.GONE
                bottom.visibility = View.GONE
                share.clearAnimation()
                back.clearAnimation()
                bottom.clearAnimation()
                animating = false
                controlsVisible = false
            }
            override fun onAnimationStart(animation: Animation?) {}
        })
        share.getAnimation().start()
        back.getAnimation().start()
        bottom.getAnimation().start()
    }

    override fun showControls() {
        if (animating || controlsVisible) {
            return
        }
        // 确保动画开始前在显示状态之内
        share.visibility = View.VISIBLE
        // Views are made visible first so the show animation is actually seen.
        back.visibility = View.VISIBLE
        bottom.visibility = View.VISIBLE
        // 开始动画
        animating = true
        share.setAnimation(topShowAnim)
        back.setAnimation(topShowAnim)
        bottom.setAnimation(bottomShowAnim)
        bottom.getAnimation().setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                animating = false
                controlsVisible = true
            }
            override fun onAnimationStart(animation: Animation?) {}
        })
        share.getAnimation().start()
        back.getAnimation().start()
        bottom.getAnimation().start()
    }

    override fun isControlsVisible(): Boolean {
        return controlsVisible
    }

    override fun onPlaybackStarted() {
        playState = PlayState.PLAYING
        playStateBtn.setImageDrawable(playStateResStop)
        loadMask.visibility = View.GONE
        finish_mask.visibility = View.GONE
        if (playingCallback != null) {
            playingCallback!!(true)
            playingCallback = null
        }
    }

    override fun onPlaybackFinished() {
        playState = PlayState.FINISH
        playStateBtn.setImageDrawable(playStateResPlay)
        loadMask.visibility = View.GONE
        finish_mask.visibility = View.VISIBLE
    }

    override fun onPlaybackPaused() {
        playState = PlayState.PAUSE
        playStateBtn.setImageDrawable(playStateResPlay)
    }

    override fun setVideoAspectRatio(width: Int, height: Int) {
        // Width divided by height, e.g. 1920x1080 gives about 1.78. A height of 0 gives Infinity
        // in float division rather than throwing.
        surfaceView.findViewById<AspectRatioFrameLayout>(R.id.exo_content_frame).setAspectRatio(width.toFloat() / height.toFloat())
    }

    override fun setLoading(loading: Boolean) {
    }

    override fun setLoadingVisible(visible: Boolean) {
        if (visible) {
            loadMask.visibility = View.VISIBLE
        } else {
            loadMask.visibility = View.GONE
        }
    }

    override fun updateProgress(maxTimeStr: String, currentTimeStr: String, progress: Int) {
        // While the user drags, the thumb and current-time text stay under user control. Total
        // time is still refreshed.
        if (!seeking) {
            seekBar.progress = progress
            currentTime.text = currentTimeStr
        }
        totalTime.text = maxTimeStr
    }

    // Each button first hands the shared netPlayCallback to the caller's callback, then calls
    // resumeCallback or cancelCallback on it. Anything the callback attaches is therefore in place
    // before it fires.
    override fun showSwitchToMobileNetDialog(callback: (FreeVideoPlayerContract.NetPlayCallback) -> Unit) {
        trackEvent("show_wifi_dialog")
        PlayerSwitchNetDialog.getInstance().apply {
            listener({
                callback(netPlayCallback)
                netPlayCallback.resumeCallback()
                trackEvent("click_continue_play")
            }, {
                callback(netPlayCallback)
                netPlayCallback.cancelCallback()
                trackEvent("click_back_home")
            })
            showDialog(supportFragmentManager, "PlayerSwitchNetDialog")
        }
    }

    override fun getPageLifecycle(): Lifecycle {
        return lifecycle
    }

    companion object {

        const val TAG = "FreeLessonVideoPlayerActivity"
        const val EXTRA_VIDEO_INFO = "videoInfo"

        /**
         * Entry point; the VideoInfo is sent as a Serializable extra under EXTRA_VIDEO_INFO, which
         * initData reads back.
         */
        fun start(context: Context, videoInfo: CommonApi.VideoInfo) {
            val targetIntent = Intent(context, FreeLessonVideoPlayerActivity::class.java).apply {
                putExtra(EXTRA_VIDEO_INFO, videoInfo)
            }
            context.startActivity(targetIntent)
        }
    }

    // UN_START is the initial state. ERROR is set only by videoPlayerError, and FINISH only by
    // onPlaybackFinished.
    private enum class PlayState {
        UN_START, PLAYING, PAUSE, FINISH, ERROR
    }
}
