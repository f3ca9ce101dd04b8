/*
 * Drives the one ongoing notification for FM playback, built from a custom RemoteViews layout.
 * prepareNotification creates the channel, the layout and the Notification once. onServiceBound
 * attaches a listener to the player, so start, pause, error and stop events swap the play and
 * pause buttons and then repost or hide the notification. Button taps arrive in onCallbackClick as
 * ClickType ordinals; they command the player and then log analytics from the current playData.
 * onPlayDataChanged parses the JSON payload, stores it and loads the cover art into the same
 * notification, so remoteViews and mNotification must already be initialized by
 * prepareNotification.
 */
package com.liulishuo.sprout.flutter.channels

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.NotificationTarget
import com.google.gson.Gson
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.aix.binding.IVideoListPlayer
import com.liulishuo.sprout.music_player.MusicNotification
import com.liulishuo.sprout.music_player.MusicPlayerManager
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutLog
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * FM notification
 *
 * FM 相关播放通知
 */
internal object FMMusicNotification : MusicNotification() {

    private const val TAG = "FMMusicNotification"

    /**
     * Shared between the listener callbacks and bindPlayData; each change to it here is followed
     * by postNotification or an image load so the shown notification picks it up.
     */
    private lateinit var remoteViews: RemoteViews

    /**
     * Set after the try block whether building succeeded or not, so the setup in
     * prepareNotification runs at most once.
     */
    private var prepared = false

    /**
     * Last payload from onPlayDataChanged; while null, click analytics and song progress events
     * are skipped.
     */
    private var playData: FlutterFMMusicPlayerBridge.PlayDataPayLoad? = null

    private lateinit var mNotification: Notification

    private val playerListener = PlayerListener()

    /**
     * The ordinals are the click ids given to bindClickListener and read back in onCallbackClick,
     * so reordering these constants changes which button triggers which action.
     */
    private enum class ClickType {
        PlayBtn,
        PauseBtn,
        CloseBtn,
        NextBtn,
        PreviousBtn
    }

    /**
     * The same playerListener instance is added here and removed in onServiceUnbound.
     */
    override fun onServiceBound() {
        MusicPlayerManager.createPlayer { player ->
            player.setListener(playerListener)
        }
    }

    override fun onServiceUnbound() {
        MusicPlayerManager.getConnectedPlayer()?.removeListener(playerListener)
    }

    /**
     * viewId is a ClickType ordinal, not a view resource id; values()[viewId] throws for any value
     * outside 0 to 4.
     */
    override fun onCallbackClick(viewId: Int) {
        SproutLog.i(TAG, "onViewClick $viewId")
        val player = MusicPlayerManager.getConnectedPlayer()
        player?.apply {
            when (ClickType.values()[viewId]) {
                ClickType.PlayBtn -> {
                    playIfNeedRestart()
                }
                ClickType.PauseBtn -> {
                    pause()
                }
                ClickType.CloseBtn -> {
                    stop()
                }
                ClickType.PreviousBtn -> {
                    playPrevious()
                }
                ClickType.NextBtn -> {
                    playNext()
                }
            }
        }
        // Runs even when no player is connected, as long as a payload has been bound.
        playData?.apply {
            when (ClickType.values()[viewId]) {
                ClickType.PlayBtn -> {
                    SensorsEventHelper.createSensorEvent("SystemAudioPlayer")
                        .addString("position", "change_play_status")
                        .addString("song_id", songId)
                        .addString("album_id", albumId)
                        .addString("status", "play")
                        .track()
                }
                // Pause and close both report the status "stop".
                ClickType.PauseBtn, ClickType.CloseBtn -> {
                    SensorsEventHelper.createSensorEvent("SystemAudioPlayer")
                        .addString("position", "change_play_status")
                        .addString("song_id", songId)
                        .addString("album_id", albumId)
                        .addString("status", "stop")
                        .track()
                }
                ClickType.PreviousBtn -> {
                    // Passing null makes calculateProgress derive the bucket from the connected
                    // player's position and duration.
                    sendSongProgress(null)
                    SensorsEventHelper.createSensorEvent("SystemAudioPlayer")
                        .addString("position", "switch_song")
                        .addString("song_id", songId)
                        .addString("album_id", albumId)
                        .addString("status", "last")
                        .track()
                }
                ClickType.NextBtn -> {
                    sendSongProgress(null)
                    SensorsEventHelper.createSensorEvent("SystemAudioPlayer")
                        .addString("position", "switch_song")
                        .addString("song_id", songId)
                        .addString("album_id", albumId)
                        .addString("status", "next")
                        .track()
                }
            }
        }
    }

    override fun getNotification(): Notification {
        return mNotification
    }

    override fun getNotificationId(): Int {
        // The same id is handed to NotificationTarget in bindPlayData, so the image update
        // replaces this notification instead of adding another.
        return 2
    }

    override fun onPlayDataChanged(playDataNew: IVideoListPlayer.PlayData) {
        val context = SproutApplication.instance
        // The payload is expected to be a JSON string of PlayDataPayLoad; a payload that is not a
        // String fails the cast.
        val config = Gson().fromJson(playDataNew.payload as String, FlutterFMMusicPlayerBridge.PlayDataPayLoad::class.java)
        bindPlayData(context, config)
    }

    private class PlayerListener : IVideoPlayerLocal.EventCallback {

        override fun onPlayingChanged(playing: Boolean) {
        }

        override fun onStart() {
            SproutLog.i(TAG, "onPlaying")
            // While playing, only the pause button is visible; onPause and onError show the play
            // button instead.
            remoteViews.setViewVisibility(R.id.notify_pause, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.notify_play, View.GONE)
            postNotification()
        }

        override fun onPause() {
            SproutLog.i(TAG, "onPause")
            remoteViews.setViewVisibility(R.id.notify_pause, View.GONE)
            remoteViews.setViewVisibility(R.id.notify_play, View.VISIBLE)
            postNotification()
        }

        override fun onFinish() {
            // Completion reports bucket 2 directly, bypassing the position-based calculation.
            sendSongProgress(2)
        }

        override fun onStop() {
            SproutLog.i(TAG, "onStop")
            // Stopping removes the notification rather than reposting it.
            hideNotification()
        }

        override fun onError(exception: Exception) {
            SproutLog.i(TAG, "onError")
            remoteViews.setViewVisibility(R.id.notify_pause, View.GONE)
            remoteViews.setViewVisibility(R.id.notify_play, View.VISIBLE)
            postNotification()
        }
    }

    private fun createRemoteViews(context: Context): RemoteViews {
        // this layout contain all notification view
        val remoteViews = RemoteViews(context.packageName, R.layout.music_player_fm_notification_layout)
        // set initial title
        remoteViews.setTextViewText(R.id.music_title, "我是标题")
        // Click intents are attached once here; later updates modify this same RemoteViews, so the
        // bindings stay in place.
        bindClickActions(remoteViews)
        return remoteViews
    }

    private fun bindPlayData(context: Context, playData: FlutterFMMusicPlayerBridge.PlayDataPayLoad) {
        this.playData = playData

        // song picture is loaded with rounded corners into the notification
        val notificationTarget = NotificationTarget(
            context,
            R.id.music_img,
            remoteViews, mNotification,
            getNotificationId()
        )
        // Loading is asynchronous: NotificationTarget writes the bitmap into music_img and
        // re-notifies with getNotificationId when it arrives; override(100, 100) sets the
        // requested size and the corner radius is 17% of the loaded width.
        Glide.with(context)
            .applyDefaultRequestOptions(RequestOptions().override(100, 100))
            .asBitmap()
            .load(playData.img)
            .apply(RequestOptions.bitmapTransform(RoundedCornersByRatio(0.17f, playData.img)))
            .into(notificationTarget)

        // Text is set and posted immediately, before the image has loaded.
        remoteViews.setTextViewText(R.id.music_title, playData.title)
        remoteViews.setTextViewText(R.id.music_sub_title, playData.subTitle)
        postNotification()
    }

    fun prepareNotification(context: Context) {
        if (prepared) {
            return
        }
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist from Android O on; IMPORTANCE_MIN with lights and
            // vibration off keeps the notification silent.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                    "MusicNotification",
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_MIN
                )
                notificationChannel.enableLights(false)
                notificationChannel.enableVibration(false)
                nm.createNotificationChannel(notificationChannel)
                NotificationCompat.Builder(context, "MusicNotification")
            } else {
                NotificationCompat.Builder(context)
            }
            remoteViews = createRemoteViews(context)
            // Ongoing and not auto-cancelled so it stays in the shade while playing;
            // setOnlyAlertOnce keeps the many reposts from alerting again.
            mNotification = builder
                .setCustomContentView(remoteViews)
                .setTicker("正在播放音乐")
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.mipmap.icon_launcher)
                .setWhen(System.currentTimeMillis())
                .build()
        } catch (e: Exception) {
            // On failure remoteViews and mNotification stay uninitialized, and reading them later
            // throws UninitializedPropertyAccessException.
            SproutLog.e("prepareNotification", "create", e)
        }
        prepared = true
    }

    private fun bindClickActions(remoteViews: RemoteViews) {
        // Add on-click to buttons
        bindClickListener(remoteViews, R.id.notify_pause, ClickType.PauseBtn.ordinal)
        bindClickListener(remoteViews, R.id.notify_play, ClickType.PlayBtn.ordinal)
        bindClickListener(remoteViews, R.id.notify_stop, ClickType.CloseBtn.ordinal)
        bindClickListener(remoteViews, R.id.notify_play_previous, ClickType.PreviousBtn.ordinal)
        bindClickListener(remoteViews, R.id.notify_play_next, ClickType.NextBtn.ordinal)
    }

    /**
     * A result of -1 means no event; otherwise FMSongStudy is logged with the bucket, only if a
     * payload is bound.
     */
    private fun sendSongProgress(progress: Int?) {
        val realProgress = calculateProgress(progress)
        if (realProgress == -1) {
            return
        }
        if (playData != null) {
            SensorsEventHelper.createSensorEvent("FMSongStudy")
                .addString("song_id", playData!!.songId)
                .addNumber("progress", realProgress)
                .track()
        }
    }

    /**
     * -1 -> nothing
     * 0 -> played 30% to 60%
     * 1 -> played 60% or more
     */
    private fun calculateProgress(progress: Int?): Int {
        if (progress != null) {
            return progress
        }
        // Both values go through integer division by 1000, so a duration under 1000 becomes 0 and
        // yields -1.
        val realDuration = (MusicPlayerManager.getConnectedPlayer()?.duration() ?: 0) / 1000
        val realPosition = (MusicPlayerManager.getConnectedPlayer()?.currentTime() ?: 0) / 1000
        if (realDuration == 0) {
            return -1
        }
        // Example: position 45 of 100 gives 45, bucket 0; 70 of 100 gives 70, bucket 1; 20 of 100
        // gives 20, which returns -1.
        val realProgress = realPosition * 100 / realDuration
        return if (realProgress < 30 || realProgress >= 60) {
            if (realProgress >= 60) {
                1
            } else {
                -1
            }
        } else {
            0
        }
    }

    /**
     * Rounds corners by a fraction of the bitmap width, not by a fixed pixel radius.
     */
    private class RoundedCornersByRatio(private val ratio: Float, private val path: String) : Transformation<Bitmap> {

        /**
         * The cache key combines the image path and the ratio, so one image rounded at different
         * ratios gets separate disk cache entries; a float fits the 4 bytes allocated.
         */
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(path.toByteArray())
            messageDigest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putFloat(ratio).array())
        }

        override fun transform(context: Context, resource: Resource<Bitmap>, outWidth: Int, outHeight: Int): Resource<Bitmap> {

            SproutLog.d("RoundedCornersByRatio", "outWidth ${resource.get().width}")
            // The radius comes from the source bitmap width, so 100 px wide at 0.17 gives 17 px,
            // then RoundedCorners does the drawing.
            val radius = (resource.get().width * ratio).toInt()
            return RoundedCorners(radius).transform(context, resource, outWidth, outHeight)
        }
    }
}
