/*
 * Checks the live classroom screen entered the same way the live entry enters it: a plain host
 * activity calls LiveActivity.launch, and the intent it starts opens the screen. Before each test,
 * the app is pointed at a backend server, a phone number is signed in there with the token stored
 * in the token holder, and audio and camera permissions are granted. Rooms differ only in their
 * app sign. A readable sign leads to the teacher and student views, and an unreadable one leads to
 * the retry dialog.
 */
package com.liulishuo.sprout.live

import android.Manifest
import android.app.Activity
import android.widget.RatingBar
import android.widget.TextView
import backend.BackendServer
import com.google.gson.JsonObject
import com.liulishuo.sprout.R
import com.liulishuo.sprout.TokenAuth
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.live.model.Room
import com.liulishuo.sprout.live.model.Student
import com.liulishuo.sprout.live.model.Teacher
import com.liulishuo.sprout.live.view.RetryDialog
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.signIn
import com.liulishuo.sprout.utils.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The live classroom entered with a room from the live entry list (the list itself, its reminders
 * and the way in: LiveSessionsTest).
 */
@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {

    private val server = BackendServer()
    private val token = TokenAuth()

    /**
     * 32 comma-separated hex bytes, from 0x00 rising by 7 up to 0xd9 (31 × 7 = 217).
     */
    private val validSign = (0 until 32).joinToString(",") { "0x%02x".format(it * 7) }

    /**
     * startAtSec is ten minutes from now, in seconds; tests change only appSign.
     */
    private fun room(appSign: String = validSign) = Room(
        sessionId = "s-1", desc = "Phonics live", subDesc = "Lesson 3", startAtSec = System.currentTimeMillis() / 1000 + 600,
        roomId = "room-1", appId = "123456", appSign = appSign,
        teacher = Teacher("t-login", "Ms Lee"), student = Student("u-login", "Tom")
    )

    @Before
    fun setUp() {
        // The app is pointed at the server with the token holder first, and the holder's value is
        // filled from the sign-in afterwards.
        server.pointTheAppAtIt(token)
        token.value = server.signIn("13800000002")
        // Granted before any screen starts, so the live screen finds both permissions already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        // Runs after every test, passed or failed: the server is stopped and Config's environment
        // is set back to empty.
        server.stop()
        Config.setEnvironment("")
    }

    /** Launches the room the way the live entry does and starts the screen it asked for. */
    private fun enter(room: Room): LiveActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        LiveActivity.launch(host, room)
        // launch only asks the host to start an intent, and Robolectric records it rather than
        // starting it, so the screen is built from the recorded intent.
        val intent = shadowOf(host).nextStartedActivity
        assertNotNull("the live screen is started", intent)
        val activity = Robolectric.buildActivity(LiveActivity::class.java, intent).setup().get()
        // Runs the work queued on the main looper, so whatever the screen posted during setup has
        // run before the checks.
        ShadowLooper.idleMainLooper()
        return activity
    }

    @Test
    fun aRoomFromTheEntryListLogsInAndShowsTeacherAndStudent() {
        val activity = enter(room())

        assertEquals("Phonics live", activity.findViewById<TextView>(R.id.text_desc).text.toString())
        assertEquals("Lesson 3", activity.findViewById<TextView>(R.id.text_sub_desc).text.toString())
        val teacher = activity.findViewById<com.liulishuo.sprout.live.view.TeacherStreamView>(R.id.inline_teacher_view)
        val student = activity.findViewById<com.liulishuo.sprout.live.view.StudentStreamView>(R.id.inline_student_view)
        // The names may sit anywhere in these view trees, so every TextView text beneath each view
        // is collected and searched.
        assertTrue(textsOf(teacher).contains("Ms Lee"))
        assertTrue(textsOf(student).contains("Tom"))
        // The stand-in signed in without error: no retry dialog was offered.
        assertFalse(ShadowDialog.getLatestDialog() is RetryDialog)
    }

    @Test
    fun theRatingIsPostedToTheBackend() {
        val activity = enter(room())
        val feedback = activity.findViewById<android.view.View>(R.id.live_end_feedback_view)
        // Distinct ratings of 5, 4 and 3 show which bar feeds which score field in the posted
        // body.
        feedback.findViewById<RatingBar>(R.id.ratingBar_teacher).rating = 5f
        feedback.findViewById<RatingBar>(R.id.ratingBar_content).rating = 4f
        feedback.findViewById<RatingBar>(R.id.ratingBar_room_env).rating = 3f
        feedback.findViewById<TextView>(R.id.bt_commit).performClick()

        // Waits until the server has recorded a ratings request.
        idleUntil("the rating") { server.received("ratings").isNotEmpty() }
        @Suppress("UNCHECKED_CAST")
        val body = (server.received("ratings").single() as Pair<String, JsonObject>).second
        assertEquals("s-1", body.get("sessionId").asString)
        assertEquals(5, body.get("foreignTeacherScore").asInt)
        assertEquals(4, body.get("courseContentScore").asInt)
        assertEquals(3, body.get("classroomEnvironmentScore").asInt)
    }

    @Test
    fun aRoomWhoseSignCannotBeReadOffersARetry() {
        // The same room as in the other tests, but its sign is not a list of hex bytes.
        enter(room(appSign = "not a sign"))

        assertTrue(ShadowDialog.getLatestDialog() is RetryDialog)
    }

    /**
     * Depth-first from view: a view's own text comes before its children's, and children are
     * visited in index order. A view that is neither a TextView nor a ViewGroup gives an empty
     * list.
     */
    private fun textsOf(view: android.view.View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: android.view.View) {
            if (v is TextView) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }
}
