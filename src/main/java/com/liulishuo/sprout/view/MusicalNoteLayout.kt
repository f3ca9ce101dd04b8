package com.liulishuo.sprout.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.DensityUtil

/**
 * The floating mini player that [MiniMusicManager] lays over the resumed screen while a song card
 * plays: the song's round cover with a play or pause button on it, and a close button that is
 * offered only while playback waits to be closed after a pause. Clicks go to [listener]; the
 * manager drives what is shown through [updateState].
 */
class MusicalNoteLayout(context: Context) : FrameLayout(context) {

    /** What the mini player's buttons ask of the manager. */
    interface ViewListener {
        fun onPlayClick()
        fun onPauseClick()
        fun onCloseClick()
    }

    var listener: ViewListener? = null

    private val cover = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }

    private val playButton = ImageView(context).apply {
        setImageResource(R.drawable.ph_play)
        setOnClickListener { listener?.onPlayClick() }
    }

    private val pauseButton = ImageView(context).apply {
        setImageResource(R.drawable.ph_pause)
        setOnClickListener { listener?.onPauseClick() }
    }

    private val closeButton = ImageView(context).apply {
        setImageResource(R.drawable.ph_close)
        setOnClickListener { listener?.onCloseClick() }
    }

    init {
        val button = DensityUtil.dip2px(context, 48f)
        val close = DensityUtil.dip2px(context, 28f)
        addView(cover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(playButton, LayoutParams(button, button, Gravity.CENTER))
        addView(pauseButton, LayoutParams(button, button, Gravity.CENTER))
        addView(closeButton, LayoutParams(close, close, Gravity.TOP or Gravity.END))
        updateState(MiniMusicManager.PlayerState.UnPlay, MiniMusicManager.PlayerState.UnPlay)
    }

    /**
     * Playing shows pause; WaitingClose shows play and close; Pause shows play alone; UnPlay shows
     * play, as before the first start.
     */
    fun updateState(lastState: MiniMusicManager.PlayerState, newState: MiniMusicManager.PlayerState) {
        val playing = newState == MiniMusicManager.PlayerState.Playing
        pauseButton.visibility = if (playing) View.VISIBLE else View.GONE
        playButton.visibility = if (playing) View.GONE else View.VISIBLE
        closeButton.visibility =
            if (newState == MiniMusicManager.PlayerState.WaitingClose) View.VISIBLE else View.GONE
    }

    /** Loads the song's cover, cut to a circle. */
    fun setImageUrl(url: String?) {
        Glide.with(cover).load(url).apply(RequestOptions.circleCropTransform()).into(cover)
    }
}
