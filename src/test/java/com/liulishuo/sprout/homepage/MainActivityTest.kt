package com.liulishuo.sprout.homepage

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.liulishuo.dmp.report.DMP
import com.liulishuo.sprout.R
import com.liulishuo.sprout.TokenAuth
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.flutter.HomePopupUtils
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.flutter.SproutBoostFlutterActivity
import com.liulishuo.sprout.flutter.utils.GuideDialogManage
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.pointDmpAtIt
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.setuppage.SetUpActivity
import com.liulishuo.sprout.signIn
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.view.bannerview.BannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The main screen against the backend stand-in: it opens on the tab its route names, the router
 * hands tab links to it, the study, course and discover tabs load what a child without courses
 * sees, and the home pop-ups follow their show rules.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server = BackendServer()
    private val token = TokenAuth()

    @Before
    fun setUp() {
        server.pointTheAppAtIt(token)
        token.value = server.signIn("13800000003")
    }

    @After
    fun tearDown() {
        server.stop()
        Config.setEnvironment("")
    }

    private fun startOn(route: String?): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("main_tab_route", route)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun eachTabRouteOpensThatTab() {
        mapOf(
            "/study" to MainActivity.Tab.STUDY,
            "/course" to MainActivity.Tab.COURSE,
            "/discovery" to MainActivity.Tab.DISCOVER,
            "/parentCenter" to MainActivity.Tab.PARENT_CENTER,
            null to MainActivity.Tab.STUDY,
            "/unknown" to MainActivity.Tab.STUDY
        ).forEach { (route, tab) ->
            val activity = startOn(route)
            assertEquals(route.toString(), tab, activity.currentTab)
        }
    }

    @Test
    fun nativeTabLinksAreRoutedToTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(PageRouter.openNativePage(app, "sprout://native/course"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("/course", started.getStringExtra("main_tab_route"))
    }

    @Test
    fun aLinkHandedToTheMainScreenOpensOnceAndNotAgainOnARestore() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java).putExtra("main_url", "sprout://native/setting")
        fun opened() = generateSequence { shadowOf(app).nextStartedActivity }
            .count { it.component?.className == SetUpActivity::class.java.name }
        Robolectric.buildActivity(MainActivity::class.java, Intent(intent)).setup()
        assertEquals(1, opened())
        // After the process is gone the system hands the same intent in again, with saved state.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup(Bundle())
        assertEquals(0, opened())
    }

    @Test
    fun courseTabOfAChildWithoutCoursesListsTheTrialLessonsAndNoCoins() {
        val activity = startOn("/course")
        val list = { activity.findViewById<RecyclerView>(R.id.rv_home_study) }
        idleUntil { (list()?.adapter?.itemCount ?: 0) > 0 }
        // Nothing is bought: live entry, the trial header (no trial lessons yet) and the tail logo.
        assertEquals(3, list().adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.group_coin_container).visibility)
    }

    @Test
    fun discoverTabShowsTheDailyWordAndOpensItsPage() {
        val activity = startOn("/discovery")
        val date = { activity.findViewById<TextView>(R.id.dailyWordDateView) }
        idleUntil { date()?.isShown == true && !date().text.isNullOrEmpty() }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()

        activity.findViewById<View>(R.id.dailyWordView).performClick()
        val started = mutableListOf<Intent>()
        idleUntil { shadowOf(activity).nextStartedActivity?.let { started += it }; started.isNotEmpty() }
        assertEquals(SproutBoostFlutterActivity::class.java.name, started.first().component?.className)
        assertEquals("/LingoKids/DailyWord/Detail", started.first().getStringExtra("url"))
    }

    @Test
    fun homePopupsShowWhenNewOrChangedAndOtherwiseByTheirTimeRules() {
        val app = RuntimeEnvironment.getApplication()
        val popup = CommonApi.Popup("img", HomePopupUtils.bothAixPhonicsType, "sprout://native/course")
        // A popup never seen or changed shows; the same one again waits six days after the last.
        assertTrue(HomePopupUtils.shouldShowBothAixPhonicsDialog(app, popup))
        app.sharedPreferences().edit()
            .putLong(GuideDialogManage.KEY_BOTH_AIX_PHONICS_TIMESTAMP, System.currentTimeMillis()).commit()
        assertFalse(HomePopupUtils.shouldShowBothAixPhonicsDialog(app, popup))
        assertTrue(HomePopupUtils.shouldShowBothAixPhonicsDialog(app, popup.copy(jumpUrl = "sprout://native/discovery")))
        // The new-user popup shows once a day.
        assertTrue(HomePopupUtils.shouldShowNewUserDialog(app))
        assertFalse(HomePopupUtils.shouldShowNewUserDialog(app))
        // Nothing shows while another guide dialog is up.
        GuideDialogManage.isDialogShown = true
        try {
            assertFalse(HomePopupUtils.shouldShowBothAixPhonicsDialog(app, popup.copy(imageUrl = "other")))
        } finally {
            GuideDialogManage.isDialogShown = false
        }
    }

    /** Job 15: the study tab shows the stored banners, the course entry and the DMP course cards. */
    @Test
    fun homeFeedShowsTheStoredBannersTheCourseEntryAndTheCourseCards() {
        // The DMP hosts are fixed in the library.
        server.pointDmpAtIt()

        val activity = startOn("/study")
        val list = { activity.findViewById<RecyclerView>(R.id.rv_home_page) }
        idleUntil { (list()?.adapter?.itemCount ?: 0) > 0 }
        list().measure(0, 0)
        list().layout(0, 0, 1080, 20000)
        // Banner, course entry, one module title with its two cards, tail logo.
        assertEquals(6, list().adapter!!.itemCount)

        // The two banners stored for a child without courses; the first leads to its link.
        val banner = activity.findViewById<BannerView>(R.id.banner_view)
        assertEquals(2, banner.viewPager.adapter!!.count)
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        banner.viewPager.getChildAt(0).performClick()
        assertEquals("/course", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("main_tab_route"))

        // Package level 1: the course intro entry, not the join-class one.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_course_intro).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_join_class).visibility)
        assertEquals("Courses for your child", activity.findViewById<TextView>(R.id.tv_card_title).text.toString())
        assertEquals("Phonics Level 1", activity.findViewById<TextView>(R.id.tv_card_course_name).text.toString())
    }
}
