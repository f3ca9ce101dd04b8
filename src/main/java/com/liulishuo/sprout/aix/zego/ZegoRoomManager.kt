/*
 * Adapts a Zego live room to the IRoomManager interface. fetchRoomInfo parses the entry JSON, sets
 * the user, binds the SDK callbacks and logs in. From then on, SDK events keep a member map keyed
 * by user ID and are passed to listeners that callers register through the setters. A removed
 * teacher stream reports onTeacherLeft and arms a two-second Offline report that a returning
 * teacher stream cancels. Teacher detection by stream depends on userData, which leaveRoom fills.
 * exitRoom clears local state at call time, then detaches the callbacks and logs out when
 * subscribed.
 */
package com.liulishuo.sprout.aix.zego

import android.os.Handler
import androidx.annotation.Keep
import androidx.core.os.HandlerCompat
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.aix.bridge.IRoomManager
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.utils.SproutLog
import com.zego.zegoliveroom.ZegoLiveRoom
import com.zego.zegoliveroom.ZegoLiveRoomReliableMessage
import com.zego.zegoliveroom.callback.IZegoCustomCommandCallback
import com.zego.zegoliveroom.callback.IZegoGetReliableMessageCallback
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback
import com.zego.zegoliveroom.callback.IZegoReliableMessageCallback
import com.zego.zegoliveroom.callback.IZegoRoomCallback
import com.zego.zegoliveroom.callback.im.IZegoIMCallback
import com.zego.zegoliveroom.entity.ZegoBigRoomMessage
import com.zego.zegoliveroom.entity.ZegoReliableMessage
import com.zego.zegoliveroom.entity.ZegoReliableMessageInfo
import com.zego.zegoliveroom.entity.ZegoRoomMessage
import com.zego.zegoliveroom.entity.ZegoStreamInfo
import com.zego.zegoliveroom.entity.ZegoUser
import com.zego.zegoliveroom.entity.ZegoUserState
import io.reactivex.Completable
import io.reactivex.Single
import leakcanary.AppWatcher

class ZegoRoomManager(zegoLiveRoom: ZegoLiveRoom) : IRoomManager {
    /**
     * Listener slots filled by the setters below. Each is invoked only if set, so events that
     * arrive before registration or after unBind are dropped.
     */
    private var reliableMessageCallback: ((JsonElement) -> Unit)? = null
    private var memberListCallback: ((Set<IRoomManager.Member>) -> Unit)? = null
    private var commandCallback: ((String, IRoomManager.Member?) -> Unit)? = null
    private var connectStatusListener: ((IRoomManager.ConnectStatus) -> Unit)? = null
    private var streamUpdateCallback: ((JsonElement) -> Unit)? = null

    /**
     * Written by setTeacherEventListener and read from the stream callback, so the write is
     * volatile.
     */
    @Volatile
    private var teacherEvent: IRoomManager.TeacherEvent? = null
    /**
     * Set to true only by reconnectRunnable. After that, onReconnect, onKickOut and onTempBroken
     * stop reporting, while onDisconnect still reports Offline.
     */
    @Volatile
    private var suppressStatus = false

    /**
     * Becomes true on a successful login and false in exitRoom. It gates reconnectRunnable,
     * joinRoom and isConnected.
     */
    private var isEnterRoom = false
    private var roomInfo: IRoomManager.RoomInfo? = null
    private val liveRoom: ZegoLiveRoom = zegoLiveRoom
    /**
     * Filled from both user updates and stream updates. A user can therefore appear here from
     * either source, and later updates from the other source refresh the name in place.
     */
    private val members = mutableMapOf<String, IRoomManager.Member>()

    /**
     * Handler() binds to the looper of whichever thread first touches this property.
     */
    private val handler: Handler by lazy { Handler() }

    /**
     * Runs two seconds after the teacher stream is removed unless a teacher stream returns first.
     * If the room was already exited, it reports nothing.
     */
    private var reconnectRunnable = Runnable {
        if (!isEnterRoom) return@Runnable
        suppressStatus = true
        connectStatusListener?.invoke(IRoomManager.ConnectStatus.Offline)
    }


    override fun getRoomInfo(): IRoomManager.RoomInfo? = roomInfo

    /**
     * Nothing happens until subscription, and each subscription rebinds the callbacks and logs in
     * again. A null parse result makes the !! throw inside create, and the Single then fails with
     * that exception.
     */
    override fun fetchRoomInfo(infoJson: String): Single<IRoomManager.RoomInfo> {
        return Single.create<IRoomManager.RoomInfo> {
            val roomInfo = JsonHelper.fromJson<EnterRoomInfo>(infoJson, EnterRoomInfo::class.java)
            ZegoManager.setUserInfo(roomInfo!!.thirdPartyUserId, roomInfo.thirdPartyUserName)
            val roomId = roomInfo.roomId
            // Callbacks are attached before loginRoom, so they are already in place when the SDK
            // starts reporting room events.
            bindCallbacks()
            // The room name is derived from the ID: roomId "42" gives "room_42".
            val result = liveRoom.loginRoom(roomId, "room_$roomId", 2,
                    IZegoLoginCompletionCallback { errorCode, stateInfo ->
                        SproutLog.i(TAG, "zego_登录房间code $errorCode " + " roomID  " + roomId)
                        if (errorCode == 0) {
                            isEnterRoom = true
                            // Seeds the member map from the stream list that the login reports.
                            updateStreams(stateInfo)
                            this@ZegoRoomManager.roomInfo = IRoomManager.RoomInfo(roomId, "")
                            it.onSuccess(this@ZegoRoomManager.roomInfo!!)
                            // Online is reported only after the Single has delivered the RoomInfo.
                            connectStatusListener?.invoke(IRoomManager.ConnectStatus.Online)
                        } else {
                            it.onError(IllegalStateException("enter room  error $errorCode"))
                        }
                    })

            // A false return means the SDK refused the request at once, so the completion callback
            // is not relied on to end the Single.
            if (!result) {
                it.onError(IllegalStateException("enter room  error"))
            }
        }
    }

    /**
     * Each call replaces the IM, room and reliable-message handlers that a previous call
     * installed.
     */
    private fun bindCallbacks() {
        liveRoom.setZegoIMCallback(object : IZegoIMCallback {
            override fun onUpdateOnlineCount(roomID: String?, onlineCount: Int) {}
            override fun onRecvRoomMessage(roomID: String?, messages: Array<out ZegoRoomMessage>?) {}

            override fun onUserUpdate(listUser: Array<out ZegoUserState>?, updateType: Int) {
                updateUsers(listUser)
            }

            override fun onRecvBigRoomMessage(roomID: String?, messages: Array<out ZegoBigRoomMessage>?) {}
        })
        liveRoom.setZegoRoomCallback(object : IZegoRoomCallback {
            override fun onReconnect(errorCode: Int, roomID: String?) {
                if (suppressStatus) return
                connectStatusListener?.invoke(IRoomManager.ConnectStatus.Online)
            }

            override fun onKickOut(reason: Int, roomID: String?, customReason: String?) {
                if (suppressStatus) return
                connectStatusListener?.invoke(IRoomManager.ConnectStatus.KickedOut)
            }

            // Unlike the other status callbacks, this one ignores suppressStatus.
            override fun onDisconnect(errorCode: Int, roomID: String?) {
                SproutLog.i(TAG, "IRoomManager.ConnectStatus.Offline from onDisconnect")
                connectStatusListener?.invoke(IRoomManager.ConnectStatus.Offline)
            }

            override fun onTempBroken(reason: Int, roomID: String?) {
                if (suppressStatus) return
                connectStatusListener?.invoke(IRoomManager.ConnectStatus.Connecting)
            }

            // Only type 2001 adds or refreshes members. Every update type, including 2002, is
            // still forwarded to streamUpdateCallback.
            override fun onStreamUpdated(type: Int, listStream: Array<ZegoStreamInfo>?, roomID: String?) {
                if (type == 2001) updateStreams(listStream)
                // Forwarded shape: {"roomID":…, "updateType":2001,
                // "streamList":[{"userID","userName","streamID","extraInfo"}]}. A null list gives
                // an empty streamList.
                streamUpdateCallback?.invoke(JsonObject().apply {
                    addProperty("roomID", roomID)
                    addProperty("updateType", type)
                    add("streamList", JsonArray().apply {
                        listStream?.forEach { stream ->
                            add(JsonObject().apply {
                                addProperty("userID", stream.userID)
                                addProperty("userName", stream.userName)
                                addProperty("streamID", stream.streamID)
                                addProperty("extraInfo", stream.extraInfo)
                            })
                        }
                    })
                })
                // Teacher handling is skipped for an empty list or when leaveRoom has not yet
                // supplied userData. The JSON above has already been sent by then.
                if (listStream != null && listStream.size == 0) {
                    return
                } else if (userData == null) {
                    return
                }
                // Only the first stream is compared. For a batch [s1, t1] with teacherStreamId t1,
                // no teacher event fires.
                when (listStream?.get(0)?.streamID) {
                    userData?.teacherStreamId -> {
                        when (type) {
                            2002 -> {
                                teacherEvent?.onTeacherLeft()
                                // reconnectRunnable is also passed as the token, which is what
                                // lets the 2001 branch cancel it by token.
                                HandlerCompat.postDelayed(handler, reconnectRunnable, reconnectRunnable, 2000L)
                            }
                            2001 -> {
                                teacherEvent?.onTeacherJoined()
                                // Removes the pending Offline report posted with this token, so a
                                // teacher who returns within two seconds causes no Offline.
                                handler.removeCallbacksAndMessages(reconnectRunnable)
                            }
                        }
                    }
                }
            }

            // The sender is looked up in members. An unknown user gives null, and a null context
            // is passed on as "".
            override fun onRecvCustomCommand(userId: String?, userName: String?, context: String?, roomId: String?) {
                SproutLog.i(TAG, "onRecvCustomCommand  userId:$userId ; userName:$userName ; context:$context ; roomId:$roomId")
                commandCallback?.invoke(context
                        ?: "", members[userId])
            }

            override fun onStreamExtraInfoUpdated(streams: Array<out ZegoStreamInfo>?, roomID: String?) {}
        })
        ZegoLiveRoomReliableMessage.getInstance().setReliableMessageCallback(object : IZegoReliableMessageCallback {

            override fun onUpdateReliableMessageInfo(roomID: String, messages: Array<out ZegoReliableMessageInfo>) {}

            override fun onRecvReliableMessage(roomID: String, message: ZegoReliableMessage?) {
                if (roomID != roomInfo?.id) return
            }
        })
    }

    /**
     * Copies the reliable message fields into a flat JSON object. The roomId parameter is stored
     * under "roomId".
     */
    private fun toJsonObject(message: ZegoReliableMessage, roomInfo: String?) = JsonObject().apply {
        addProperty("roomId", roomInfo)
        addProperty("type", message.type)
        addProperty("latestSeq", message.latestSeq)
        addProperty("content", message.content)
        addProperty("fromUserId", message.fromUserId)
        addProperty("fromUserName", message.fromUserName)
        addProperty("sendTime", message.sendTime)
    }

    /**
     * updateFlag 1 adds or refreshes a member, and any other flag removes the user. An existing
     * entry keeps its isTeacher and pushUrl. After the batch, listeners receive the whole member
     * set, not just the changes.
     */
    private fun updateUsers(users: Array<out ZegoUserState>?) {
        users?.forEach {
            if (it.updateFlag == 1) {
                val member = members[it.userID]
                if (member == null) {
                    members[it.userID] = IRoomManager.Member(it.userID, it.userName, "", it.roomRole == 1)
                } else {
                    member.id = it.userID
                    member.name = it.userName
                }
            } else {
                members.remove(it.userID)
            }
        }
        memberListCallback?.invoke(getMembers())
    }

    /**
     * For an existing member, the stream ID overwrites pushUrl, but the teacher flag stays
     * unchanged. A null array still triggers the member-list notification.
     */
    private fun updateStreams(streams: Array<ZegoStreamInfo>?) {
        streams?.forEach {
            val member = members[it.userID]
            if (member == null) {
                // New stream owners are flagged as teacher only when their stream is the known
                // teacher stream. updateUsers takes the flag from roomRole == 1.
                members[it.userID] = IRoomManager.Member(it.userID, it.userName, it.streamID, it.streamID == userData?.teacherStreamId)
            } else {
                member.id = it.userID
                member.name = it.userName
                member.pushUrl = it.streamID
            }
        }
        memberListCallback?.invoke(getMembers())
    }

    /**
     * Members and isEnterRoom are cleared as soon as exitRoom is called. Detaching callbacks and
     * logging out happen only when the returned Completable is subscribed.
     */
    override fun exitRoom(): Completable {
        ZegoLiveRoom.uploadLog()
        members.clear()
        isEnterRoom = false
        SproutLog.i(TAG, "exitRoom")
        return Completable.create {
            // The room, IM and reliable message callbacks are detached before logout, so logging
            // out reports no Offline or KickedOut.
            liveRoom.setZegoRoomCallback(null)
            liveRoom.setZegoIMCallback(null)
            ZegoLiveRoomReliableMessage.getInstance().setReliableMessageCallback(null)
            if (liveRoom.logoutRoom()) {
                it.onComplete()
                SproutLog.i(TAG, "exitRoom finish")
            } else {
                SproutLog.i(TAG, "exitRoom error")
                it.onError(IllegalStateException("exitRoom"))
            }
            // Runs after either outcome, on every subscription, so LeakCanary watches this
            // instance once it has left the room.
            AppWatcher.objectWatcher.watch(this, "ZegoRoomManager have be release")
        }
    }

    /**
     * Returns a copied set, so callers do not see later map changes.
     */
    override fun getMembers(): Set<IRoomManager.Member> {
        return members.values.toSet()
    }

    /**
     * The callback is stored as the custom-command listener that onRecvCustomCommand invokes.
     */
    override fun setMemberListener(callback: (String, IRoomManager.Member?) -> Unit) {
        commandCallback = callback
    }

    override fun setMessageListener(callback: (JsonElement) -> Unit) {
        reliableMessageCallback = callback
    }

    override fun jumpActivity(activityId: String) {
        super.jumpActivity(activityId)
    }

    /**
     * Requests reliable messages for the given array. Replies for a room other than the current
     * roomInfo are ignored. A non-null reply is passed to reliableMessageCallback as one
     * JsonArray, one object per message.
     */
    override fun removeMembers(array: Array<String>) {
        //获取可靠消息
        ZegoLiveRoomReliableMessage.getInstance().getReliableMessage(array, object : IZegoGetReliableMessageCallback {
            override fun onGetReliableMessage(errorCode: Int, roomID: String?, messages: Array<out ZegoReliableMessage>?) {
                if (roomID != roomInfo?.id) return
                SproutLog.i(TAG, "getReliableMessage callback errorcode $errorCode $roomID")
                if (messages == null) {
                    SproutLog.i(TAG, "request ReliableMsg but callback empty")
                    return
                }
                val array = JsonArray()
                for (message in messages) {
                    array.add(toJsonObject(message, roomID))
                }
                reliableMessageCallback?.invoke(array)
            }
        })
    }

    override fun setConnectStatusListener(listener: (IRoomManager.ConnectStatus) -> Unit) {
        connectStatusListener = listener
    }

    override fun sendCommandToTeacher(msg: String): Completable {
        // findTeacher runs at call time, so with no teacher member an error Completable is
        // returned.
        val teacher = findTeacher() ?: return Completable.error(IllegalStateException("no teacher in room"))
        // A single recipient. The ID is used as both userID and userName of the ZegoUser.
        val teacherIds = arrayOf(teacher.id)
        return Completable.create { emitter ->
            liveRoom.sendCustomCommand(teacherIds
                    .map {
                        ZegoUser().also { user ->
                            user.userID = it
                            user.userName = it
                        }
                    }.toTypedArray(), msg, IZegoCustomCommandCallback { errorCode, _ ->
                if (errorCode == 0) {
                    emitter.onComplete()
                } else {
                    emitter.onError(IllegalStateException("sendCustomCommand error $errorCode"))
                }
            })
        }
    }

    override fun setTeacherEventListener(listener: IRoomManager.TeacherEvent) {
        this.teacherEvent = listener
    }

    /**
     * mutableMapOf keeps insertion order, so this returns the earliest-added member flagged as
     * teacher.
     */
    private fun findTeacher(): IRoomManager.Member? {
        for (member in members.values) {
            if (member.isTeacher) {
                return member
            }
        }
        return null
    }

    /**
     * The room is entered by fetchRoomInfo's login, so joining only checks that this manager is
     * signed in to [roomId].
     */
    override fun joinRoom(roomId: String): Completable = Completable.fromAction {
        check(isEnterRoom && roomInfo?.id == roomId) { "not in room $roomId" }
    }

    override fun leaveRoom(data: String) {
        // Parses data into the shared userData. For example,
        // {"streamId":"s1","teacherStreamId":"t1"} makes t1 the stream that drives teacher
        // detection and the teacher flag.
        userData = JsonHelper.fromJson(data, RoomUserData::class.java)
    }

    /**
     * Clears four listeners. connectStatusListener and teacherEvent stay registered.
     */
    override fun unBind() {
        commandCallback = null
        memberListCallback = null
        reliableMessageCallback = null
        streamUpdateCallback = null
    }

    override fun reconnect() {
        // do nothing
    }

    /**
     * Reflects only a successful login not yet followed by exitRoom, not the connect status
     * reported to listeners.
     */
    override fun isConnected(): Boolean {
        return isEnterRoom
    }

    /**
     * Receives the full member set after each user or stream update batch.
     */
    override fun setMembersListener(callback: (Set<IRoomManager.Member>) -> Unit) {
        memberListCallback = callback
    }

    @Keep
    private data class EnterRoomInfo(val roomId: String, val thirdPartyUserId: String, val thirdPartyUserName: String) : SPKeepable

    /**
     * Receives the stream-update JSON built in onStreamUpdated.
     */
    override fun setSignalListener(callback: (JsonElement) -> Unit) {
        streamUpdateCallback = callback
    }

    @Keep
    data class RoomUserData(val streamId: String?, val teacherStreamId: String) : SPKeepable

    companion object {
        private const val TAG = "ZegoRoomManager"
        /**
         * Lives in the companion object, so every instance shares it and it survives exitRoom. It
         * is volatile because SDK callbacks read it.
         */
        @Volatile
        var userData: RoomUserData? = null
    }
}
