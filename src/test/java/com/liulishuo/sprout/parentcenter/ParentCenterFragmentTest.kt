package com.liulishuo.sprout.parentcenter

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.liulishuo.dmp.report.DMP
import com.liulishuo.russell.ui.real_name.NavigationActivity
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.getWithToken
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.launcher.TransparentActivity
import com.liulishuo.sprout.pointDmpAtIt
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.setuppage.AboutActivity
import com.liulishuo.sprout.setuppage.SetUpActivity
import com.liulishuo.sprout.signInAndStore
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast

/**
 * The parent center tab as a signed-in parent opens it: the list is built from what the page's
 * requests bring, and its tail row leads to the settings.
 */
@RunWith(RobolectricTestRunner::class)
class ParentCenterFragmentTest {

    private val backend = BackendServer()
    private lateinit var base: String
    private lateinit var app: Application
    private val http = OkHttpClient()

    @Before
    fun pointTheAppAtTheBackend() {
        // The application built its API clients before the environment was set; they are rebuilt
        // (the application's auth handler, reading UserManager, stays in place).
        base = backend.pointTheAppAtIt()
        app = RuntimeEnvironment.getApplication()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    @Test
    fun thePageLoadsForASignedInParentAndItsTailRowOpensTheSettings() {
        backend.signInAndStore("13800000002")
        // The home screen hosts the tab; any of the app's BaseActivity screens can host it here.
        val host = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val fragment = ParentCenterFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_parent_center)
        idleUntil { list.adapter != null }
        val adapter = list.adapter as ParentCenterAdapter
        // Both lists (page data, or the error list when a source fails) end in the tail row.

        list.scrollToPosition(adapter.itemCount - 1)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)
        host.window.decorView.findViewById<android.view.View>(R.id.rl_to_settings).performClick()
        val next = shadowOf(host).nextStartedActivity
        assertEquals(SetUpActivity::class.java.name, next.component!!.className)
    }

    /**
     * Job 56: the phone-number row opens the app's transparent screen, which hands on to the
     * library's bind screen (one-tap is not available here). The backend checks the SMS code,
     * refusing a wrong one, binds the number, and the row shows it.
     */
    @Test
    fun aNumberBoundFromThePhoneRowShowsInIt() {
        val token = backend.signInAndStore("13800000006")
        val host = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val fragment = ParentCenterFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_parent_center)
        idleUntil { list.adapter != null }
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)
        list.findViewById<View>(R.id.rl_to_bind_mobile).performClick()

        var opened: Intent? = null
        idleUntil("the phone-number screen") { shadowOf(host).peekNextStartedActivity()?.also { opened = it } != null }
        assertEquals(TransparentActivity::class.java.name, opened!!.component!!.className)
        val transparent = Robolectric.buildActivity(TransparentActivity::class.java, opened).setup().get()
        val chosen = shadowOf(transparent).nextStartedActivityForResult.intent
        assertEquals(NavigationActivity::class.java.name, chosen.component!!.className)

        val screen = Robolectric.buildActivity(NavigationActivity::class.java, chosen).setup().get()
        val form = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val number = form.getChildAt(1) as EditText
        val code = form.getChildAt(3) as EditText
        val confirm = form.getChildAt(4)
        number.setText("13900000006")
        form.getChildAt(2).performClick()
        idleUntil("the code") { backend.lastCodeFor("13900000006") != null && confirm.isEnabled }
        val sent = backend.lastCodeFor("13900000006")!!
        code.setText(sent.map { if (it == '9') '0' else it + 1 }.joinToString(""))
        confirm.performClick()
        idleUntil("the refusal") { ShadowToast.getLatestToast() != null }
        assertEquals("wrong verification code", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        code.setText(sent)
        confirm.performClick()
        idleUntil("the bind") { screen.isFinishing }

        shadowOf(transparent).receiveResult(chosen, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertTrue(transparent.isFinishing)
        shadowOf(host).receiveResult(opened, shadowOf(transparent).resultCode, shadowOf(transparent).resultIntent)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)
        assertEquals("13900000006", list.findViewById<TextView>(R.id.tv_to_bind_mobile).text.toString())
        assertEquals("13900000006", backend.getWithToken("/users", token).getJSONObject("bind").getString("mobile"))
    }

    /** Job 55: the eight page requests succeed; the header shows the stored child, the report last week's counts. */
    @Test
    fun thePageShowsTheStoredChildAndWeeklyReport() {
        val token = backend.signInAndStore("13800000005")
        val child = Request.Builder().url("$base/users/child").header("token", token).post(RequestBody.create(
            MediaType.parse("application/json"), JSONObject().put("nick", "Mia").put("gender", "female").put("birthday", "2019-05-01").toString()))
        http.newCall(child.build()).execute().close()
        // The DMP hosts (grid and banner) are fixed in the library.
        backend.pointDmpAtIt()

        val host = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val fragment = ParentCenterFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_parent_center)
        idleUntil { list.adapter != null }
        assertFalse((list.adapter as ParentCenterAdapter).isOnError)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)

        assertEquals("Mia", list.findViewById<TextView>(R.id.tv_child_nick).text.toString())
        assertEquals("3", list.findViewById<TextView>(R.id.tv_learn_frequency).text.toString())
        assertEquals("42", list.findViewById<TextView>(R.id.tv_speak_times).text.toString())
        assertEquals("17", list.findViewById<TextView>(R.id.tv_interactive_times).text.toString())
    }
}
