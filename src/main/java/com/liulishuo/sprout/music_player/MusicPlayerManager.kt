/*
 * Keeps one process-wide binding to MusicPlayerService and gives callers a proxy over the player
 * that the service's binder exposes. init starts the service in the foreground and binds it.
 * createPlayer calls that arrive before the binding completes are queued and run once
 * onServiceConnected has stored the binder and built the proxy. Callers' listeners never go to the
 * binder directly. The binder gets one proxy per callback type, and PlayerProxy adds and removes
 * listeners in the sets behind those proxies, so the sets outlive any single binding. destroy
 * unbinds and then stops the service.
 */
package com.liulishuo.sprout.music_player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.lingococos2dx.aix.media.IAudioDataConsumer
import com.liulishuo.lingococos2dx.aix.media.IMediaSource
import com.liulishuo.lingococos2dx.aix.media.IVideoDataConsumer
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.aix.binding.IVideoListPlayer
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.createMulticastProxy

internal object MusicPlayerManager {
    private const val TAG = "MusicPlayerManager"

    private var player: IMusicPlayer? = null
    /**
     * Set semantics mean adding the same listener twice registers it once.
     */
    private val eventCallbacks: MutableSet<IVideoPlayerLocal.EventCallback> = mutableSetOf()
    private val playChangeCallbacks: MutableSet<IVideoListPlayer.PlayChangeCallback> =
        mutableSetOf()
    /**
     * The binder receives this object as its only event listener. It is created over
     * eventCallbacks, the set that PlayerProxy edits.
     */
    private val eventCallbackProxy =
        createMulticastProxy(IVideoPlayerLocal.EventCallback::class.java, eventCallbacks)
    private val playChangeCallbackProxy =
        createMulticastProxy(IVideoListPlayer.PlayChangeCallback::class.java, playChangeCallbacks)

    private val serviceConnection = MusicServiceConnection()
    /**
     * Moves None → Connecting in connectService, then to Connected in onServiceConnected, and back
     * to None on disconnect or destroy.
     */
    private var connectState = ConnectState.None
    /**
     * Each action needs a live proxy. The list is emptied right after the actions run.
     */
    private val pendingActions: MutableList<() -> Unit> = mutableListOf()
    
    fun init() {
        SproutLog.i(TAG, "init")
        connectService()
    }

    fun destroy() {
        SproutLog.i(TAG, "destroy")
        // Unbinding comes first because a service that is still bound with BIND_AUTO_CREATE keeps
        // running even after stopService.
        disconnectService()
        SproutApplication.instance.stopService(
            Intent(SproutApplication.instance, MusicPlayerService::class.java)
        )
    }

    private fun disconnectService() {
        // Only a completed binding is unbound. The state returns to None in every case, so a later
        // init can connect again.
        if (connectState == ConnectState.Connected) {
            SproutApplication.instance.unbindService(serviceConnection)
        }
        connectState = ConnectState.None
    }

    private fun connectService() {
        // Repeated init calls do nothing while a binding is pending or live.
        if (connectState == ConnectState.None) {
            connectState = ConnectState.Connecting
            val intent = Intent(
                SproutApplication.instance,
                MusicPlayerService::class.java
            )
            // A service started this way must call startForeground promptly, or Android stops it.
            ContextCompat.startForegroundService(
                SproutApplication.instance,
                Intent(SproutApplication.instance, MusicPlayerService::class.java)
            )
            SproutApplication.instance.bindService(
                intent, serviceConnection, Context.BIND_AUTO_CREATE
            )
        }
    }

    fun createPlayer(callback: (IMusicPlayer) -> Unit) {
        // Runs the callback at once when connected. Otherwise it is deferred, and it never runs if
        // the service never connects.
        if (connectState == ConnectState.Connected) {
            callback(playerProxy!!)
        } else {
            pendingActions.add { callback(playerProxy!!) }
        }
    }

    fun getConnectedPlayer(): IMusicPlayer? {
        // Returns null unless connected and does not start a connection itself.
        return if (connectState == ConnectState.Connected) {
            playerProxy
        } else {
            null
        }
    }

    private enum class ConnectState {
        None, Connecting, Connected
    }

    private class MusicServiceConnection : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            SproutLog.i(TAG, "onServiceConnected")
            // The cast only succeeds when the service returns a binder object that implements
            // IMusicPlayer, as a service in the same process can.
            val binder = iBinder as IMusicPlayer
            binder.setListener(eventCallbackProxy)
            binder.addPlayChangeCallback(playChangeCallbackProxy)
            // player must be set before the next line, because PlayerProxy reads
            // MusicPlayerManager.player in its constructor.
            player = binder
            playerProxy = PlayerProxy()
            // Connected is set before the queued actions run, so getConnectedPlayer returns the
            // proxy inside them.
            connectState = ConnectState.Connected
            pendingActions.forEach { it() }
            pendingActions.clear()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            Log.i(TAG, "onServiceDisconnected")
            // The listener sets are kept, so a later connection hands the same listeners to the
            // new binder.
            connectState = ConnectState.None
            player = null
            playerProxy = null
        }
    }

    private var playerProxy: PlayerProxy? = null

    private class PlayerProxy : IMusicPlayer {
        /**
         * Captures the binder that exists when the proxy is built. A later connection creates a
         * new PlayerProxy, and callers holding an older one keep using the old binder.
         */
        private val player: IMusicPlayer = MusicPlayerManager.player!!
        override fun addNotificationCreator(
            type: Int, creator: (IVideoListPlayer.PlayData) -> MusicNotification,
        ) {
            player.addNotificationCreator(type, creator)
        }

        /**
         * Adds to the shared set rather than replacing. Earlier listeners stay registered until
         * removeListener.
         */
        override fun setListener(callback: IVideoPlayerLocal.EventCallback) {
            eventCallbacks.add(callback)
        }

        override fun removeListener(callback: IVideoPlayerLocal.EventCallback) {
            eventCallbacks.remove(callback)
        }

        /**
         * Goes to the shared set, not to the binder, so these callbacks are kept across
         * reconnects.
         */
        override fun addPlayChangeCallback(callback: IVideoListPlayer.PlayChangeCallback) {
            playChangeCallbacks.add(callback)
        }

        override fun removePlayChangeCallback(callback: IVideoListPlayer.PlayChangeCallback) {
            playChangeCallbacks.remove(callback)
        }

        override fun setPlayMode(playMode: IVideoListPlayer.PlayMode) {
            player.setPlayMode(playMode)
        }

        override fun getCurrentPlayData(): IVideoListPlayer.PlayData? {
            return player.getCurrentPlayData()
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

        override fun currentTime(): Int {
            return player.currentTime()
        }

        /**
         * The list and the start index go unchanged to the bound player, which handles an index
         * out of range.
         */
        override fun playList(list: List<IVideoListPlayer.PlayData>, index: Int) {
            player.playList(list, index)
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

        override fun getAudioSource(): IMediaSource<IAudioDataConsumer>? {
            return player.getAudioSource()
        }

        override fun getVideoSource(): IMediaSource<IVideoDataConsumer>? {
            return player.getVideoSource()
        }

        override fun getVolume(): Float {
            return player.getVolume()
        }

        override fun isMuted(): Boolean {
            return player.isMuted()
        }

        override fun isPlaying(): Boolean {
            return player.isPlaying()
        }

        override fun containsUrl(tag: String): Boolean {
            return player.containsUrl(tag)
        }

        override fun pause() {
            player.pause()
        }

        override fun play() {
            player.play()
        }

        override fun playIfNeedRestart() {
            player.playIfNeedRestart()
        }

        override fun playPreload() {
            player.playPreload()
        }

        override fun playRange(
            start: Long,
            end: Long,
            autoPlay: Boolean
        ): Boolean {
            return player.playRange(start, end, autoPlay)
        }

        /**
         * The path is handed on as given, together with the requested action for after the
         * preload.
         */
        override fun preload(videoPath: String, actionNative: IVideoPlayerLocal.PreloadActionType) {
            player.preload(videoPath, actionNative)
        }

        override fun release() {
            // The shared player is not released through the proxy
        }

        override fun resume() {
            player.resume()
        }

        override fun seekTo(time: Float, autoPlay: Boolean) {
            return player.seekTo(time, autoPlay)
        }

        override fun setLoop(loop: Boolean) {
            player.setLoop(loop)
        }

        override fun setMute(mute: Boolean) {
            player.setMute(mute)
        }

        override fun setVolume(volume: Float) {
            player.setVolume(volume)
        }

        /**
         * Forwards straight to the bound player, so a stop through any proxy affects every caller
         * sharing it.
         */
        override fun stop() {
            player.stop()
        }
    }
}
