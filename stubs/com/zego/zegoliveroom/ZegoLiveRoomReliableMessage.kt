// Stand-in for the Zego LiveRoom SDK's reliable-message module: the SDK ships as a copied jar with
// native libraries and no registry serves it. Written from the app's callers, not from the vendor's
// code.
package com.zego.zegoliveroom

import com.zego.zegoliveroom.callback.IZegoGetReliableMessageCallback
import com.zego.zegoliveroom.callback.IZegoReliableMessageCallback
import com.zego.zegoliveroom.entity.ZegoReliableMessage

/**
 * Reliable messages of the room signed in to last. No one else is in a room of the stand-in, so
 * no message ever arrives: a request is answered with success and an empty list, on the main
 * thread.
 */
class ZegoLiveRoomReliableMessage private constructor() {

    @Volatile private var callback: IZegoReliableMessageCallback? = null

    fun setReliableMessageCallback(callback: IZegoReliableMessageCallback?) {
        this.callback = callback
    }

    /** Asks for the latest message of each of [types]; answered with 0 and no message. */
    fun getReliableMessage(types: Array<out String>, callback: IZegoGetReliableMessageCallback?): Boolean {
        val room = ZegoLiveRoom.lastRoomID
        ZegoLiveRoom.post { callback?.onGetReliableMessage(0, room, emptyArray<ZegoReliableMessage>()) }
        return true
    }

    companion object {
        private val instance = ZegoLiveRoomReliableMessage()

        @JvmStatic
        fun getInstance(): ZegoLiveRoomReliableMessage = instance
    }
}
