/*
 * Declares Retrofit endpoints that return RxJava Singles for the list of live sessions and for one
 * session's room, plus the models they are parsed into. A Session keeps a mutable status. update
 * copies the status from a fetched SessionRoom and markEnd forces it to 3, and both report whether
 * anything changed. The other Session methods read startAtSec as epoch seconds to judge readiness
 * and to format dates and countdowns.
 */
package com.liulishuo.sprout.homepage.home.live_entry

import android.text.format.DateUtils
import com.liulishuo.sprout.SPKeepable
import io.reactivex.Single
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import retrofit2.http.GET
import retrofit2.http.Query

interface LiveEntryApi {
    /**
     * 获取所有直播课程
     */
    @GET("/api/livex/appointment/course/sessions")
    fun fetchSessions(): Single<Sessions>

    /**
     * 获取直播课程对应的教室信息
     */
    @GET("/api/livex/appointment/course/room?platform=1&roomType=1")
    fun fetchSessionRoom(@Query("sessionId") sessionId: String): Single<SessionRoom>

    data class Sessions(val rows: List<Session>) : SPKeepable

    data class Session(
        val sessionId: String,
        val startAtSec: String,
        val endAtSec: String,
        var status: Int,
        val levelName: String,
        val unitIndex: Int,
        val unitName: String
    ) : SPKeepable {

        /**
         * Returns true only when the room's status differs, so repeated fetches that bring the
         * same status report no change.
         */
        fun update(sessionRoom: SessionRoom): Boolean {
            if (status != sessionRoom.status) {
                status = sessionRoom.status
                return true
            }
            return false
        }

        fun markEnd(): Boolean {
            if (status != 3) {
                status = 3
                return true
            }
            return false
        }

        fun isToday(): Boolean {
            // startAtSec holds epoch seconds, so it is scaled to milliseconds. toLong throws if
            // the string is not numeric.
            return DateUtils.isToday(startAtSec.toLong() * 1000)
        }

        fun isReady(): Boolean {
            return when {
                status == 2 -> true
                // Status 1 becomes ready once the start is less than 15 minutes away. For a 10:00
                // start, that happens after 9:45, and a start already in the past also qualifies.
                status == 1 && (startAtSec.toLong() - System.currentTimeMillis() / 1000) < EARLY_JOIN_SECONDS -> true
                else -> false
            }
        }

        fun isEnded(): Boolean {
            return status == 3
        }

        fun formatStartDate(): String {
            return SimpleDateFormat("MM月dd日 EEE HH:mm", Locale.CHINESE)
                .format(Date(startAtSec.toLong() * 1000))
        }

        fun formatStartTime(): String {
            return SimpleDateFormat("HH:mm", Locale.CHINESE)
                .format(Date(startAtSec.toLong() * 1000))
        }

        fun formatLeftTime(): String {
            // Seconds until joining opens: the start time, minus the 15-minute early window, minus
            // now.
            val left = startAtSec.toLong() - EARLY_JOIN_SECONDS - System.currentTimeMillis() / 1000
            return when {
                // Under an hour, minutes round up with a minimum of 1, so 61 seconds shows 2 and a
                // zero or negative value shows 1. From an hour on, hours round down, so 7199
                // seconds shows 1.
                left < 3600 -> "${max(1, ceil(left / 60.0).toInt())}分钟后可进教室"
                else -> "${floor(left / 3600.0).toInt()}小时后可进教室"
            }
        }

        companion object {
            /**
             * 900 seconds, shared by isReady and formatLeftTime so both use the same early-join
             * window.
             */
            private const val EARLY_JOIN_SECONDS = 15 * 60
        }
    }

    data class SessionRoom(
        val roomId: String,
        val roomType: Int,
        val appId: String,
        val appSign: String,
        val startAtSec: String,
        val endAtSec: String,
        val status: Int,
        val teacher: Teacher,
        val student: Student
    ) : SPKeepable

    data class Student(
        val nick: String,
        val login: String
    ) : SPKeepable

    data class Teacher(
        val nick: String,
        val login: String
    ) : SPKeepable
}
