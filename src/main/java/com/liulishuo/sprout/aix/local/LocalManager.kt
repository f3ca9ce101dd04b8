package com.liulishuo.sprout.aix.local

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.liulishuo.sprout.utils.SproutLog

/**
 * The teacher of a local lesson. In a live lesson the game sends its commands to a teacher in the
 * room; in a local lesson [LocalRoomManager] hands them here instead, and the teacher's video
 * player plays what they ask for. What the player reports (progress and end of a pushed video)
 * goes back to the game as commands from the teacher.
 *
 * A command is a JSON object with a "type":
 * - "pushVideo" with "url": play this video now;
 * - "pendingVideo" with "url": this video comes soon, download it ahead.
 * Any command may carry "lessonId" and "learningProgress", which are kept for the reports.
 * Back to the game go {"type":"pushVideoProgress"|"pushVideoEnd","url":...,"position":ms}.
 */
object LocalManager {
    private const val TAG = "LocalManager"

    /** Progress is sent back at most this often, the player reports every frame. */
    private const val PROGRESS_INTERVAL_MILLIS = 500L

    enum class PushState {
        IDLE, PUSHING, ENDED
    }

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var pushVideoListener: LocalPushVideoListener? = null

    @Volatile
    private var teacherCommandListener: ((String) -> Unit)? = null

    @Volatile
    private var pushState = PushState.IDLE

    @Volatile
    private var pushedUrl: String? = null

    @Volatile
    private var lessonId: String? = null

    @Volatile
    private var learningProgress: String? = null

    private var lastProgressTime = 0L

    fun setPushVideoListener(listener: LocalPushVideoListener?) {
        pushVideoListener = listener
    }

    /**
     * Where the teacher's commands for the game go; the room manager sets it.
     */
    fun setTeacherCommandListener(listener: ((String) -> Unit)?) {
        teacherCommandListener = listener
    }

    fun getPushState(): PushState = pushState

    fun getLessonId(): String? = lessonId

    fun getLearningProgress(): String? = learningProgress

    /**
     * Takes one command from the game. A command that is not a JSON object, or has an unknown
     * type, is logged and dropped.
     */
    fun onCommand(msg: String) {
        val command = runCatching { JsonParser.parseString(msg).asJsonObject }.getOrNull()
        if (command == null) {
            SproutLog.w(TAG, "drop command $msg")
            return
        }
        command.string("lessonId")?.let { lessonId = it }
        command.string("learningProgress")?.let { learningProgress = it }
        val url = command.string("url")
        when (command.string("type")) {
            "pushVideo" -> if (url != null) {
                pushedUrl = url
                pushState = PushState.PUSHING
                lastProgressTime = 0L
                pushVideoListener?.onNewPushVideo(url)
            }
            "pendingVideo" -> if (url != null) {
                pushVideoListener?.onNewPendingVideo(url)
            }
            else -> SproutLog.w(TAG, "unknown command $msg")
        }
    }

    fun notifyPushVideoProgress(url: String, positionMillis: Long) {
        if (pushState != PushState.PUSHING) return
        val now = System.currentTimeMillis()
        if (now - lastProgressTime < PROGRESS_INTERVAL_MILLIS) return
        lastProgressTime = now
        sendToGame("pushVideoProgress", url, positionMillis)
    }

    /**
     * The end of a pushed video is told once; a repeated end (an error after the end) is dropped.
     */
    fun notifyPushVideoEnd(url: String, positionMillis: Long) {
        if (pushState != PushState.PUSHING) return
        pushState = PushState.ENDED
        sendToGame("pushVideoEnd", url, positionMillis)
    }

    private fun sendToGame(type: String, url: String, positionMillis: Long) {
        val message = JsonObject().apply {
            addProperty("type", type)
            addProperty("url", pushedUrl ?: url)
            addProperty("position", positionMillis)
        }.toString()
        handler.post { teacherCommandListener?.invoke(message) }
    }

    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
