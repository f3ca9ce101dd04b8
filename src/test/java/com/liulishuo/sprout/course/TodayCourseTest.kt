package com.liulishuo.sprout.course

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.liulishuo.sprout.R
import com.liulishuo.sprout.TokenAuth
import com.liulishuo.sprout.game.GameActivity
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.homepage.home.today_course.TodayCourseViewModel
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.signIn
import com.liulishuo.sprout.utils.Config
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Today's lessons on the course tab of a child with a course, against the backend stand-in. A
 * class of its own: the tab's trial repository keeps the API client of the first backend it met
 * for the rest of the JVM, so a paid child's tab must not share a JVM with the other course tests.
 */
@RunWith(RobolectricTestRunner::class)
class TodayCourseTest {

    private val server = BackendServer()
    private val token = TokenAuth()

    @Before
    fun setUp() {
        server.pointTheAppAtIt(token)
        token.value = server.signIn("13800000008")
    }

    @After
    fun tearDown() {
        server.stop()
        Config.setEnvironment("")
    }

    /**
     * Jobs 17, 18: a child with phonics sees today's unlearned lesson on the course tab; a tap on
     * it asks the server whether it may be learned, and the free lesson opens the game.
     */
    @Test
    fun courseTabListsTodaysUnlearnedPhonicsLessonAndATapOpensItsGame() {
        server.grantPackage("""{"phonics": {"expired": false, "expiresAt": 4102444800, "packageLevel": 1,
            "usedToBeYearlyPackage": false}, "aix": null, "aixTrialSession": null, "extensionCourse": null, "packageLevel": 1}""")
        val app = RuntimeEnvironment.getApplication()
        // Until its lessons come, the tab holds its default page state.
        assertNotNull(TodayCourseViewModel().uiDataLive.value)
        val intent = Intent(app, MainActivity::class.java).putExtra("main_tab_route", "/course")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val lessons = { activity.findViewById<RecyclerView>(R.id.secondary_course_list) }
        idleUntil("today's lessons") {
            // The today card is bound once the tab's list lays it out.
            activity.findViewById<RecyclerView>(R.id.rv_home_study)?.apply { measure(0, 0); layout(0, 0, 1080, 20000) }
            (lessons()?.adapter?.itemCount ?: 0) > 0
        }
        lessons().measure(0, 0)
        lessons().layout(0, 0, 1080, 2000)
        val row = lessons().findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            if (view is TextView && view.isShown) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(row)
        assertEquals(listOf("Letter A", "Level 1", "", "Start"), texts)

        shadowOf(app).clearNextStartedActivities()
        row.performClick()
        var started: Intent? = null
        idleUntil("the game to start") { started = started ?: shadowOf(app).nextStartedActivity; started != null }
        assertEquals(GameActivity::class.java.name, started!!.component?.className)
        assertEquals("phonics-trial-1", JSONObject(started!!.getStringExtra(GameActivity.LAUNCH_PARAMS)!!)
            .getJSONObject("detail").getString("episodeId"))
    }
}
