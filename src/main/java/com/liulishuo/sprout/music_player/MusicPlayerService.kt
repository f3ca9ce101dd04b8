/*
 * Runs a music player inside a bound Android service and keeps a foreground notification in step
 * with what is playing. onCreate builds the MusicPlayer and registers playChangeCallback on it,
 * and onBind gives clients a PlayerProxy binder that forwards each call to that player. On a play
 * data change, the client's callback hears at once, while the notification update is delayed and
 * debounced on handler. Notifications come from per-type creators and use ServiceImp to enter or
 * leave the foreground. onDestroy cancels the pending update, drops the notification and releases
 * the player.
 */
package com.liulishuo.sprout.music_player

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import androidx.core.os.HandlerCompat
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.lingococos2dx.aix.media.IAudioDataConsumer
import com.liulishuo.lingococos2dx.aix.media.IMediaSource
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer
import com.liulishuo.sprout.aix.binding.IVideoListPlayer
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

class MusicPlayerService : Service() {

    companion object {
        private const val TAG = "MusicPlayerService"
    }

    /**
     * Set in onCreate. Every member that reads it, including PlayerProxy's own copy, must run
     * after that or the lateinit access throws.
     */
    private lateinit var player: MusicPlayer

    /**
     * Lazy, so the proxy, which copies player when it is constructed, is first built by onBind or
     * by the first play data change. Both of these come after onCreate.
     */
    private val playerProxyLazy = lazy { PlayerProxy() }
    private val playerProxy: PlayerProxy
        get() = playerProxyLazy.value

    private val serviceImp = ServiceImp()
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the service, and the notification runnable runs on that thread.
     */
    val handler = Handler()

    private val playChangeCallback = object : IVideoListPlayer.PlayChangeCallback {

        // The notification currently bound to the service, or null. It is replaced only inside the
        // delayed runnable and cleared in onDestroy.
        var notification: MusicNotification? = null

        override fun onPlayDataChanged(oldData: IVideoListPlayer.PlayData?, newData: IVideoListPlayer.PlayData?) {
            val runnable = object : Runnable {
                override fun run() {
                    // A live notification and an unchanged type mean the notification is updated
                    // in place. For example, a type 1 item followed by another type 1 item keeps
                    // it, while type 1 followed by type 2 falls through and replaces it.
                    if (newData != null && notification != null && oldData?.type == newData.type) {
                        notification?.onPlayDataChanged(newData)
                        return
                    }

                    // The old notification is detached from the service before a replacement
                    // binds. When newData is null, this leaves no notification at all.
                    if (notification != null) {
                        notification?.unbindService()
                        notification = null
                    }

                    if (newData != null) {
                        val type = newData.type
                        // If no creator is registered for this type, notification stays null and
                        // nothing is shown for the item.
                        notification = player.notificationCreators[type]?.invoke(newData)
                        notification?.bindService(serviceImp)
                        notification?.onPlayDataChanged(newData)
                    }
                }
            }

            // Debounced: a newer switch within the delay replaces the pending notification update.
            handler.removeCallbacksAndMessages("notificationUpdateRunnable")
            HandlerCompat.postDelayed(handler, runnable, "notificationUpdateRunnable", 500)
            // Only the notification update is delayed; the bound client's callback is told of the
            // change immediately.
            playerProxy.callback?.onPlayDataChanged(oldData, newData)
        }
    }

    private val playChangeCallbacks: MutableSet<IVideoListPlayer.PlayChangeCallback> = mutableSetOf()


    /**
     * Intents sent to the running service are passed to the current notification to handle. With
     * no notification, they are ignored here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId)
        intent?.let {
            playChangeCallback.notification?.handleCallbackIntent(it)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()
        player = MusicPlayer(this)
        player.addPlayChangeCallback(playChangeCallback)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return playerProxy
    }

    override fun onDestroy() {
        super.onDestroy()
        // The pending update is removed first so that it cannot rebuild a notification after the
        // one below is unbound.
        handler.removeCallbacksAndMessages("notificationUpdateRunnable")
        playChangeCallback.notification?.unbindService()
        playChangeCallback.notification = null
        playChangeCallbacks.clear()
        player.release()
    }


    /**
     * The binder returned from onBind. Each IMusicPlayer call goes straight to the service's
     * player, and it holds one play change callback at a time.
     */
    internal inner class PlayerProxy : Binder(), IMusicPlayer {

        /**
         * Copied once when the proxy is constructed, which is why the proxy must be built after
         * onCreate has set player.
         */
        private val player = this@MusicPlayerService.player
        var callback: IVideoListPlayer.PlayChangeCallback? = null

        override fun addPlayChangeCallback(callback: IVideoListPlayer.PlayChangeCallback) {
            // Replaces any callback already held.
            this.callback = callback
        }

        override fun removePlayChangeCallback(callback: IVideoListPlayer.PlayChangeCallback) {
            // Clears the held callback, whatever argument is passed.
            this.callback = null
        }

        override fun setPlayMode(playMode: IVideoListPlayer.PlayMode) {
            player.setPlayMode(playMode)
        }

        override fun getCurrentPlayData(): IVideoListPlayer.PlayData? {
            return player.getCurrentPlayData()
        }

        override fun isPlaying(): Boolean {
            return player.isPlaying()
        }

        override fun isCurrentItemPlaying(): Boolean {
            return player.isCurrentItemPlaying()
        }

        override fun isPaused(): Boolean {
            return player.isPaused()
        }

        override fun isPrepared(): Boolean {
            return player.isPrepared()
        }

        override fun isCompleted(): Boolean {
            return player.isCompleted()
        }

        override fun addNotificationCreator(type: Int, creator: (IVideoListPlayer.PlayData) -> MusicNotification) {
            player.addNotificationCreator(type, creator)
        }

        override fun currentTime(): Int {
            return player.currentTime()
        }

        override fun playList(list: List<IVideoListPlayer.PlayData>, pos: Int) {
            player.playList(list, pos)
        }

        override fun playNext(): Boolean {
            return player.playNext()
        }

        override fun playPrevious(): Boolean {
            return player.playPrevious()
        }

        override fun hasNext(): Boolean {
            return player.hasNext()
        }

        override fun hasPrevious(): Boolean {
            return player.hasPrevious()
        }

        override fun duration(): Int {
            return player.duration()
        }

        override fun containsUrl(tag: String): Boolean {
            return player.containsUrl(tag)
        }

        override fun setVolume(volume: Float) {
            player.setVolume(volume)
        }

        override fun setMute(mute: Boolean) {
            player.setMute(mute)
        }

        override fun pause() {
            player.pause()
        }

        override fun playPreload() {
            player.playPreload()
        }

        override fun preload(videoPath: String, actionNative: IVideoPlayerLocal.PreloadActionType) {
            player.preload(videoPath, actionNative)
        }

        override fun getVolume(): Float {
            return player.getVolume()
        }

        override fun removeListener(callback: IVideoPlayerLocal.EventCallback) {
            player.removeListener(callback)
        }

        override fun getAudioSource(): IMediaSource<IAudioDataConsumer>? {
            return player.getAudioSource()
        }

        override fun getVideoSource(): IMediaSource<IVideoDataConsumer>? {
            return player.getVideoSource()
        }

        override fun playIfNeedRestart() {
            player.playIfNeedRestart()
        }

        override fun isMuted(): Boolean {
            return player.isMuted()
        }

        override fun stop() {
            player.stop()
        }

        override fun setLoop(loop: Boolean) {
            player.setLoop(loop)
        }

        override fun release() {
        }

        override fun seekTo(time: Float, autoPlay: Boolean) {
            player.seekTo(time, autoPlay)
        }

        override fun play() {
            player.play()
        }

        override fun playRange(start: Long, end: Long, autoPlay: Boolean): Boolean {
            return player.playRange(start, end, autoPlay)
        }

        override fun resume() {
            player.resume()
        }

        override fun setListener(callback: IVideoPlayerLocal.EventCallback) {
            player.setListener(callback)
        }
    }


    /**
     * Handed to each notification through bindService, so the notification can move the service
     * into or out of the foreground and can reach its Context.
     */
    inner class ServiceImp : MusicNotification.IPlayerService {
        override fun showNotification(notificationId: Int, notification: Notification) {
            startForeground(notificationId, notification)
        }

        override fun hide() {
            // Passing true also removes the notification that startForeground posted.
            stopForeground(true)
        }

        override val context: Context get() = this@MusicPlayerService
    }
}
