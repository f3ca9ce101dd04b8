/*
 * Opens lessons, extension courses and lists from a plain activity while the backend server
 * decides what may open, then reads the activity the code asked to start. Entry calls are suspend
 * functions, so onMain runs them on the main dispatcher and turns the looper until they finish;
 * nextStarted then takes the next started intent, or null when nothing was started. Each test
 * signs a user in first, and tearDown stops the server and clears the environment.
 */
package com.liulishuo.sprout.course

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.liulishuo.sprout.R
import com.liulishuo.sprout.TokenAuth
import com.liulishuo.sprout.course.ui.dialog.CloseJoinGroupDialog
import com.liulishuo.sprout.flutter.PagerRouteExtraClassInterceptor
import com.liulishuo.sprout.flutter.SproutBoostFlutterActivity
import com.liulishuo.sprout.game.GameActivity
import com.liulishuo.sprout.game.GameCourseCheck.launchGameAixCourse
import com.liulishuo.sprout.game.GameCourseCheck.launchGamePhonicsEpisode
import com.liulishuo.sprout.homepage.home.history_course.HistoryCourseActivity
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.signIn
import com.liulishuo.sprout.trailsession.ui.TrailSessionListActivity
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.showDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The ways into a lesson and a course detail against the backend stand-in, as the course cards and
 * the discover page call them: the entry check on the server decides whether the game opens.
 */
@RunWith(RobolectricTestRunner::class)
class CourseEntryTest {

    private val server = BackendServer()
    private val token = TokenAuth()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server.pointTheAppAtIt(token)
        token.value = server.signIn("13800000002")
        // A bare activity to launch from, so every started intent shows up on its shadow.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.stop()
        Config.setEnvironment("")
    }

    /** Runs [block] on the main dispatcher, turning the main looper until it has finished. */
    private fun onMain(block: suspend CoroutineScope.() -> Unit) {
        // The main dispatcher runs on the main looper, which is only turned by idleUntil.
        val job = GlobalScope.launch(Dispatchers.Main, block = block)
        idleUntil("the block to finish") { job.isCompleted }
    }

    /**
     * Takes the intent off the queue, so a second call no longer sees it.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    /** The course tab's close-join-group question stays when its screen is re-created under it. */
    @Test
    fun theCloseJoinGroupQuestionOutlivesARecreatedScreen() {
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // Shows the dialog under the tag looked up after recreation.
        CloseJoinGroupDialog({}, {}).showDialog(screen.get().supportFragmentManager, "CloseJoinGroupDialog")
        ShadowLooper.idleMainLooper()
        // Destroys and re-creates the activity; the fragment manager restores its fragments from
        // saved state.
        screen.recreate()
        assertNotNull(screen.get().supportFragmentManager.findFragmentByTag("CloseJoinGroupDialog"))
    }

    @Test
    fun aLessonTheServerAllowsOpensTheGameOtherwiseItsMessageShows() {
        // The server allows this lesson, so one GameActivity intent is expected with the study
        // page and lesson id in its JSON params.
        onMain { activity.launchGameAixCourse("L1", "aix-trial-1", 1) }
        val game = nextStarted()!!
        assertEquals(GameActivity::class.java.name, game.component?.className)
        assertEquals("study", game.getStringExtra(GameActivity.TARGET_PAGE))
        val params = JSONObject(game.getStringExtra(GameActivity.LAUNCH_PARAMS)!!)
        assertEquals("aix", params.getString("course"))
        assertEquals("aix-trial-1", params.getJSONObject("detail").getString("lessonId"))

        // Nothing is bought: a locked lesson or episode stays closed and the server's reason shows.
        onMain { activity.launchGameAixCourse("L1", "aix-locked", 1) }
        // null means the refused lesson started nothing.
        assertNull(nextStarted())
        assertEquals("没有可学的课程了，快去购买吧～", ShadowToast.getTextOfLatestToast())
        onMain { activity.launchGamePhonicsEpisode(1, "m1", 1, "s1", "phonics-locked") }
        assertNull(nextStarted())
        // An episode the server allows opens the game like the lesson above.
        onMain { activity.launchGamePhonicsEpisode(1, "m1", 1, "s1", "phonics-trial-1") }
        assertEquals(GameActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun anExtensionCourseNotForSaleOpensItsDetailAndAnUnknownOneOpensNothing() {
        var done = 0
        // The callback counts finished calls; it is expected to run whether or not a detail opens.
        onMain { PagerRouteExtraClassInterceptor.openExtraClass(activity, "ext-2", "Animals") { done++ } }
        val detail = nextStarted()!!
        assertEquals(SproutBoostFlutterActivity::class.java.name, detail.component?.className)
        assertEquals("/DiscoverPage/Detail", detail.getStringExtra("url"))

        onMain { PagerRouteExtraClassInterceptor.openExtraClass(activity, "ext-missing", "None") { done++ } }
        // The unknown course starts nothing, yet done reaches 2, so the callback still ran.
        assertNull(nextStarted())
        assertEquals(2, done)
    }

    @Test
    fun theLearnedHistoryOfANewChildShowsItsEmptyPage() {
        HistoryCourseActivity.start(activity)
        val started = nextStarted()!!
        val history = Robolectric.buildActivity(HistoryCourseActivity::class.java, started).setup().get()
        // Passes once the empty page's tip is on screen after the history loads.
        idleUntil { history.findViewById<TextView>(R.id.tips1_text)?.isShown == true }
    }

    @Test
    fun theTrialListShowsItsHeaderOnceTheLessonsAreLoaded() {
        val trial = Robolectric.buildActivity(TrailSessionListActivity::class.java).setup().get()
        // Looks the view up again on each call, since it may not exist until the screen has
        // loaded.
        val list = { trial.findViewById<RecyclerView>(R.id.recycler_view) }
        // The backend's trial roadmap of a new child has no lessons: only the header row.
        idleUntil { (list()?.adapter?.itemCount ?: 0) > 0 }
        // Exactly one row, the header, since the roadmap holds no lessons.
        assertEquals(1, list().adapter!!.itemCount)
    }
}
