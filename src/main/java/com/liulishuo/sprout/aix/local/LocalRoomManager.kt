package com.liulishuo.sprout.aix.local

import com.google.gson.JsonElement
import com.liulishuo.lingococos2dx.aix.bridge.IRoomManager
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.Completable
import io.reactivex.Single

/**
 * The room of a local lesson: no server, one member, the local teacher ([LocalManager]). Commands
 * the game sends to the teacher go to [LocalManager]; what the teacher sends back arrives through
 * the member listener as a command from the teacher member. The connection state is that of the
 * teacher's video player, relayed by [LocalAixDispatcher] through [connectStatusListener].
 */
class LocalRoomManager : IRoomManager {
    companion object {
        private const val TAG = "LocalRoomManager"
        const val TEACHER_ID = "local_teacher"
    }

    var connectStatusListener: ((IRoomManager.ConnectStatus) -> Unit)? = null
        private set
    private var membersListener: ((Set<IRoomManager.Member>) -> Unit)? = null
    private var memberListener: ((String, IRoomManager.Member?) -> Unit)? = null
    private var messageListener: ((JsonElement) -> Unit)? = null
    private var signalListener: ((JsonElement) -> Unit)? = null
    private var teacherEvent: IRoomManager.TeacherEvent? = null

    private val teacher = IRoomManager.Member(TEACHER_ID, TEACHER_ID, "", true)
    private var roomInfo: IRoomManager.RoomInfo? = null

    init {
        LocalAixDispatcher.setRoomManager(this)
        LocalManager.setTeacherCommandListener { command ->
            memberListener?.invoke(command, teacher)
        }
    }

    override fun setMembersListener(listener: (Set<IRoomManager.Member>) -> Unit) {
        membersListener = listener
    }

    override fun setConnectStatusListener(listener: (IRoomManager.ConnectStatus) -> Unit) {
        connectStatusListener = listener
    }

    override fun setMessageListener(listener: (JsonElement) -> Unit) {
        messageListener = listener
    }

    override fun setSignalListener(listener: (JsonElement) -> Unit) {
        signalListener = listener
    }

    override fun setMemberListener(listener: (String, IRoomManager.Member?) -> Unit) {
        memberListener = listener
    }

    /**
     * The teacher is in the room while the student is.
     */
    override fun getMembers(): Set<IRoomManager.Member> =
        if (roomInfo != null) setOf(teacher) else emptySet()

    override fun removeMembers(ids: Array<String>) {
        // the local teacher cannot be removed
    }

    override fun reconnect() {
        // nothing to reconnect to; the player retries on its own
    }

    override fun getRoomInfo(): IRoomManager.RoomInfo? = roomInfo

    override fun fetchRoomInfo(roomId: String): Single<IRoomManager.RoomInfo> =
        Single.just(IRoomManager.RoomInfo(roomId, ""))

    override fun joinRoom(roomId: String): Completable = Completable.fromAction {
        SproutLog.d(TAG, "joinRoom $roomId")
        roomInfo = IRoomManager.RoomInfo(roomId, "")
        membersListener?.invoke(getMembers())
        teacherEvent?.onTeacherJoined()
        connectStatusListener?.invoke(IRoomManager.ConnectStatus.Online)
    }

    override fun leaveRoom(roomId: String) {
        SproutLog.d(TAG, "leaveRoom $roomId")
        if (roomInfo?.id != roomId) return
        roomInfo = null
        teacherEvent?.onTeacherLeft()
        membersListener?.invoke(getMembers())
    }

    override fun exitRoom(): Completable = Completable.fromAction {
        roomInfo?.let { leaveRoom(it.id) }
        connectStatusListener?.invoke(IRoomManager.ConnectStatus.Offline)
    }

    override fun setTeacherEventListener(listener: IRoomManager.TeacherEvent) {
        teacherEvent = listener
    }

    override fun sendCommandToTeacher(msg: String): Completable = Completable.fromAction {
        LocalManager.onCommand(msg)
    }

    override fun isConnected(): Boolean = roomInfo != null

    override fun unBind() {
        membersListener = null
        memberListener = null
        messageListener = null
        signalListener = null
        teacherEvent = null
        connectStatusListener = null
        LocalManager.setTeacherCommandListener(null)
    }
}
