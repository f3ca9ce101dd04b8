/*
 * Base for a playback notification that is shown through a bound player service. Subclasses build
 * the Notification and react to play-data changes and button taps. bindService stores the service,
 * calls onServiceBound, then shows the notification. Until a service is bound,
 * refreshNotification, hideNotification and postNotification do nothing. Buttons get service
 * PendingIntents that carry a click type as an extra, and handleCallbackIntent reads that type
 * back and passes it to onCallbackClick.
 */
package com.liulishuo.sprout.music_player

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import androidx.core.app.NotificationManagerCompat
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.aix.binding.IVideoListPlayer
import com.liulishuo.sprout.utils.SproutLog

internal abstract class MusicNotification {
    companion object {
        private const val TAG = "MusicNotification"
        /**
         * Extra key that carries the click type from a button's PendingIntent back into
         * handleCallbackIntent.
         */
        private const val typeCallbackClick = "TYPE_CALLBACK_CLICK"
    }

    private var playerService: IPlayerService? = null
    val handler = Handler(Looper.getMainLooper())
    abstract fun getNotificationId(): Int;
    abstract protected fun onServiceBound()
    abstract protected fun onServiceUnbound()
    abstract protected fun getNotification(): Notification
    abstract fun onPlayDataChanged(playData: IVideoListPlayer.PlayData)
    abstract protected fun onCallbackClick(type: Int)

    fun refreshNotification() {
        playerService?.showNotification(getNotificationId(), getNotification())
    }

    fun hideNotification() {
        playerService?.hide()
    }

    /**
     * Posts straight through NotificationManagerCompat with the service's context, bypassing the
     * service's showNotification.
     */
    fun postNotification() {
        playerService?.let {
            NotificationManagerCompat.from(it.context).notify(
                getNotificationId(), getNotification()
            )
        }
    }

    fun bindService(notifyService: IPlayerService) {
        SproutLog.i(TAG, "bindService")
        playerService = notifyService
        onServiceBound()
        refreshNotification()
    }

    fun unbindService() {
        SproutLog.i(TAG, "unBindService")
        // The notification is hidden before the service is dropped, because after this line hide
        // can no longer reach it.
        playerService?.hide()
        playerService = null
        onServiceUnbound()
    }

    fun handleCallbackIntent(intent: Intent): Boolean {
        // -1 marks an intent without a click type, so -1 can never be used as a callback type.
        val type = intent.getIntExtra(typeCallbackClick, -1)
        if (type != -1) {
            onCallbackClick(type)
        }
        return type != -1
    }

    private val serviceClass = MusicPlayerService::class.java
    private fun createPendingIntent(context: Context, callbackType: Int): PendingIntent {
        val intent = Intent(context, serviceClass)
        intent.putExtra(typeCallbackClick, callbackType)
        // From Android 12 on, a PendingIntent must declare its mutability, so this branch adds
        // FLAG_MUTABLE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getService(
                context,
                callbackType + 1,
                intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getService(
                context,
                callbackType + 1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    protected fun bindClickListener(remoteViews: RemoteViews, viewId: Int, callbackType: Int) {
        remoteViews.setOnClickPendingIntent(
            viewId, createPendingIntent(SproutApplication.context!!, callbackType)
        )
    }

    interface IPlayerService {
        val context: Context
        fun showNotification(notificationId: Int, notification: Notification)
        fun hide()
    }
}
