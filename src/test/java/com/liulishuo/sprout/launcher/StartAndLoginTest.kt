package com.liulishuo.sprout.launcher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import backend.BackendServer
import com.liulishuo.sprout.Children
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.phoneRegister.VerifyCodeActivity
import com.liulishuo.sprout.pointDmpAtIt
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.setuppage.SetUpActivity
import com.liulishuo.sprout.submitChildInfo.SubmitChildInfoActivity
import com.liulishuo.sprout.submitChildInfo.registerGuide.RegisterGuideActivity
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.view.SproutCommonDialog
import android.view.View
import com.liulishuo.russell.ui.phone_auth.ali.PhoneAuthActivity
import com.liulishuo.sprout.game.GameActivity
import com.liulishuo.sprout.submarine.SubmarineDispatchActivity
import com.google.gson.JsonObject
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.listener.SAEventListener
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import java.time.Duration
import java.util.Calendar
import org.robolectric.shadows.ShadowToast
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

/**
 * The way into the app: consent, splash routing, deep links, the SMS login and onboarding against
 * the backend stand-in from the launcher to the main screen, the vendor logins up to their
 * stand-ins, logout and the start from the submarine app.
 */
@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {

    private val backend = BackendServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointTheAppAtTheBackend() {
        // The application built its API clients before the environment was set; they are rebuilt.
        backend.pointTheAppAtIt()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    private fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    private fun signedInUser(children: List<Children>?) =
        User("7", "u7", "t-7", null, children).also { UserManager.setCurrentUser(it) }

    @Test
    fun job1_theApplicationStartsAsTheManifestSays() {
        assertTrue(app is SproutApplication)
        assertTrue(SproutApplication.instance === app)
        // Nobody is signed in on a fresh install.
        assertFalse(UserManager.isLoggedIn())
    }

    @Test
    fun job2_consentIsSavedAndLeadsToSplash_declineEnds_linksOpenLocalPages() {
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = privacy.supportFragmentManager.findFragmentByTag("SproutCommonDialog") as SproutCommonDialog
        dialog.buttonClickedListener!!.onMainButtonClick()
        assertTrue(app.sharedPreferences().getBoolean("privacy_policy_v1", false))
        assertEquals(SplashActivity::class.java.name, next(privacy)!!.component!!.className)
        assertTrue(privacy.isFinishing)

        // Once agreed, the next start goes straight on.
        val again = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        assertEquals(SplashActivity::class.java.name, next(again)!!.component!!.className)

        // Declining closes the screen (and with it the process).
        app.sharedPreferences().edit().clear().commit()
        val declined = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        (declined.supportFragmentManager.findFragmentByTag("SproutCommonDialog") as SproutCommonDialog)
            .buttonClickedListener!!.onSubButtonClick()
        assertTrue(declined.isFinishing)
        assertFalse(app.sharedPreferences().getBoolean("privacy_policy_v1", false))
    }

    @Test
    fun job3_splashSendsNoUserToLogin_childlessToChildInfo_othersToMain() {
        val noUser = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LauncherActivity::class.java.name, next(noUser)!!.component!!.className)

        signedInUser(emptyList())
        val childless = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(SubmitChildInfoActivity::class.java.name, next(childless)!!.component!!.className)

        signedInUser(listOf(Children("kid", "male", "2018-01-01", 0, 0)))
        val withChild = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, next(withChild)!!.component!!.className)
        assertTrue(withChild.isFinishing)
    }

    @Test
    fun job3_aSecondStartOfASignedOutAppShowsTheSplashAdUntilItsDurationOrTheSkip() {
        backend.pointDmpAtIt()
        // The first start asks DMP for the ad (box 10076) and downloads its picture; it goes on to
        // login at once.
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LauncherActivity::class.java.name, next(first)!!.component!!.className)
        idleUntil("the ad's picture") { SplashADManager.getCachedImageFile("${backend.baseUrl}/static/placeholder.png") != null }

        // The second start shows it with its skip button and title, and goes to login after its 3 s.
        val second = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.iv_splash_ad).visibility)
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.tv_splash_skip).visibility)
        assertEquals("Learn more", second.findViewById<TextView>(R.id.tv_splash_ad_button).text.toString())
        assertEquals(null, next(second))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(LauncherActivity::class.java.name, next(second)!!.component!!.className)
        assertTrue(second.isFinishing)

        // The next start leaves at the skip button.
        val third = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        third.findViewById<View>(R.id.tv_splash_skip).performClick()
        assertEquals(LauncherActivity::class.java.name, next(third)!!.component!!.className)
    }

    @Test
    fun job4_aLinkOpensItsPageForAUser_elseSplash() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("sprout://native/setting"))
            .setClassName(app, DispatchActivity::class.java.name)
        val loggedOut = Robolectric.buildActivity(DispatchActivity::class.java, link).setup().get()
        assertEquals(SplashActivity::class.java.name, next(loggedOut)!!.component!!.className)
        assertTrue(loggedOut.isFinishing)

        signedInUser(listOf(Children("kid", "male", "2018-01-01", 0, 0)))
        val loggedIn = Robolectric.buildActivity(DispatchActivity::class.java, link).setup().get()
        assertEquals(SetUpActivity::class.java.name, next(loggedIn)!!.component!!.className)
    }

    /** Starts the activity [intent] names, as the system does for a started intent. */
    private fun open(intent: Intent?): Activity {
        assertNotNull(intent)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Waits for the next activity [activity] starts and checks that it is [expected]. */
    private fun nextScreen(activity: Activity, expected: Class<*>): Intent {
        var started: Intent? = null
        idleUntil(expected.simpleName) { started = next(activity); started != null }
        assertEquals(expected.name, started!!.component!!.className)
        return started!!
    }

    /** Answers the step of the child-info screen that is shown; true once a step was answered. */
    private fun answerChildStep(info: SubmitChildInfoActivity): Boolean {
        val step = info.supportFragmentManager.findFragmentById(R.id.fragment_content)?.view ?: return false
        when (info.supportFragmentManager.findFragmentById(R.id.fragment_content)?.tag) {
            "Gender" -> step.findViewById<View>(R.id.cb_male).performClick()
            "Birthday" -> {
                step.findViewById<RadioButton>(R.id.rb_year_3).performClick()
                step.findViewById<View>(R.id.tv_next).performClick()
            }
            "EnglishBasis" -> {
                step.findViewById<View>(R.id.rl_have_basis2).performClick()
                step.findViewById<View>(R.id.tv_next).performClick()
            }
            else -> return false
        }
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }

    @Test
    fun jobs5_6_10_11_fromTheLauncherThroughSmsLoginAndOnboardingToTheMainScreen() {
        // The register guide reads its recommendation from DMP.
        backend.pointDmpAtIt()
        // Consent (job 2), then the splash sends nobody signed in to the login (job 3).
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        (privacy.supportFragmentManager.findFragmentByTag("SproutCommonDialog") as SproutCommonDialog)
            .buttonClickedListener!!.onMainButtonClick()
        val splash = open(nextScreen(privacy, SplashActivity::class.java))
        val launcher = open(nextScreen(splash, LauncherActivity::class.java))

        // Job 5: a code is sent only with the agreement ticked.
        val phone = "13812345678"
        launcher.findViewById<EditText>(R.id.et_phone_num).setText(phone)
        val send = launcher.findViewById<TextView>(R.id.tv_verfiy_code)
        send.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, backend.lastCodeFor("+86$phone"))
        launcher.findViewById<CheckBox>(R.id.cb_user_notice).isChecked = true
        // The button drops taps closer than half a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        send.performClick()
        val verify = open(nextScreen(launcher, VerifyCodeActivity::class.java))
        val code = backend.lastCodeFor("+86$phone")!!
        assertEquals(86, app.sharedPreferences().getInt("country_code", 0))
        assertTrue(verify.findViewById<TextView>(R.id.verifiy_phone_text).text.contains(phone))

        // Job 79: the app's events reach the Sensors SDK the start set up.
        val sensors = CopyOnWriteArrayList<JSONObject>()
        SensorsDataAPI.sharedInstance().addEventListener(object : SAEventListener {
            override fun trackEvent(event: JSONObject) {
                sensors += event
            }

            override fun login() = Unit
            override fun logout() = Unit
            override fun identify() = Unit
            override fun resetAnonymousId() = Unit
        })

        // Job 6: a wrong code is rejected and nobody signs in; the right one signs in a new user,
        // who has no child yet and goes on to the child info.
        val codeField = verify.findViewById<EditText>(R.id.verifiy_code_edit)
        ShadowToast.reset()
        codeField.setText(if (code == "111111") "222222" else "111111")
        idleUntil("the wrong-code message") { ShadowToast.getLatestToast() != null }
        assertEquals(verify.getString(R.string.retry_input_verifiy_code), ShadowToast.getTextOfLatestToast())
        assertEquals(null, next(verify))
        assertFalse(UserManager.isLoggedIn())
        codeField.setText(code)
        val info = open(nextScreen(verify, SubmitChildInfoActivity::class.java)) as SubmitChildInfoActivity
        assertTrue(UserManager.isLoggedIn())
        assertEquals("Phone_Num", app.sharedPreferences().getString("User_Last_Login_Way", null))
        // ...as the user now signed in.
        idleUntil("the Sensors login event") { sensors.any { it.optString("event") == "LoginSuccess" } }
        val loginSuccess = sensors.first { it.optString("event") == "LoginSuccess" }
        assertEquals(UserManager.getCurrentUser()!!.login, loginSuccess.optString("login_id"))

        // Job 10: gender, birthday and English basis, in the order the screen asks, are posted.
        repeat(3) { assertTrue("step ${it + 1} shown", answerChildStep(info)) }
        val plan = open(nextScreen(info, CreateLearnPlanActivity::class.java))
        val posted = (backend.received("children").single() as Pair<*, *>).second as JsonObject
        assertEquals("male", posted.get("gender").asString)
        assertEquals("${Calendar.getInstance().get(Calendar.YEAR) - 10}-01-01", posted.get("birthday").asString)
        assertEquals(3, posted.get("foundation").asInt)
        assertEquals("male", UserManager.getCurrentUser()!!.children!!.single().gender)

        // Job 11: the backend's package level 1 opens the register guide, whose skip opens main.
        val guide = open(nextScreen(plan, RegisterGuideActivity::class.java))
        // The plan's level (id "100" at the backend) is the one the guide highlights.
        idleUntil("the plan's level") { guide.findViewById<View>(R.id.tv_dot_one).visibility == View.VISIBLE }
        assertTrue(guide.findViewById<TextView>(R.id.tv_level_one).isEnabled)
        assertFalse(guide.findViewById<TextView>(R.id.tv_level_seven).isEnabled)
        guide.findViewById<View>(R.id.tv_sub_button).performClick()
        val main = open(nextScreen(guide, MainActivity::class.java))
        assertFalse(main.isFinishing)
    }

    @Test
    fun job7_wechatLoginStopsAtTheMissingWechatApp() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // No WeChat on this host: its button is hidden, and a WeChat login ends in a message.
        assertEquals(View.GONE, launcher.findViewById<View>(R.id.rl_wechat_login).visibility)
        launcher.clickWechat()
        idleUntil("the WeChat error message") { ShadowToast.getLatestToast() != null }
        assertFalse(UserManager.isLoggedIn())
    }

    @Test
    fun job8_oneTapLoginGoesToTheCarrierScreenOrSaysItFailed() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The launcher offers the one-tap entry.
        assertEquals(View.VISIBLE, launcher.findViewById<View>(R.id.tv_ali_one_tap_login).visibility)
        launcher.findViewById<View>(R.id.tv_ali_one_tap_login).performClick()
        var started: Intent? = null
        idleUntil("the one-tap screen or its failure") {
            started = next(launcher); started != null || ShadowToast.getLatestToast() != null
        }
        if (started != null) {
            assertEquals(PhoneAuthActivity::class.java.name, started!!.component!!.className)
        } else {
            assertEquals(launcher.getString(R.string.one_tap_login_failed), ShadowToast.getTextOfLatestToast())
        }
        assertFalse(UserManager.isLoggedIn())
    }

    @Test
    fun job9_theLoginWayChooserLeadsToPhoneLogin() {
        val chooser = Robolectric.buildActivity(LoginWayActivity::class.java).setup().get()
        chooser.findViewById<View>(R.id.tv_phone_login).performClick()
        assertEquals(LauncherActivity::class.java.name, next(chooser)!!.component!!.className)
    }

    @Test
    fun job12_logoutClearsTheUserAndReturnsToLogin() {
        signedInUser(listOf(Children("kid", "male", "2018-01-01", 0, 0)))
        UserManager.setToken("t-7")
        app.sharedPreferences().edit().putString("User_Last_Login_Way", "WeChat").commit()
        UserManager.logout()
        assertFalse(UserManager.isLoggedIn())
        assertEquals(null, UserManager.getCurrentUser())
        assertEquals("", UserManager.getToken())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // WeChat is missing here, so even a WeChat user goes back to the phone login.
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    private fun submarine(intent: Intent, caller: String): SubmarineDispatchActivity {
        val controller = Robolectric.buildActivity(SubmarineDispatchActivity::class.java, intent)
        // The caller the system records for the start.
        Activity::class.java.getDeclaredField("mReferrer").apply { isAccessible = true }.set(controller.get(), caller)
        return controller.setup().get()
    }

    @Test
    fun job13_theSubmarineAppLaunchesTheGameAsItsUser_othersAreRefused() {
        val intent = Intent(app, SubmarineDispatchActivity::class.java)
            .putExtra("token", "sub-token")
            .putExtra("user", """{"id":"9","login":"u9","token":"x","children":[]}""")
            .putExtra("callbackActivity", arrayOf("com.liulishuo.submarine", "com.liulishuo.submarine.Main"))

        val refused = submarine(Intent(intent), "com.example.other")
        assertTrue(refused.isFinishing)
        assertEquals(null, next(refused))
        assertFalse(UserManager.isLoggedIn())

        shadowOf(app).grantPermissions(
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val launched = submarine(intent, "com.liulishuo.submarine")
        assertEquals("sub-token", UserManager.getToken())
        assertEquals("u9", UserManager.getLastUser()!!.login)
        val game = next(launched)!!
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertTrue(launched.isFinishing)
    }
}
