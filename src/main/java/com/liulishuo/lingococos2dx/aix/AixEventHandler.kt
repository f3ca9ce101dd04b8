/*
 * Broadcasts media, room and session notifications to every registered listener through one shared
 * proxy. Callers invoke an Event method on `multicaster`, and the reflection handler calls that
 * same method with the same arguments on each listener in turn. Each Event method has an empty
 * default body, so a listener overrides only what it needs.
 */
package com.liulishuo.lingococos2dx.aix

import com.liulishuo.lingococos2dx.aix.bridge.IBackgroundAudioPlayer
import com.liulishuo.lingococos2dx.aix.bridge.IRoomManager
import com.liulishuo.lingococos2dx.aix.bridge.IScorerRecorder
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerStudent
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerTeacher
import com.liulishuo.lingococos2dx.aix.media.IMediaOperate
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

object AixEventHandler {

    /**
     * Listeners are matched by equals/hashCode, so adding one twice keeps a single entry, and
     * dispatch order is unspecified.
     */
    private val listeners = HashSet<Event>()

    /**
     * Built once over the live set, so later add/remove calls take effect without rebuilding the
     * proxy.
     */
    val multicaster: Event = createMulticast(Event::class.java, listeners)

    fun addListener(event: Event) {
        listeners.add(event)
    }

    fun removeListener(event: Event) {
        listeners.remove(event)
    }

    // Return a composite object to multicast methods to listeners
    private fun <T> createMulticast(c: Class<T>, set: Set<T>): T {
        return Proxy.newProxyInstance(
            c.classLoader,
            arrayOf(c),
            object : InvocationHandler {
                // Returns null for every call, which fits because each Event method returns Unit.
                // An exception thrown by a listener comes back wrapped by method.invoke and skips
                // the remaining listeners.
                override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {
                    // Iterate over a snapshot so listeners may be added or removed during dispatch
                    for (listener in set.toList()) {
                        // Zero-argument methods such as onSessionStart arrive with null args, so
                        // an empty array is spread instead.
                        method.invoke(listener, *(args ?: arrayOf()))
                    }
                    return null
                }
            }
        ) as T
    }

    interface Event {
        fun onBackgroundPlayerAttached(player: IBackgroundAudioPlayer) {}
        fun onRoomAttached(room: IRoomManager) {}
        fun onScorerAttached(score: IScorerRecorder) {}
        fun onLocalPlayerAttached(media: IMediaOperate, player: IVideoPlayerLocal) {}
        fun onStudentPlayerAttached(media: IMediaOperate, student: IVideoPlayerStudent) {}
        fun onTeacherPlayerAttached(media: IMediaOperate, teacher: IVideoPlayerTeacher) {}

        fun onSessionStart() {}
        fun onSessionEnd() {}

        fun onRoomDetached(room: IRoomManager) {}
        fun onLocalPlayerDetached(media: IMediaOperate, player: IVideoPlayerLocal) {}
        fun onStudentPlayerDetached(media: IMediaOperate, student: IVideoPlayerStudent) {}
        fun onTeacherPlayerDetached(media: IMediaOperate, teacher: IVideoPlayerTeacher) {}
    }
}
