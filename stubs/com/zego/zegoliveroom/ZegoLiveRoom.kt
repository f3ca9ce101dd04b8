// Stand-in for the Zego LiveRoom SDK's ZegoLiveRoom: the SDK ships as a copied jar with native
// libraries and no registry serves it. Written from the app's callers, not from the vendor's code.
// It sends and receives no audio or video: it records what the app asks for and answers each
// request with success on the main thread.
package com.zego.zegoliveroom

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.zego.zegoliveroom.callback.IZegoCustomCommandCallback
import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback
import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback2
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback
import com.zego.zegoliveroom.callback.IZegoLogHookCallback
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback
import com.zego.zegoliveroom.callback.IZegoRoomCallback
import com.zego.zegoliveroom.callback.im.IZegoIMCallback
import com.zego.zegoliveroom.constants.ZegoAvConfig
import com.zego.zegoliveroom.entity.ZegoStreamInfo
import com.zego.zegoliveroom.entity.ZegoUser

/**
 * The live-room engine: sign in to a room, publish this client's camera and mic, play other
 * users' streams, send custom commands. The stand-in keeps the state of each call and reports
 * success through the callbacks, posted to the main looper the way the engine calls back; a
 * callback set after a request but before the answer is delivered still gets it. No other user
 * ever joins, so the room reports no streams and no room events.
 */
class ZegoLiveRoom {

    /**
     * What the engine asks of the app before it starts: the application and where to log.
     */
    interface SDKContextEx {
        fun getAppContext(): Application
        fun getLogPath(): String?
        fun getLogFileSize(): Long
        fun getSubLogFolder(): String?
        fun getLogHookCallback(): IZegoLogHookCallback?
        fun getSoFullPath(): String?
    }

    @Volatile private var roomCallback: IZegoRoomCallback? = null
    @Volatile private var imCallback: IZegoIMCallback? = null
    @Volatile private var playerCallback: IZegoLivePlayerCallback2? = null
    @Volatile private var publisherCallback: IZegoLivePublisherCallback? = null

    // What the app asked for. Nothing renders or captures, so the values are only kept.
    private var appID: Long? = null
    private var roomID: String? = null
    private var publishingStreamID: String? = null
    private val playingStreams = LinkedHashMap<String, Any?>() // stream id -> view
    private var previewView: Any? = null
    private var previewing = false
    private var previewViewMode = 0
    private var mirrorMode = 0
    private var cameraEnabled = true
    private var micEnabled = true
    private var speakerEnabled = true
    private var frontCam = true
    private var appOrientation = 0
    private var avConfig: ZegoAvConfig? = null
    private var roomConfig: Pair<Boolean, Boolean>? = null

    /** Capture sound level, 0 to 100; nothing is captured, so it stays 0. */
    val captureSoundLevel: Float
        get() = 0f

    fun initSDK(appID: Long, appSign: ByteArray, callback: IZegoInitSDKCompletionCallback?): Boolean {
        this.appID = appID
        post { callback?.onInitSDK(0) }
        return true
    }

    fun unInitSDK(): Boolean {
        logoutRoom()
        previewing = false
        previewView = null
        appID = null
        return true
    }

    fun setZegoRoomCallback(callback: IZegoRoomCallback?) {
        roomCallback = callback
    }

    fun setZegoIMCallback(callback: IZegoIMCallback?) {
        imCallback = callback
    }

    fun setZegoLivePlayerCallback(callback: IZegoLivePlayerCallback2?) {
        playerCallback = callback
    }

    fun setZegoLivePublisherCallback(callback: IZegoLivePublisherCallback?) {
        publisherCallback = callback
    }

    /** Two room switches the app sets before signing in; kept, nothing in the stand-in reads them. */
    fun setRoomConfig(first: Boolean, second: Boolean) {
        roomConfig = first to second
    }

    /**
     * Signs in to [roomID]. The answer is success with an empty stream list: no one else is in a
     * room of the stand-in.
     */
    fun loginRoom(roomID: String, roomName: String, role: Int, callback: IZegoLoginCompletionCallback?): Boolean {
        this.roomID = roomID
        lastRoomID = roomID
        post { callback?.onLoginCompletion(0, emptyArray<ZegoStreamInfo>()) }
        return true
    }

    /** Leaves the room, stopping publishing and playing; no callback is told. */
    fun logoutRoom(): Boolean {
        synchronized(playingStreams) { playingStreams.clear() }
        publishingStreamID = null
        if (lastRoomID == roomID) {
            lastRoomID = null
        }
        roomID = null
        return true
    }

    fun setPreviewView(view: Any?): Boolean {
        previewView = view
        return true
    }

    fun setPreviewViewMode(mode: Int): Boolean {
        previewViewMode = mode
        return true
    }

    fun setVideoMirrorMode(mode: Int, channelIndex: Int): Boolean {
        mirrorMode = mode
        return true
    }

    fun startPreview(): Boolean {
        previewing = true
        return true
    }

    fun stopPreview(): Boolean {
        previewing = false
        return true
    }

    fun setAppOrientation(rotation: Int): Boolean {
        appOrientation = rotation
        return true
    }

    fun setFrontCam(front: Boolean): Boolean {
        frontCam = front
        return true
    }

    fun setAVConfig(config: ZegoAvConfig): Boolean {
        avConfig = config
        return true
    }

    fun enableCamera(enable: Boolean): Boolean {
        cameraEnabled = enable
        return true
    }

    fun enableMic(enable: Boolean): Boolean {
        micEnabled = enable
        return true
    }

    fun enableSpeaker(enable: Boolean): Boolean {
        speakerEnabled = enable
        return true
    }

    /**
     * Publishes [streamID]; the publisher callback set when the answer is delivered is told
     * state 0 (published).
     */
    fun startPublishing(streamID: String, title: String, flag: Int): Boolean {
        publishingStreamID = streamID
        post { publisherCallback?.onPublishStateUpdate(0, streamID, HashMap<String, Any>()) }
        return true
    }

    /** Stops publishing; false when nothing is published. */
    fun stopPublishing(): Boolean {
        if (publishingStreamID == null) return false
        publishingStreamID = null
        return true
    }

    /**
     * Plays [streamID] into [view]; the player callback set when the answer is delivered is told
     * state 0 (playing). Nothing is drawn into the view.
     */
    fun startPlayingStream(streamID: String, view: Any?): Boolean {
        synchronized(playingStreams) { playingStreams[streamID] = view }
        post { playerCallback?.onPlayStateUpdate(0, streamID) }
        return true
    }

    /** Moves a playing stream to another view; false when [streamID] is not playing. */
    fun updatePlayView(streamID: String, view: Any?): Boolean {
        synchronized(playingStreams) {
            if (!playingStreams.containsKey(streamID)) return false
            playingStreams[streamID] = view
        }
        return true
    }

    fun stopPlayingStream(streamID: String): Boolean {
        synchronized(playingStreams) { playingStreams.remove(streamID) }
        return true
    }

    /** Sound level of a played stream, 0 to 100; nothing is received, so it is 0. */
    fun getSoundLevelOfStream(streamID: String?): Float = 0f

    /**
     * Sends [content] to [users] in the room; the callback is told 0 (sent) with the room id.
     */
    fun sendCustomCommand(users: Array<out ZegoUser>, content: String, callback: IZegoCustomCommandCallback?): Boolean {
        val room = roomID
        post { callback?.onSendCustomCommand(0, room) }
        return true
    }

    companion object {
        @Volatile private var sdkContext: SDKContextEx? = null
        @Volatile private var testEnv = false
        @Volatile private var userID: String? = null
        @Volatile private var userName: String? = null
        private val configs = mutableListOf<String>()

        /** The room an instance signed in to last; ZegoLiveRoomReliableMessage answers for it. */
        @Volatile
        internal var lastRoomID: String? = null

        @JvmStatic
        fun setSDKContext(context: SDKContextEx): Boolean {
            sdkContext = context
            return true
        }

        @JvmStatic
        fun setTestEnv(enable: Boolean) {
            testEnv = enable
        }

        /** Engine settings as "key=value" text; kept in order. */
        @JvmStatic
        fun setConfig(config: String) {
            synchronized(configs) { configs.add(config) }
        }

        /** The user this client signs in as. */
        @JvmStatic
        fun setUser(userID: String, userName: String): Boolean {
            this.userID = userID
            this.userName = userName
            return true
        }

        /** Would upload the engine's log files; the stand-in writes none, so there is nothing to send. */
        @JvmStatic
        fun uploadLog() {
        }

        internal fun post(action: () -> Unit) {
            Handler(Looper.getMainLooper()).post(action)
        }
    }
}
