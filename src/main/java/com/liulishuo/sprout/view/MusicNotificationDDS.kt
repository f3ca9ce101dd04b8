/*
 * Builds and updates the ongoing music notification for a LingoKidsDDSong, and turns taps on its
 * buttons into player commands. prepareNotification must run before getNotification, because it
 * builds the RemoteViews and the Notification kept in notifyViews and mNotification. Glide then
 * loads the thumbnail into the built notification. While the service is bound, the one shared
 * PlayerListener is registered on the player. It swaps the play and pause buttons in notifyViews
 * and reposts the notification, or hides it when playback stops or fails. Button taps come back
 * through onCallbackClick as ClickType ordinals.
 */
package com.liulishuo.sprout.view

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
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.aix.binding.IVideoListPlayer
import com.liulishuo.sprout.music_player.MusicNotification
import com.liulishuo.sprout.music_player.MusicPlayerManager
import com.liulishuo.sprout.nfc.LingoKidsDDSong
import com.liulishuo.sprout.utils.SproutLog

import java.nio.ByteBuffer
import java.security.MessageDigest

internal object MusicNotificationDDS : MusicNotification() {

    override fun onServiceBound() {
        // The same playerListener instance is registered here and removed on unbind, so the
        // removal matches the listener that was added.
        MusicPlayerManager.createPlayer { it.setListener(playerListener) }
    }

    override fun onServiceUnbound() {
        MusicPlayerManager.getConnectedPlayer()?.removeListener(playerListener)
    }

    override fun onPlayDataChanged(playDataNew: IVideoListPlayer.PlayData) {

    }

    /*
    * onViewClick 事件回调
    *
    * */
    override fun onCallbackClick(which: Int) {
        SproutLog.i(TAG, "onViewClick $which")

        // The value of which must be an ordinal given to bindButtons, from 0 to 2; for example 1
        // maps to PauseBtn. Any other value is outside the enum array and throws.
        enumValues<ClickType>()[which].let {
            when (it) {
                ClickType.PlayBtn -> MusicPlayerManager.getConnectedPlayer()?.play()
                ClickType.PauseBtn -> MusicPlayerManager.getConnectedPlayer()?.pause()
                ClickType.CloseBtn -> MusicPlayerManager.getConnectedPlayer()?.stop()
            }
        }
    }

    /**
     * Throws if prepareNotification has not yet built a notification.
     */
    override fun getNotification(): Notification = mNotification!!

    private enum class ClickType {
        PlayBtn, PauseBtn, CloseBtn
    }

    private var isInit = false

    private var preparedSong: LingoKidsDDSong? = null

    private fun createRemoteViews(context: Context, data: LingoKidsDDSong): RemoteViews {
        val remoteViews = RemoteViews(
            context.packageName,
            R.layout.music_player_ddsong_notification_layout
        )

        remoteViews.setTextViewText(R.id.music_title, data.title)

        bindButtons(remoteViews)

        return remoteViews
    }

    override fun getNotificationId(): Int = 1

    private var notifyViews: RemoteViews? = null

    private var mNotification: Notification? = null

    fun prepareNotification(context: Context, data: LingoKidsDDSong) {

        // Runs again only when the song differs from the one last prepared, so a new title or
        // thumbnail is applied.
        if (isInit && data == preparedSong) return
        // Any exception is logged rather than thrown, and mNotification keeps its previous value,
        // which may be null.
        try {
            val notificationManager: NotificationManager = (context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

            // From Android O a notification needs a channel. This one uses minimum importance with
            // lights and vibration off, and recreating it with the same id on later calls is
            // allowed.
            val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "MusicNotification",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN
                )
                channel.enableLights(false)
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel)
                NotificationCompat.Builder(context, "MusicNotification")
            } else {
                NotificationCompat.Builder(context)
            }
            notifyViews = createRemoteViews(context, data)

            mNotification = builder
                .setContent(notifyViews)
                .setTicker("正在播放音乐")
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.mipmap.icon_launcher)
                .setWhen(System.currentTimeMillis())
                .build()

            // NotificationTarget puts the loaded bitmap into R.id.music_img of these same views
            // and reposts mNotification under getNotificationId(). The image arrives
            // asynchronously, after this method returns.
            val notificationTarget =
                NotificationTarget(context, R.id.music_img, notifyViews, mNotification, getNotificationId())
            Glide.with(SproutApplication.context!!).asBitmap()
                .load(data.thumbUrl)
                .apply(
                    RequestOptions
                        .bitmapTransform(RoundedCornersByRatio(0.17f, data.thumbUrl))
                )
                .into(notificationTarget)
        } catch (e: Exception) {
            SproutLog.e("prepareNotification", "create", e)
        }

        // These are set even when building failed, so a later call with the same song returns
        // early.
        isInit = true
        preparedSong = data
    }

    private fun bindButtons(remoteViews: RemoteViews) {
        // Each button's ClickType ordinal is the value that comes back as which in
        // onCallbackClick.
        bindClickListener(remoteViews, R.id.notify_pause, ClickType.PauseBtn.ordinal)
        bindClickListener(remoteViews, R.id.notify_play, ClickType.PlayBtn.ordinal)
        bindClickListener(remoteViews, R.id.notify_stop, ClickType.CloseBtn.ordinal)
    }

    private class PlayerListener : IVideoPlayerLocal.EventCallback {
        override fun onStart() {
            SproutLog.i(TAG, "onPlaying")

            // Only one of play and pause is visible at a time. While playing, pause shows so the
            // tap stops playback, and the changed views are then reposted.
            notifyViews?.let {
                it.setViewVisibility(R.id.notify_pause, View.VISIBLE)
            }

            notifyViews?.let {
                it.setViewVisibility(R.id.notify_play, View.GONE)
            }
            MusicNotificationDDS.postNotification()
        }

        override fun onPause() {
            SproutLog.i(TAG, "onPause")

            notifyViews?.let {
                it.setViewVisibility(R.id.notify_pause, View.GONE)
            }

            notifyViews?.let {
                it.setViewVisibility(R.id.notify_play, View.VISIBLE)
            }
            MusicNotificationDDS.postNotification()
        }

        override fun onPlayingChanged(playing: Boolean) = Unit

        override fun onFinish() = Unit

        override fun onStop() {
            SproutLog.i(TAG, "onStop")
            MusicNotificationDDS.hideNotification()
        }

        override fun onError(exception: Exception) {
            MusicNotificationDDS.hideNotification()
        }
    }

    /** Rounds the bitmap's corners with a radius proportional to its width. */
    private class RoundedCornersByRatio(private val ratio: Float, private val path: String) :
        Transformation<Bitmap> {

        /**
         * The URL and ratio both go into the key, so cached rounded bitmaps are kept apart per
         * image and per ratio.
         */
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(path.toByteArray())
            messageDigest.update(ByteBuffer.allocate(Float.SIZE_BYTES).putFloat(ratio).array())
        }

        override fun transform(
            context: Context, resource: Resource<Bitmap>, outWidth: Int,
            outHeight: Int
        ): Resource<Bitmap> {
            SproutLog.d("RoundedCornersByRatio", "outWidth ${resource.get().width}")

            // The radius scales with the source width. For example, width 200 at ratio 0.17 gives
            // 34 pixels.
            val roundSize = (resource.get().width * ratio).toInt()

            return RoundedCorners(roundSize).transform(context, resource, outWidth, outHeight)
        }
    }

    private const val TAG = "MusicNotificationDDS"
    private val playerListener = PlayerListener()
}
