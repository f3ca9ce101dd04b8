/*
 * Contract for a classroom room: listener setters for members, connection state, messages and
 * signals, plus join, leave, exit and command operations. Asynchronous results are returned as
 * RxJava Completable or Single. Member and RoomInfo compare by id only, so sets returned by
 * getMembers and passed to the members listener hold one entry per id.
 */
package com.liulishuo.lingococos2dx.aix.bridge

import com.google.gson.JsonElement
import io.reactivex.Completable
import io.reactivex.Single

interface IRoomManager {

    /**
     * Equality and hash use id alone. For example, Member("a","x",...) equals Member("a","y",...)
     * whatever their names, push URLs or teacher flags.
     */
    data class Member(
        var id: String,
        var name: String,
        var pushUrl: String,
        val isTeacher: Boolean
    ){
        override fun equals(other: Any?): Boolean {
            return if(other is Member){
                this.id==other.id
            }else{
                // When other is not a Member, this falls back to Any.equals, which compares
                // references and so returns false.
                super.equals(other)
            }
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }
    }

    data class RoomInfo(
        /**
         * 房间 id 唯一
         */
        val id:String,
        /**
         * 房间名
         */
        val name:String
    ){
        /**
         * As with Member, two RoomInfo values with the same id but different names are equal.
         */
        override fun equals(other: Any?): Boolean {
            return if(other is RoomInfo){
                this.id==other.id
            }else{
                super.equals(other)
            }
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }
    }


    interface TeacherEvent {
        /**
         * 老师加入房间
         */
        fun onTeacherJoined()

        /**
         * 老师离开房间
         */
        fun onTeacherLeft()
    }

    fun setMembersListener(listener: (Set<Member>) -> Unit)
    fun setConnectStatusListener(listener: (IRoomManager.ConnectStatus) -> Unit)
    fun setMessageListener(listener: (JsonElement) -> Unit)
    fun setSignalListener(listener: (JsonElement) -> Unit)
    fun setMemberListener(listener: (String, Member?) -> Unit)

    /**
     * This is the state type passed to the listener set with setConnectStatusListener.
     */
    enum class ConnectStatus {
        UnKnow,
        Online,
        Connecting,
        Offline,
        KickedOut
    }

    /**
     * @return 获取房间内的用户
     */
    fun getMembers(): Set<Member>

    /**
     * 删除房间人员
     */
    fun removeMembers(ids: Array<String>)

    fun reconnect()

    /**
     *  @return 获取房间信息 会有null
     */
    fun getRoomInfo(): RoomInfo?

    /**
     * 获取房间信息
     */
    fun fetchRoomInfo(roomId:String): Single<RoomInfo>

    /**
     * 加入房间
     */
    fun joinRoom(roomId: String): Completable

    /**
     * 离开房间
     */
    fun leaveRoom(roomId: String)

    /**
     * 删除房间离开监听
     *
     */
    fun exitRoom():Completable

    /**
     * The default body does nothing, so implementers may leave it out.
     */
    fun jumpActivity(activityId:String){}

    fun setTeacherEventListener(listener: TeacherEvent)

    /**
     * 向老师发送指令
     */
    fun sendCommandToTeacher(msg: String): Completable

    /**
     * 判断socket是否连接中  即 房间内部状态
     */
    fun isConnected(): Boolean

    /**
     * 删除房间所用事件以及解除绑定
     */
    fun unBind()
}
