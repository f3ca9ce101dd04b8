/*
 * Runs one live class session for a student using the Zego live room, whiteboard and docs SDKs,
 * and passes session events to a LiveListener. Calling init() starts a strict chain: static SDK
 * settings, live room init, whiteboard manager init, docs manager init, then room callbacks and
 * login. Each step runs only inside the success callback of the step before it. After login, the
 * student's camera stream is published under the student's login, the teacher's stream plays into
 * the pull view, and whiteboards are listed and bound over a docs view placed under them. Custom
 * commands from the room drive mute, class state, whiteboard switching, video layout and tool
 * mode, while publishStatus and teacherStatus hold the camera, mic and stream id state that any
 * view attached later is refreshed from.
 */
package com.liulishuo.sprout.live

import android.view.Surface
import android.view.View
import android.view.ViewGroup
import com.liulishuo.sprout.live.model.Room
import com.liulishuo.sprout.live.utils.LiveXSDKContextEx
import com.liulishuo.sprout.live.utils.SimpleZegoLivePlayerCallback2
import com.liulishuo.sprout.live.utils.SimpleZegoLivePublisherCallback
import com.liulishuo.sprout.live.utils.SimpleZegoRoomCallback
import com.liulishuo.sprout.live.utils.buildLogPath
import com.liulishuo.sprout.live.view.StreamView
import com.liulishuo.sprout.live.view.WhiteboardContainerView
import com.liulishuo.sprout.live.view.addErrorLoadView
import com.liulishuo.sprout.utils.DexterPermissionHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.ums.UmsEvent
import com.zego.zegoliveroom.ZegoLiveRoom
import com.zego.zegoliveroom.callback.IZegoCustomCommandCallback
import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback
import com.zego.zegoliveroom.constants.ZegoAvConfig
import com.zego.zegoliveroom.entity.ZegoPlayStreamQuality
import com.zego.zegoliveroom.entity.ZegoPublishStreamQuality
import com.zego.zegoliveroom.entity.ZegoStreamInfo
import com.zego.zegoliveroom.entity.ZegoUser
import im.zego.zegodocs.IZegoDocsViewAnimationListener
import im.zego.zegodocs.IZegoDocsViewCurrentStepChangeListener
import im.zego.zegodocs.IZegoDocsViewInitListener
import im.zego.zegodocs.IZegoDocsViewLoadListener
import im.zego.zegodocs.IZegoDocsViewScrollCompleteListener
import im.zego.zegodocs.ZegoDocsView
import im.zego.zegodocs.ZegoDocsViewConfig
import im.zego.zegodocs.ZegoDocsViewManager
import im.zego.zegowhiteboard.ZegoWhiteboardConfig
import im.zego.zegowhiteboard.ZegoWhiteboardManager
import im.zego.zegowhiteboard.ZegoWhiteboardView
import im.zego.zegowhiteboard.callback.IZegoWhiteboardGetListListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardInitListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardManagerListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewAnimationListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewScrollListener
import im.zego.zegowhiteboard.utils.SharedPreferencesUtil
import java.io.File
import org.json.JSONObject

/**
 * Keeps one activity and one room for its whole life; isProduction chooses the SDK test
 * environment for both the live room and the docs config, which is the test environment when it is
 * false, the default.
 */
class LiveRoomManager(
    private val activity: LiveActivity,
    private val room: Room,
    private val isProduction: Boolean = false
) {
    companion object {
        const val TAG = "LiveRoomManager"

        /**
         * Compared with the integer that a class-state command carries in payload.state; any other
         * number leaves all three isClass checks false.
         */
        const val CLASS_STATE_NOT_STARTED = 1
        const val CLASS_STATE_STARTED = 2
        const val CLASS_STATE_FINISHED = 3
    }

    /**
     * Local preview view; both setPublishStreamView and configPublishPreview pass its texture view
     * to setPreviewView, so it may be attached before or after login.
     */
    private var publishStreamView: StreamView?
            = null
    /**
     * View showing the teacher's stream; while it is null, onTeacherStreamAdded only records the
     * stream id and setPullStreamView starts playback later.
     */
    private var pullStreamView: StreamView?
            = null

    /**
     * Receives errors and session events; every call goes through ?., so events raised while it is
     * unset are dropped, including the appId/appSign error raised synchronously inside init().
     */
    private var listener: LiveListener? = null
    /**
     * Last requested drawing permission, kept so that a whiteboard bound later by bindWhiteBoard
     * gets the same setting.
     */
    private var canDraw = false

    /**
     * Container whose contentView holds the docs view and the whiteboard; bindWhiteBoard and
     * setCanDraw do nothing while it is null.
     */
    private var whiteboardContainer: WhiteboardContainerView? = null

    /**
     * Whiteboards known to the manager: filled from getWhiteboardViewList after login and kept in
     * step by the manager listener's add and remove callbacks.
     */
    private val whiteboardList = mutableListOf<ZegoWhiteboardView>()
    /**
     * Id of the whiteboard currently shown, used by setWhiteboardContainer to add it again when
     * the container is replaced.
     */
    private var whiteboardId: Long? = null
    /**
     * Last id asked for by a whiteboard command, stored even when no matching whiteboard or
     * container exists yet.
     */
    private var selectedWhiteboardId: Long? = null

    private val zegoLiveRoom = ZegoLiveRoom()

    private var started = true

    /**
     * Polled for the talking indicators: the left level is the local capture level, the right
     * level is read for whatever stream id teacherStatus holds at polling time.
     */
    private val soundLevelMonitor = SoundLevelMonitor(object: SoundLevelMonitor.SoundLevelProvide {
        override val leftLevel: Float get() {
            return zegoLiveRoom.captureSoundLevel
        }

        override val rightLevel: Float get() {
            return zegoLiveRoom.getSoundLevelOfStream(teacherStatus.streamId)
        }
    })

    /**
     * Mutable camera, mic and stream id state for one side of the call; camera and mic start as
     * on, and the stream id stays null until a stream is published or found.
     */
    data class StreamStatus(
        var streamId: String? = null,
        var isCameraOn: Boolean = true,
        var isMicOn: Boolean = true
    )

    /**
     * Local student state; onResume and configPublishPreview restore the camera and mic from these
     * flags.
     */
    private val publishStatus = StreamStatus()
    /**
     * Teacher state, updated by stream added/removed events, remote status callbacks and mute
     * commands, and applied again to the pull view whenever one is attached.
     */
    private val teacherStatus = StreamStatus()

    /**
     * Starts as not started and is replaced only by the raw state value of a class-state command.
     */
    private var classState = CLASS_STATE_NOT_STARTED

    /**
     * Static configuration has to be set before initSDK, so the order of these two calls matters;
     * the rest of the setup continues asynchronously from initSdk's callbacks.
     */
    fun init() {
        preInitSdk()
        initSdk()
    }

    /**
     * Turns camera, mic and speaker off without touching publishStatus, so onResume can restore
     * the user's earlier choices.
     */
    fun onPause() {
        zegoLiveRoom.enableCamera(false)
        zegoLiveRoom.enableMic(false)
        zegoLiveRoom.enableSpeaker(false)
    }

    /**
     * Camera and mic come back from publishStatus; the speaker is always turned back on, because
     * onPause saves no state for it.
     */
    fun onResume() {
        zegoLiveRoom.enableCamera(publishStatus.isCameraOn)
        zegoLiveRoom.enableMic(publishStatus.isMicOn)
        zegoLiveRoom.enableSpeaker(true)
    }

    /**
     * Stops level polling first so it no longer reads from the SDK, then shuts down the docs and
     * whiteboard managers before logging out and uninitialising the live room.
     */
    fun release() {
        soundLevelMonitor.stop()

        ZegoDocsViewManager.getInstance().uninit()
        ZegoWhiteboardManager.getInstance().uninit()

        zegoLiveRoom.logoutRoom()
        zegoLiveRoom.unInitSDK()
    }

    fun setListener(listener: LiveListener) {
        this.listener = listener
    }

    /**
     * Binds the preview at once and pushes the current publishStatus flags to the view, so the
     * icons are right even before login.
     */
    fun setPublishStreamView(publishStreamView: StreamView) {
        this.publishStreamView = publishStreamView

        zegoLiveRoom.setPreviewView(publishStreamView.textureView)

        publishStreamView.setCameraOn(publishStatus.isCameraOn)
        publishStreamView.setMicOn(publishStatus.isMicOn)
        publishStreamView.setControlListener(object : StreamView.ControlListener {
            // Keeps SDK, publishStatus and view in step; every camera change made from the control
            // goes through here.
            private fun toggleCamera(enable: Boolean) {
                zegoLiveRoom.enableCamera(enable)
                publishStatus.isCameraOn = enable
                publishStreamView.setCameraOn(enable)
            }

            // Only turning the camera on needs the permission; if it is missing, the toggle waits
            // for the grant callback, and a denial leaves publishStatus and the view unchanged.
            override fun onCameraClick() {
                val enable = !publishStatus.isCameraOn

                if (enable) {
                    if (!DexterPermissionHelper.hasCameraPermission(activity)) {
                        DexterPermissionHelper.requestCameraPermission(activity, object : DexterPermissionHelper.PermissionsCheckListener {
                            override fun onGranted(what: Int) {
                                toggleCamera(enable)
                            }

                            override fun onDenied(what: Int) {
                                ToastUtil.showShort(activity, "获取摄像权限失败")
                            }
                        })
                    } else {
                        toggleCamera(enable)
                    }
                } else {
                    toggleCamera(enable)
                }
            }

            // The mic toggles without a permission check, and a later mute command from the room
            // can overwrite this choice.
            override fun onMicClick() {
                val enable = !publishStatus.isMicOn

                zegoLiveRoom.enableMic(enable)
                publishStatus.isMicOn = enable
                publishStreamView.setMicOn(enable)
            }
        })
    }

    /**
     * Three cases: a first view starts playback if the teacher stream id is already known; a
     * different view takes over the playing stream through updatePlayView after the old view's
     * icons are reset; the same view passed again changes nothing here. In every case the
     * teacher's camera and mic flags are then applied to the current view.
     */
    fun setPullStreamView(newPullStreamView: StreamView) {
        if (pullStreamView == null) {
            pullStreamView = newPullStreamView
            teacherStatus.streamId?.let {
                zegoLiveRoom.startPlayingStream(it, newPullStreamView.textureView)
            }
        } else if (pullStreamView != newPullStreamView) {
            // The old view is left showing camera off and mic on, so it no longer looks like it
            // carries the teacher.
            pullStreamView?.setCameraOn(false)
            pullStreamView?.setMicOn(true)
            pullStreamView = newPullStreamView
            teacherStatus.streamId?.let {
                zegoLiveRoom.updatePlayView(it, newPullStreamView.textureView)
            }
        }

        pullStreamView?.setCameraOn(teacherStatus.isCameraOn)
        pullStreamView?.setMicOn(teacherStatus.isMicOn)
    }

    /**
     * Clears the content view and adds back only the whiteboard view whose id matches
     * whiteboardId; nothing is added if no whiteboard has been chosen or the list is still empty,
     * and no docs view is added here.
     */
    fun setWhiteboardContainer(whiteboardContainerView: WhiteboardContainerView) {
        whiteboardContainer = whiteboardContainerView
        val contentView = whiteboardContainerView.contentView

        contentView.removeAllViews()
        whiteboardList.find {
            it.whiteboardViewModel.whiteboardID == whiteboardId
        }?.let {
            contentView.addView(it)
        }
    }

    fun isClassNotStarted(): Boolean {
        return classState == CLASS_STATE_NOT_STARTED
    }

    fun isClassStarted(): Boolean {
        return classState == CLASS_STATE_STARTED
    }

    fun isClassFinished(): Boolean {
        return classState == CLASS_STATE_FINISHED
    }

    /**
     * The flag is stored first so later bindings use it, then applied only to the first
     * ZegoWhiteboardView child found, after which the loop returns; with no container the flag is
     * only stored.
     */
    fun setCanDraw(canDraw: Boolean) {
        this.canDraw = canDraw

        val contentView = whiteboardContainer?.contentView?: return

        for (i in 0 until contentView.childCount) {
            val child = contentView.getChildAt(i)
            if (child is ZegoWhiteboardView) {
                child.setCanDraw(this.canDraw)
                return
            }
        }
    }

    /**
     * The four enable methods set the tool type on the manager singleton rather than on a single
     * view, each passing its own fixed value.
     */
    fun enableNoneMode() {
        SproutLog.d(TAG, "enableNoneMode")
        ZegoWhiteboardManager.getInstance().setToolType(0)
    }

    fun enableClickMode() {
        SproutLog.d(TAG, "enableClickMode")
        ZegoWhiteboardManager.getInstance().setToolType(256)
    }

    fun enablePenMode() {
        SproutLog.d(TAG, "enablePenMode")
        ZegoWhiteboardManager.getInstance().setToolType(1)
    }

    fun enableEraserMode() {
        SproutLog.d(TAG, "enableEraserMode")
        ZegoWhiteboardManager.getInstance().setToolType(64)
    }

    /**
     * Like the tool type, the colour is set on the manager singleton rather than on one view.
     */
    fun setBrushColor(color: Int) {
        ZegoWhiteboardManager.getInstance().setBrushColor(color)
    }

    /**
     * 预初始化 SDK
     */
    private fun preInitSdk() {
        // Everything here is static SDK state set ahead of initSDK; the two retry settings are
        // passed as raw config strings, and the whiteboard SharedPreferencesUtil gets the
        // application context before the whiteboard manager is initialised.
        SproutLog.d(TAG, "preInitSdk")
        val application = activity.application
        ZegoLiveRoom.setSDKContext(LiveXSDKContextEx(application))
        ZegoLiveRoom.setTestEnv(!isProduction)
        ZegoLiveRoom.setConfig("room_retry_time=10")
        ZegoLiveRoom.setConfig("av_retry_time=10")
        SharedPreferencesUtil.setApplicationContext(application)
    }

    /**
     * 初始化 SDK
     */
    private fun initSdk() {
        // The student's login is set as the SDK user; the same login later becomes the publish
        // stream id and is the value that mute and view mode commands are compared with.
        val user = room.student
        ZegoLiveRoom.setUser(user.login, user.nick)

        val appId = room.appIdLong
        val appSign = room.appSignBytes

        // A missing appId or appSign stops setup before any SDK call; since this runs inside
        // init(), the listener only hears of it if setListener was called first.
        if (appId == null || appSign == null) {
            val msg = "appId or appSign is invalid"
            reportError("zegoAuthInfoError", msg)
            listener?.onError(InitZegoSdkException(msg))
            return
        }

        SproutLog.d(TAG, "initSDK")
        zegoLiveRoom.initSDK(appId, appSign, object : IZegoInitSDKCompletionCallback {
            override fun onInitSDK(errorCode: Int) {
                // Zero means success at every step of this chain; any other code is logged,
                // uploaded and reported to the listener as InitZegoSdkException, and the later
                // steps never run.
                if (errorCode == 0) {
                    // The whiteboard config, which only carries a log path, is set before the
                    // manager's init so that init uses it.
                    ZegoWhiteboardManager.getInstance().setConfig(ZegoWhiteboardConfig().apply {
                        logPath = activity.buildLogPath("zegoWhiteboard")
                    })

                    SproutLog.d(TAG, "initSDK Complete")

                    ZegoWhiteboardManager.getInstance().init(activity.application, object : IZegoWhiteboardInitListener {
                        override fun onInit(errorCode: Int) {
                            if (errorCode == 0) {
                                SproutLog.d(TAG, "ZegoWhiteboardManager init Complete")
                                // The whiteboard starts in none mode until a view mode command
                                // changes it.
                                enableNoneMode()

                                // The customised docs setting is applied before docs init and its
                                // value is passed as a string exactly as written.
                                ZegoDocsViewManager.getInstance().setCustomizedConfig("pptStepMode", "2")
                                ZegoDocsViewManager.getInstance().init(ZegoDocsViewConfig().apply {
                                    // The docs manager reuses the numeric appId but takes the
                                    // room's appSign field directly, not the byte array used for
                                    // the live room.
                                    this.appID = appId
                                    this.appSign = room.appSign
                                    testEnv = !isProduction
                                    logFolder = activity.buildLogPath("zegoDocs")
                                    dataFolder = File(activity.filesDir, "zegodocs").absolutePath
                                    cacheFolder = File(activity.cacheDir, "zegodocs").absolutePath
                                }, object : IZegoDocsViewInitListener {
                                    override fun onInit(errorCode: Int) {
                                        if (errorCode == 0) {
                                            SproutLog.d(TAG, "ZegoDocsViewManager init Complete")

                                            // Room callbacks are installed before loginRoom, so
                                            // stream and command events that follow the login
                                            // reach them.
                                            initRoom()
                                            joinRoom(room.roomId)
                                        } else {
                                            val msg = "ZegoDocsViewManager init error $errorCode"
                                            reportError("initDocsViewError", msg)
                                            listener?.onError(InitZegoSdkException(msg))
                                        }
                                    }
                                })
                            } else {
                                val msg = "ZegoWhiteboardManager init error $errorCode"
                                reportError("initWhiteboardError", msg)
                                listener?.onError(InitZegoSdkException(msg))
                            }
                        }
                    })
                } else {
                    val msg = "initSDKError code = $errorCode"
                    reportError("initLiveRoomError", msg)
                    listener?.onError(InitZegoSdkException(msg))
                }
            }
        })
    }

    /**
     * 初始化房间
     */
    private fun initRoom() {
        zegoLiveRoom.setRoomConfig(true, true)
        zegoLiveRoom.setZegoRoomCallback(object : SimpleZegoRoomCallback() {
            // 流更新
            override fun onStreamUpdated(
                type: Int,
                listStream: Array<out ZegoStreamInfo>,
                roomID: String
            ) {
                SproutLog.d(TAG, "onStreamUpdated type = $type " + listStream.joinToString {
                    "streamID = ${it.streamID} userId = ${it.userID}"
                })

                // Only the teacher's stream matters, so updates for other users, the student's own
                // stream included, are ignored; any type value other than 2001 is handled as the
                // teacher's stream leaving.
                val streamId = findTeacherStreamId(listStream)
                if (streamId != null) {
                    // 2001: 流新增
                    if (type == 2001) {
                        onTeacherStreamAdded(streamId)
                    } else {
                        onTeacherStreamRemoved(streamId)
                    }
                }
            }

            // Being kicked out of the room closes the activity.
            override fun onKickOut(reason: Int, roomID: String?, customReason: String?) {
                super.onKickOut(reason, roomID, customReason)
                activity.finish()
            }

            override fun onReconnect(errorCode: Int, roomID: String?) {
                super.onReconnect(errorCode, roomID)
                listener?.onStarted()
            }

            override fun onTempBroken(errorCode: Int, roomID: String?) {
                super.onTempBroken(errorCode, roomID)
                listener?.onLoggedIn()
            }

            override fun onDisconnect(errorCode: Int, roomID: String?) {
                super.onDisconnect(errorCode, roomID)
                listener?.onAudioMuted(true)
            }

            // Command type numbers matched against the type field of incoming custom command JSON;
            // 11 is also the type that sendOnlineMessage sends to the teacher.
            val TYPE_CLASS_STATE = 3 // 课堂状态
            val TYPE_WHITEBOARD_SWITCH = 4 // 白板切换
            val TYPE_WHITEBOARD_ID = 5 // 白板ID变化
            val TYPE_MUTE = 7 // 静音状态变更
            val TYPE_VIDEO_MODE = 10 // 视频模式变更
            val TYPE_SYNC_USER = 11 // 同步用户信息
            val TYPE_VIEW_MODE = 12 // 视角改变

            override fun onRecvCustomCommand(
                userId: String?,
                userName: String?,
                content: String?,
                roomID: String?
            ) {
                super.onRecvCustomCommand(userId, userName, content, roomID)

                // {"type":12,"payload":{"userId":"9001","mode":0}}
                try {
                    // Null content is ignored; malformed JSON, a missing required key or a null
                    // sender on a sync request throws inside the try, and the catch below drops
                    // the command silently.
                    if (content != null) {
                        val root = JSONObject(content)
                        val type = root.getInt("type")
                        // A missing payload becomes an empty object, so the command reaches its
                        // branch and then fails on the first required key.
                        val payload = if (root.has("payload")) root.getJSONObject("payload") else JSONObject()

                        when (type) {
                            // Mute aimed at the student updates the mic flag, the view and the SDK
                            // mic; aimed at the teacher, only the shown state changes; other user
                            // ids are ignored. Example: {userId: student login, mute: true} turns
                            // the local mic off.
                            TYPE_MUTE -> {
                                val userId = payload.getString("userId")
                                val mute = payload.getBoolean("mute")
                                if (userId == room.student.login) {
                                    publishStatus.isMicOn = !mute
                                    publishStreamView?.setMicOn(!mute)
                                    zegoLiveRoom.enableMic(!mute)
                                } else if (userId == room.teacher.login) {
                                    teacherStatus.isMicOn = !mute
                                    pullStreamView?.setMicOn(!mute)
                                }
                            }

                            // The raw state is stored as sent; only the finished value triggers
                            // onStopped, and a repeated finished command calls it again.
                            TYPE_CLASS_STATE -> {
                                classState = payload.getInt("state")
                                if (isClassFinished()) {
                                    listener?.onStopped()
                                }
                            }

                            // Both whiteboard commands read whiteboardID as a string and are
                            // handled the same way; a value that does not parse as Long is dropped
                            // by toLongOrNull.
                            TYPE_WHITEBOARD_ID -> {
                                payload.getString("whiteboardID").toLongOrNull()?.let {
                                    selectWhiteboard(it)
                                }
                            }

                            TYPE_WHITEBOARD_SWITCH -> {
                                payload.getString("whiteboardID").toLongOrNull()?.let {
                                    selectWhiteboard(it)
                                }
                            }

                            TYPE_VIDEO_MODE -> {
                                // "*" addresses everyone; an unknown user id logs an error and
                                // returns from the whole callback.
                                val userId = payload.getString("userId")
                                val userType = if (userId == "*") {
                                    UserType.All
                                } else if (userId == room.teacher.login) {
                                    UserType.Teacher
                                } else if (userId == room.student.login) {
                                    UserType.Student
                                } else {
                                    SproutLog.e(TAG, "parse userId fail")
                                    return
                                }

                                // Float mode reads left, top, width and height from the payload; a
                                // position other than float or inline does nothing.
                                when (payload.getString("position")) {
                                    "float" -> {
                                        listener?.onModeChanged(
                                            FloatVideoMode(
                                                userType,
                                                payload.getInt("left"),
                                                payload.getInt("top"),
                                                payload.getInt("width"),
                                                payload.getInt("height")
                                            )
                                        )
                                    }
                                    "inline" -> {
                                        listener?.onModeChanged(InlineVideoMode(userType))
                                    }
                                }
                            }

                            TYPE_SYNC_USER -> {
                                // Answers the sender with the sync message, taking id and name
                                // from the command metadata rather than the payload.
                                val user = ZegoUser()
                                user.userID = userId!!
                                user.userName = userName!!
                                sendSyncMessage(arrayOf(user))
                            }

                            TYPE_VIEW_MODE -> {
                                // Commands aimed at another user count as mode 0. Example:
                                // {userId: teacher login, mode: 1} gives mode 0, so none mode is
                                // set and onVideoMuted(false) is sent; mode 2 for the student
                                // leaves the tool type as it is and reports video muted.
                                val mode = if (payload.getString("userId") == room.student.login) payload.getInt("mode") else 0

                                when (mode) {
                                    0 -> {
                                        enableNoneMode()
                                    }
                                    1 -> {
                                        enableClickMode()
                                    }
                                }

                                listener?.onVideoMuted(mode == 2)
                            }
                        }
                    }
                } catch (ignore: Throwable) {
                }
            }
        })
    }

    /**
     * 加入房间
     */
    private fun joinRoom(roomId: String) {
        // The room name passed to login is "room_" followed by the room id.
        SproutLog.d(TAG, "joinRoom roomId = $roomId")
        zegoLiveRoom.loginRoom(roomId, "room_$roomId",
            2, object : IZegoLoginCompletionCallback {
                override fun onLoginCompletion(errorCode: Int, listStream: Array<out ZegoStreamInfo>?) {
                    // On success, whiteboard list, preview, sound levels, publishing and player
                    // callbacks are all set up before the teacher's stream is looked up, so the
                    // player callback is in place when playback starts.
                    if (errorCode == 0) {
                        listener?.onConnected()

                        SproutLog.d(TAG, "loginRoom success")

                        configWhiteBoard()
                        configPublishPreview()
                        configSoundLevel()
                        configPublish()
                        configPull()

                        // The stream list returned by the login is checked for the teacher as
                        // well, in addition to later onStreamUpdated events.
                        val streamId = findTeacherStreamId(listStream!!)
                        if (streamId != null) {
                            onTeacherStreamAdded(streamId)
                        }

                        // Then tells the teacher the student is online with a type 11 command, and
                        // sends the whiteboard sync message straight to the teacher.
                        sendOnlineMessage()

                        val user = ZegoUser()
                        user.userID = room.teacher.login
                        user.userName = room.teacher.nick
                        sendSyncMessage(arrayOf(user))
                    } else {
                        val msg = "Login Error errorCode = $errorCode"
                        reportError("loginError", msg)
                        listener?.onError(LoginException(msg))
                    }
                }
            })
    }

    /**
     * 配置预览画面
     */
    private fun configPublishPreview() {
        SproutLog.d(TAG, "configPublishPreview")
        zegoLiveRoom.setAVConfig(ZegoAvConfig(2).apply {
            setVideoCaptureResolution(480, 388)
            setVideoEncodeResolution(480, 388)
        })

        zegoLiveRoom.setPreviewViewMode(1)
        zegoLiveRoom.setVideoMirrorMode(1, 0)
        zegoLiveRoom.startPreview()

        zegoLiveRoom.setAppOrientation(Surface.ROTATION_90)
        zegoLiveRoom.setFrontCam(true)
        // The preview view is bound again here, because setPublishStreamView may have been called
        // before the SDK was ready; with no view attached, null is passed.
        zegoLiveRoom.setPreviewView(publishStreamView?.textureView)

        // The camera is enabled from publishStatus before the permission check; a later denial
        // turns the flag and the view icon off, and a grant enables it again.
        zegoLiveRoom.enableCamera(publishStatus.isCameraOn)
        zegoLiveRoom.enableMic(publishStatus.isMicOn)

        if (publishStatus.isCameraOn) {
            if (!DexterPermissionHelper.hasCameraPermission(activity)) {
                DexterPermissionHelper.requestCameraPermission(activity, object : DexterPermissionHelper.PermissionsCheckListener {
                    override fun onGranted(what: Int) {
                        zegoLiveRoom.enableCamera(publishStatus.isCameraOn)
                    }

                    override fun onDenied(what: Int) {
                        publishStatus.isCameraOn = false
                        publishStreamView?.setCameraOn(false)
                        ToastUtil.showShort(activity, "获取摄像权限失败")
                    }
                })
            } else {
                zegoLiveRoom.enableCamera(publishStatus.isCameraOn)
            }
        } else {
            zegoLiveRoom.enableCamera(publishStatus.isCameraOn)
        }
    }

    /**
     * 配置声音波动级别
     */
    private fun configSoundLevel() {
        SproutLog.d(TAG, "configSoundLevel")

        // Left levels go to the local view and right levels to the teacher's view, each only while
        // that view exists.
        soundLevelMonitor.setListener(object : SoundLevelMonitor.Listener {
            override fun onLeftLevel(level: Float) {
                publishStreamView?.setSoundLevel(level)
            }

            override fun onRightLevel(level: Float) {
                pullStreamView?.setSoundLevel(level)
            }
        })
        soundLevelMonitor.start()
    }

    /**
     * 配置推流
     */
    private fun configPublish() {
        SproutLog.d(TAG, "configPublish")
        // The stream id is the student's login; publishStatus.streamId is set only when
        // startPublishing returns true, so after a failure no quality update matches and the
        // network icon never changes.
        val streamId = room.student.login
        SproutLog.v(TAG, "publish stream id: $streamId")
        if (zegoLiveRoom.startPublishing(streamId, "Student", 0)) {
            publishStatus.streamId = streamId
        } else {
            SproutLog.e(TAG, "zegoLiveRoom publish fail")
        }

        zegoLiveRoom.setZegoLivePublisherCallback(object : SimpleZegoLivePublisherCallback() {
            // Example: quality 0 or 1 shows Online, and 2 or higher shows Weak; updates for other
            // stream ids are ignored.
            override fun onPublishQualityUpdate(streamID: String, quality: ZegoPublishStreamQuality) {
                if (streamID == publishStatus.streamId) {
                    publishStreamView?.setNetworkQuality(
                        if (quality.quality < 2) StreamView.NetworkWorkQuality.Online
                        else StreamView.NetworkWorkQuality.Weak
                    )
                }
            }
        })
    }

    /**
     * 配置拉流
     */
    private fun configPull() {
        SproutLog.d(TAG, "configPull")
        zegoLiveRoom.setZegoLivePlayerCallback(object : SimpleZegoLivePlayerCallback2() {
            // Status 0 counts as camera on and any other status as off; events for streams other
            // than the teacher's are ignored, and the mic callback below follows the same rule.
            override fun onRemoteCameraStatusUpdate(streamID: String?, status: Int, reason: Int) {
                SproutLog.d(TAG, "onRemoteCameraStatusUpdate streamID = $streamID status = $status reason = $reason")
                if (teacherStatus.streamId == streamID) {
                    teacherStatus.isCameraOn = status == 0
                    pullStreamView?.setCameraOn(teacherStatus.isCameraOn)
                }
            }

            override fun onRemoteMicStatusUpdate(streamID: String?, status: Int, reason: Int) {
                SproutLog.d(TAG, "onRemoteMicStatusUpdate streamID = $streamID status = $status reason = $reason")

                if (teacherStatus.streamId == streamID) {
                    teacherStatus.isMicOn = status == 0
                    pullStreamView?.setMicOn(teacherStatus.isMicOn)
                }
            }

            override fun onPlayQualityUpdate(streamId: String?, quality: ZegoPlayStreamQuality?) {
                // 如果启动拉流, 就说明是老师流在线, 其他时候的质量状态不用显示
                pullStreamView?.setNetworkQuality(StreamView.NetworkWorkQuality.Online)
            }
        })
    }

    /**
     * 绑定白板
     */
    private fun bindWhiteBoard(view: ZegoWhiteboardView) {
        // The container's tag remembers the bound whiteboard, so binding the same view twice
        // returns early; the tag is set before loading, so a failed load still counts as bound and
        // only the retry path loads it again.
        val contentView = whiteboardContainer?.contentView?: return

        if (view == contentView.tag) {
            return
        }
        contentView.tag = view

        // A new docs view is created for each binding and sized from the container's current width
        // and height.
        val docView = ZegoDocsView(activity)
        SproutLog.d(TAG, "setEstimatedSize width = ${contentView.width} height = ${contentView.height}")
        docView.setEstimatedSize(contentView.width, contentView.height)

        // A local function, so that the error view's retry can run the whole load again; it clears
        // the container, stacks the docs view under the whiteboard view and applies the stored
        // canDraw.
        fun loadPpt() {
            contentView.removeAllViews()
            contentView.addView(docView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            view.setCanDraw(canDraw)
            contentView.addView(view)

            val whiteboardViewModel = view.whiteboardViewModel
            val fileInfo = whiteboardViewModel.fileInfo
            // 512: PPT 文件
            val isPpt = fileInfo.fileType == 512

            // The whiteboard model's fileID and authKey pick the document; everything below runs
            // only inside the load callback.
            docView.loadFile(fileInfo.fileID, fileInfo.authKey, object : IZegoDocsViewLoadListener {
                override fun onLoadFile(errorCode: Int) {
                    if (errorCode == 0) {
                        SproutLog.d(TAG, "bindWhiteBoard load File $fileInfo success fileType = ${docView.fileType} ")

                        val scrollCompleteLogger = object : IZegoDocsViewScrollCompleteListener {
                            override fun onScrollComplete(result: Boolean) {
                                SproutLog.i(TAG, "docsview.flipPage() : result =$result")
                            }
                        }

                        // Whiteboard scrolling drives the docs view: PPT files flip to a page, and
                        // other files scroll by the vertical percent.
                        view.setScrollListener(object : IZegoWhiteboardViewScrollListener {
                            override fun onScroll(horizontalScrollPercent: Float, verticalScrollPercent: Float) {
                                if (isPpt) {
                                    // The page index is the rounded fraction made one-based.
                                    // Example: 10 pages at 0.34 gives rint(3.4) = 3, so page 4; at
                                    // 0.25, rint(2.5) rounds to even, 2, so page 3.
                                    val index = Math.rint((docView.pageCount * verticalScrollPercent).toDouble()).toFloat().toInt() + 1
                                    docView.flipPage(index, whiteboardViewModel.pptStep, scrollCompleteLogger)
                                    docView.scrollTo(horizontalScrollPercent.toInt(), verticalScrollPercent.toInt())
                                } else {
                                    docView.scrollTo(verticalScrollPercent, null)
                                }
                            }
                        })
                        if (isPpt) {
                            // Docs animations are passed to the whiteboard only while the docs
                            // view's window is visible.
                            docView.setAnimationListener(object : IZegoDocsViewAnimationListener {
                                override fun onPlayAnimation(animationCmd: String) {
                                    if (docView.windowVisibility == View.VISIBLE) {
                                        view.playAnimation(animationCmd)
                                    }
                                }
                            })

                            docView.setStepChangeListener(object : IZegoDocsViewCurrentStepChangeListener {
                                override fun onChanged() {
                                    SproutLog.d(TAG, "StepChangeListener onChanged")
                                }

                                // A click that moves the PPT step scrolls the whiteboard to the
                                // docs view's vertical percent and current step, keeping the two
                                // lined up.
                                override fun onStepChangeForClick() {
                                    SproutLog.d(TAG, "StepChangeListener onStepChangeForClick")
                                    view.scrollTo(0f, docView.verticalPercent, docView.currentStep)
                                }
                            })
                        }

                        // Animations from the whiteboard play on the docs view, so with the
                        // listener above, animations pass in both directions.
                        view.setAnimationListener(object : IZegoWhiteboardViewAnimationListener {
                            override fun onPlayAnimation(animationCmd: String?) {
                                docView.playAnimation(animationCmd)
                            }
                        })
                        // Posted to the content view, so the whiteboard model's current position
                        // is applied after the views were added; for PPT, the model's h5Extra
                        // animation plays only when the flip succeeds.
                        contentView.post {
                            whiteboardViewModel.verticalScrollPercent.let {
                                if (isPpt) {
                                    val index = Math.rint((it * docView.pageCount).toDouble()).toFloat().toInt() + 1
                                    docView.flipPage(index, whiteboardViewModel.pptStep, object : IZegoDocsViewScrollCompleteListener {
                                        override fun onScrollComplete(result: Boolean) {
                                            if (result) {
                                                view.whiteboardViewModel.h5Extra?.let {
                                                    docView.playAnimation(it)
                                                }
                                            }
                                        }
                                    })
                                } else {
                                    docView.scrollTo(it.toFloat(), null)
                                }
                            }
                        }
                    } else {
                        // A failed load is tracked, an error view with a retry action is put on
                        // the container and the error is reported; the retry is tracked too and
                        // calls loadPpt, which clears the container first.
                        activity.trackEventWithMap("show_load_file_error", mapOf(
                            "fileId" to fileInfo.fileID
                        ))

                        contentView.addErrorLoadView {
                            activity.trackEventWithMap("retry_load_file", mapOf(
                                "fileId" to fileInfo.fileID
                            ))
                            loadPpt()
                        }

                        ToastUtil.showShort(activity, "加载 PPT 文件失败 error code = $errorCode")
                        val msg = "bindWhiteBoard load File $fileInfo error code = $errorCode"
                        reportError("loadFileError", msg)
                    }
                }
            })
        }

        loadPpt()
    }

    private fun configWhiteBoard() {
        SproutLog.d(TAG, "configWhiteBoard")
        val manager = ZegoWhiteboardManager.getInstance()
        manager.setBrushSize(8)
        manager.getWhiteboardViewList(object : IZegoWhiteboardGetListListener{
            override fun onGetList(errorCode: Int, whiteboardViewList: Array<out ZegoWhiteboardView>?) {
                if (errorCode == 0){
                    // The first whiteboard becomes whiteboardId even when no container exists yet,
                    // so setWhiteboardContainer can show it later; an empty list leaves nothing
                    // bound.
                    whiteboardList.addAll(whiteboardViewList!!)
                    whiteboardList.firstOrNull()?.let {
                        bindWhiteBoard(it)
                        whiteboardId = it.whiteboardViewModel.whiteboardID
                    }

                    SproutLog.d(TAG, "whiteboardList size = ${whiteboardList.size}")

                    // The manager listener is installed only after a successful list fetch; added
                    // and removed whiteboards update whiteboardList but do not change what is
                    // shown.
                    ZegoWhiteboardManager.getInstance().setWhiteboardManagerListener(object : IZegoWhiteboardManagerListener{
                        override fun onWhiteboardAdded(whiteboardView: ZegoWhiteboardView) {
                            SproutLog.d(TAG, "onWhiteboardAdded ${whiteboardView.whiteboardViewModel.whiteboardID}")
                            whiteboardList.add(whiteboardView)
                        }

                        override fun onWhiteboardRemoved(whiteboardID: Long) {
                            SproutLog.d(TAG, "onWhiteboardRemoved $whiteboardID")
                            whiteboardList.removeAll {
                                it.whiteboardViewModel.whiteboardID == whiteboardID
                            }
                        }

                        override fun onError(errorCode: Int) {
                            val msg = "WhiteboardManagerListener errorCode = $errorCode"
                            reportError("whiteboardError", msg)
                        }
                    })
                }else{
                    SproutLog.e(TAG, "getWhiteboardViewList error = $errorCode")
                }
            }
        })
    }

    /**
     * The requested id is stored first; the view and whiteboardId change only when a container
     * exists and the list holds a whiteboard with that id.
     */
    private fun selectWhiteboard(id: Long) {
        selectedWhiteboardId = id

        if (whiteboardContainer != null) {
            whiteboardList.find {
                it.whiteboardViewModel.whiteboardID == selectedWhiteboardId
            }?.let {
                bindWhiteBoard(it)
                whiteboardId = selectedWhiteboardId
            }
        }
    }

    /**
     * 老师流进入
     */
    private fun onTeacherStreamAdded(streamId: String) {
        SproutLog.d(TAG, "notifyTeacherStreamAdded streamId = $streamId")
        // The id is stored even when there is no pull view or texture view, so setPullStreamView
        // can start playback later.
        teacherStatus.streamId = streamId
        pullStreamView?.let {
            it.textureView?.let { v -> zegoLiveRoom.startPlayingStream(streamId, v) }
        }
    }

    /**
     * 老师流离开
     */
    private fun onTeacherStreamRemoved(streamId: String) {
        SproutLog.d(TAG, "notifyTeacherStreamRemoved streamId = $streamId")
        // Clearing the id makes the remote status callbacks stop matching; playback stops and the
        // pull view shows offline with camera off, while the teacher's mic flag is kept.
        teacherStatus.streamId = null
        zegoLiveRoom.stopPlayingStream(streamId)
        pullStreamView?.setCameraOn(false)
        pullStreamView?.setNetworkQuality(StreamView.NetworkWorkQuality.Offline)
    }

    /**
     * 通知老师加入房间了
     */
    private fun sendOnlineMessage() {
        SproutLog.d(TAG, "sendOnlineMessage start")
        // Sent only to the teacher; the content is just {"type":11}, and the result is only
        // logged.
        val user = ZegoUser()
        user.userID = room.teacher.login
        user.userName = room.teacher.nick
        val users = arrayOf(user)

        zegoLiveRoom.sendCustomCommand(users,
            JSONObject().apply {
                put("type", 11)
            }.toString(),
            object : IZegoCustomCommandCallback {
                override fun onSendCustomCommand(errorCode: Int, roomID: String?) {
                    if (errorCode == 0) {
                        SproutLog.d(TAG, "send online message success ${users.joinToString { it.userID }}")
                    } else {
                        SproutLog.e(TAG, "send online message fail ${users.joinToString { it.userID }}")
                    }
                }
            }
        )
    }

    /**
     * 同步白板功能状态
     */
    private fun sendSyncMessage(users: Array<ZegoUser>) {
        SproutLog.d(TAG, "sendSyncMessage start")
        // Announces the whiteboard as enabled in the form {type:8,
        // payload:{features:{whiteboard:{enable:true}}}}; send failures are only logged.
        val json = JSONObject().apply {
            put("type", 8)
            put("payload", JSONObject().apply {
                put("features", JSONObject().apply {
                    put("whiteboard", JSONObject().apply {
                        put("enable", true)
                    })
                })
            })
        }

        zegoLiveRoom.sendCustomCommand(users, json.toString(), object : IZegoCustomCommandCallback {
            override fun onSendCustomCommand(errorCode: Int, roomID: String?) {
                if (errorCode == 0) {
                    SproutLog.d(TAG, "send sync message success ${users.joinToString { it.userID }}")
                } else {
                    SproutLog.e(TAG, "send sync message fail ${users.joinToString { it.userID }}")
                }
            }
        })
    }

    /**
     * Every setup and file-load failure passes through here: it logs, asks the SDK to upload its
     * logs, and tracks a zego_error_happen event with the type and message.
     */
    private fun reportError(errorType: String, errorMessage: String) {
        SproutLog.e(TAG, errorMessage)
        ZegoLiveRoom.uploadLog()
        UmsEvent.track("zego_error_happen", mapOf(
                "errorType" to errorType,
                "errorMessage" to errorMessage
        ))
    }

    /**
     * Returns the stream id of the first stream whose user id equals the teacher's login, or null
     * when the list holds no stream from the teacher.
     */
    private fun findTeacherStreamId(listStream: Array<out ZegoStreamInfo>): String? {
        return listStream.find {
            it.userID == room.teacher.login
        }?.streamID
    }
}
