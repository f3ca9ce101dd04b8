/*
 * Registers itself as the ZegoLiveRoom player callback and fans events out to per-stream
 * listeners. A listener is looked up by the event's stream id and receives start, errors and
 * quality updates. Events for unknown stream ids are dropped, and several events are only logged.
 * release() unhooks the room but leaves the registered listeners in place.
 */
package com.liulishuo.sprout.aix.zego

import com.liulishuo.sprout.utils.SproutLog
import com.zego.zegoavkit2.videorender.ZegoExternalVideoRender
import com.zego.zegoliveroom.ZegoLiveRoom
import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback2
import com.zego.zegoliveroom.entity.ZegoPlayStreamQuality

class ZegoLivePlayerCallbackWrap(
    zegoLiveRoom: ZegoLiveRoom
) : IZegoLivePlayerCallback2 {

    private var count = 0

    private val liveRoom = zegoLiveRoom

    /**
     * Nullable keys let SDK events with a null stream id be looked up directly. Such a lookup only
     * finds a listener stored under null, which addCallback cannot store.
     */
    private val callbacks = HashMap<String?, LivePlayerCallback>()

    init {
        // Registration happens on construction, so the room reports to this wrapper as soon as it
        // is built.
        liveRoom.setZegoLivePlayerCallback(this)
    }

    fun release(){
        liveRoom.setZegoLivePlayerCallback(null)
    }

    fun addCallback(streamId: String, listener: LivePlayerCallback) {
        // Each stream has one listener, and adding another for the same id replaces it.
        callbacks[streamId] = listener
    }

    fun removeCallback(streamId: String) {
        callbacks.remove(streamId)
    }

    override fun onPlayStateUpdate(state: Int, streamID: String) {
        // State 0 means start. Any other value is sent as a PlayError whose message is the raw
        // state number, for example 5 becomes "5".
        if (state == 0) {
            callbacks[streamID]?.onStart()
        } else {
            callbacks[streamID]?.onError(PlayerException.PlayError("$state"))
        }
    }

    override fun onRemoteCameraStatusUpdate(streamId: String?, currentStatus: Int, reason: Int) {
        SproutLog.i("ZegoLivePlayerCallbackWrap", "onRemoteCameraStatusUpdate $currentStatus $reason")
        // Every camera status update reaches the listener as a CameraError, whatever its status
        // and reason.
        callbacks[streamId]?.onError(PlayerException.CameraError("status:$currentStatus reason:$reason"))
    }

    override fun onRemoteMicStatusUpdate(streamId: String?, currentStatus: Int, reason: Int) {
        SproutLog.i("ZegoLivePlayerCallbackWrap", "onRemoteMicStatusUpdate " + streamId + " " + currentStatus + " " + reason)
        // Mic updates are handled the same way and always arrive as a MicError.
        callbacks[streamId]?.onError(PlayerException.MicError("status:$currentStatus reason:$reason"))
    }

    override fun onPlayQualityUpdate(streamID: String, zegoPlayStreamQuality: ZegoPlayStreamQuality) {
        // The listener is notified before the long log line is built.
        callbacks[streamID]?.onQualityUpdate(zegoPlayStreamQuality)
        SproutLog.i(
            "ZegoLivePlayerCallbackWrap",
            "onPlayQualityUpdate width:" + zegoPlayStreamQuality.width + " ,height: " + zegoPlayStreamQuality.height + ", quality: " + zegoPlayStreamQuality.quality + ""
                    + ",vnetFps:" + zegoPlayStreamQuality.vnetFps + " ,vdjFps: " + zegoPlayStreamQuality.vdjFps + ", vdecFps: " + zegoPlayStreamQuality.vdecFps + ",\nvrndFps:" + zegoPlayStreamQuality.vrndFps
                    + " ,vkbps: " + zegoPlayStreamQuality.vkbps + ", anetFps: " + zegoPlayStreamQuality.anetFps + ",adjFps:" + zegoPlayStreamQuality.adjFps + " ,adecFps: " + zegoPlayStreamQuality.adecFps
                    + ", arndFps: " + zegoPlayStreamQuality.arndFps + ",\nakbps:" + zegoPlayStreamQuality.akbps + " ,audioBreakRate: " + zegoPlayStreamQuality.audioBreakRate + ", videoBreakRate: " + zegoPlayStreamQuality.videoBreakRate
                    + ",rtt:" + zegoPlayStreamQuality.rtt + " ,pktLostRate: " + zegoPlayStreamQuality.pktLostRate + ", peerToPeerDelay: " + zegoPlayStreamQuality.peerToPeerDelay + ",peerToPeerPktLostRate:" + zegoPlayStreamQuality.peerToPeerPktLostRate
                    + " ,delay: " + zegoPlayStreamQuality.delay
        )
    }

    /**
     * Join-live invitations, end commands, decoder errors, size changes and first-frame events
     * before the video frame are only logged, and no listener is told about them.
     */
    override fun onInviteJoinLiveRequest(seq: Int, fromUserID: String, fromUserName: String, roomID: String) {
        SproutLog.i("ZegoLivePlayerCallbackWrap", "onInviteJoinLiveRequest fromUserID = $fromUserID ,fromUserName = $fromUserName, roomID = $roomID")
    }

    override fun onRecvEndJoinLiveCommand(fromUserID: String, fromUserName: String, roomID: String) {
        SproutLog.i("ZegoLivePlayerCallbackWrap", "onRecvEndJoinLiveCommand fromUserID = $fromUserID ,fromUserName = $fromUserName, roomID = $roomID")
    }

    override fun onVideoDecoderError(codecID: Int, errorCode: Int, streamID: String?) {
        SproutLog.e("ZegoLivePlayerCallbackWrap", "onVideoDecoderError $codecID $errorCode$streamID", null)
    }

    override fun onVideoSizeChangedTo(streamID: String, width: Int, height: Int) {
        SproutLog.i("ZegoLivePlayerCallbackWrap", "onVideoSizeChangedTo streamID = $streamID ,width = $width, height = $height")
    }

    override fun onRenderRemoteVideoFirstFrame(streamId: String?) {
        SproutLog.i("ZegoLivePlayerCallbackWrap", "onRenderRemoteVideoFirstFrame")
    }

    override fun onRecvRemoteAudioFirstFrame(streamId: String?) {
        SproutLog.i("ZegoLivePlayerCallbackWrap", "onRecvRemoteAudioFirstFrame")
    }

    override fun onRecvRemoteVideoFirstFrame(streamId: String?) {
        SproutLog.i("ZegoLivePlayerCallbackWrap", "onRecvRemoteVideoFirstFrame")
        // External video rendering is switched on for a stream only once its first remote video
        // frame has arrived.
        ZegoExternalVideoRender.enableVideoRender(true, streamId)
    }

    /**
     * This is what a stream's listener implements. onError gets one of the three PlayerException
     * kinds below.
     */
    interface LivePlayerCallback {
        fun onStart()
        fun onError(exception: PlayerException)
        fun onQualityUpdate(quality: ZegoPlayStreamQuality)
    }

    /**
     * Being sealed, this limits listeners to PlayError, MicError and CameraError. Each carries the
     * SDK's code or status text as its message.
     */
    sealed class PlayerException(msg: String?) : Exception(msg) {
        class PlayError(msg: String?) : PlayerException(msg)
        class MicError(msg: String?) : PlayerException(msg)
        class CameraError(msg: String?) : PlayerException(msg)
    }

}
