package com.liulishuo.sprout.homepage.home.live_entry

import android.app.Activity
import com.liulishuo.sprout.live.LiveActivity
import com.liulishuo.sprout.live.model.Room
import com.liulishuo.sprout.live.model.Student
import com.liulishuo.sprout.live.model.Teacher

/**
 * Does nothing when activity is null.
 */
fun openLiveRoom(activity: Activity?, session: LiveEntryApi.Session, sessionRoom: LiveEntryApi.SessionRoom) {
    activity ?: return
    LiveActivity.launch(
        activity,
        Room(
            id = session.sessionId,
            name = session.unitName,
            unitName = session.levelName + " Unit " + session.unitIndex,
            startAt = session.startAtSec.toLong(),
            agoraRoomId = sessionRoom.roomId,
            agoraAppId = sessionRoom.appId,
            agoraAppSign = sessionRoom.appSign,
            teacher = Teacher(sessionRoom.teacher.login, sessionRoom.teacher.nick),
            student = Student(sessionRoom.student.login, sessionRoom.student.nick)
        )
    )
}
