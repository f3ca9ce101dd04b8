package com.liulishuo.sprout.homepage

import android.content.Intent
import android.net.Uri
import com.liulishuo.sprout.flutter.PageRouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen opening on the tab its route names, and the router handing tab links to it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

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
}
