/*
 * Drives SetUpActivity and the screens it opens in Robolectric, against a BackendServer that each
 * test instance owns. @Before points the app at the server and @After stops it. Tests that need an
 * account call signInAndStore, and tests that read configured pages call loadTheAppConfig. Work
 * posted with a delay is awaited with idleUntil, in some cases while the main looper clock is
 * moved forward 400 ms per round. Results are read back from the server with raw OkHttp calls or
 * getWithToken, from started intents through Robolectric shadows, or from the app's preferences.
 */
package com.liulishuo.sprout.setuppage

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.liulishuo.sprout.GlobalConstants
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.getWithToken
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.launcher.LauncherActivity
import com.liulishuo.sprout.loadTheAppConfig
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.signInAndStore
import com.liulishuo.sprout.utils.appPreferences
import com.liulishuo.sprout.view.SwitchView
import com.liulishuo.sprout.web.WebActivityHelper
import okhttp3.OkHttpClient
import okhttp3.Request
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
import org.robolectric.shadows.ShadowToast

/**
 * The settings screens as the parent reaches them from the parent center: the daily reminder and
 * the logout of SetUpActivity against the backend stand-in, its rows to the other settings
 * screens, the advanced switches' preferences, the app info report, the about page's agreements
 * and the join codes of SetUpDataSource.
 */
@RunWith(RobolectricTestRunner::class)
class SetUpActivityTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own server.
     */
    private val backend = BackendServer()
    /**
     * The base URL returned by pointTheAppAtIt, used to build raw requests.
     */
    private lateinit var base: String
    private lateinit var app: Application
    /**
     * A bare client with no interceptors, used to ask the server directly with a chosen token.
     */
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
    fun theDailyReminderTurnedOnIsPostedWhenTheSettingsAreLeft() {
        val token = backend.signInAndStore("13800000002")
        // Starts from the closed state so that one click turns the switch on.
        GlobalConstants.studyAlarmState = SetUpActivity.StudyAlarmState.STUDY_ALARM_STATE_CLOSE.ordinal
        val controller = Robolectric.buildActivity(SetUpActivity::class.java).setup()
        val switch = controller.get().findViewById<SwitchView>(R.id.switch_daily_learn_remind)
        assertFalse(switch.isChecked)

        switch.performClick()
        assertTrue(switch.isChecked)
        // The reminder is sent when the settings are left, so the activity goes through pause,
        // stop and destroy before the wait.
        controller.pause().stop().destroy()

        idleUntil { GlobalConstants.studyAlarmState == SetUpActivity.StudyAlarmState.STUDY_ALARM_STATE_OPEN.ordinal }
        val stored = backend.getWithToken("/configs/notification", token)
        // The server stores the reminder as studyAlarm 1 under notifications.
        assertEquals(1, stored.getJSONObject("notifications").getInt("studyAlarm"))
    }

    @Test
    fun logoutEndsTheSessionAtTheServerAndReturnsToTheLauncher() {
        val token = backend.signInAndStore("13800000002")
        val activity = Robolectric.buildActivity(SetUpActivity::class.java).setup().get()

        activity.findViewById<TextView>(R.id.tv_exit).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Logout needs the confirmation dialog's positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        idleUntil { !UserManager.isLoggedIn }
        // A 401 for the old token shows that the session ended at the server, not only on the
        // device.
        val refused = http.newCall(Request.Builder().url("$base/users").header("token", token).build()).execute()
        assertEquals(401, refused.code())
        // The logout runs on the io thread and posts the launcher 300 ms after clearing the user.
        var next: android.content.Intent? = null
        idleUntil("the launcher") {
            // Each round moves the looper clock 400 ms, which is more than the 300 ms launcher
            // delay, so one round after the logout can be enough.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
            next = shadowOf(app).nextStartedActivity
            next != null
        }
        assertEquals(LauncherActivity::class.java.name, next!!.component!!.className)
    }

    /** Jobs 12 and 85: the server no longer takes the token; the application's auth handler signs the user out. */
    @Test
    fun a401SignsTheUserOutAndOpensTheLauncher() {
        val token = backend.signInAndStore("13800000002")
        // The session ends at the server (signed out elsewhere): the stored token gets 401.
        http.newCall(Request.Builder().url("$base/sessions").header("token", token).delete().build()).execute().close()
        // The request only serves to carry the stale token. blockingGet rethrows the HTTP error,
        // and runCatching captures it for the assertion.
        val refused = runCatching { SetUpDataSource().updateStudyNotification(true).blockingGet() }.exceptionOrNull()
        assertTrue("$refused", refused is retrofit2.HttpException && refused.code() == 401)

        // The handler logs out 1.5 s later; the launcher follows 300 ms after that.
        var next: android.content.Intent? = null
        // With 400 ms per round, the 1.5 s plus 300 ms of delays take about five rounds before the
        // launcher intent appears.
        idleUntil("the launcher") {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
            next = shadowOf(app).nextStartedActivity
            next != null
        }
        assertFalse(UserManager.isLoggedIn)
        assertEquals(LauncherActivity::class.java.name, next!!.component!!.className)
        // The sign-out also shows the logout_hint toast.
        assertEquals(app.getString(R.string.logout_hint), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theRowsOpenAboutAdvancedAndAppInfo() {
        val activity = Robolectric.buildActivity(SetUpActivity::class.java).setup().get()
        // nextStartedActivity removes one intent per call, so each click is checked against the
        // intent that click started.
        val rows = mapOf(
            R.id.view_for_about to AboutActivity::class.java,
            R.id.view_for_advanced_setup to AdvancedSetupActivity::class.java,
            R.id.view_for_appInfo_click to AppInfoActivity::class.java
        )
        rows.forEach { (id, screen) ->
            activity.findViewById<android.view.View>(id).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun theRowsOfTheAppConfigOpenTheirWebPages() {
        backend.loadTheAppConfig()
        val activity = Robolectric.buildActivity(SetUpActivity::class.java).setup().get()
        // These rows take their URLs from the loaded app config, which is why this test loads it
        // first.
        val rows = listOf(
            R.id.view_for_teacher_publicity,
            R.id.view_for_cancel_account,
            R.id.view_policy_inform_personal,
            R.id.view_policy_inform_thirdparty
        )
        val urls = rows.map { id ->
            activity.findViewById<android.view.View>(id).performClick()
            val web = shadowOf(activity).nextStartedActivity
            assertNotNull(web)
            (web.getSerializableExtra("config") as WebActivityHelper.WebLaunchConfig).url
        }
        urls.forEach { assertTrue(it, it.startsWith("https://web.example.com/")) }
        // Distinct URLs show that no two rows open the same page.
        assertEquals(rows.size, urls.distinct().size)
    }

    @Test
    fun advancedSwitchesAndChoicesAreStoredAndResetClearsThem() {
        val activity = Robolectric.buildActivity(AdvancedSetupActivity::class.java).setup().get()
        val prefs = app.appPreferences()

        activity.findViewById<SwitchView>(R.id.switch_audio_merging).performClick()
        activity.findViewById<SwitchView>(R.id.switch_audio_volume_boost).performClick()
        activity.findViewById<RadioButton>(R.id.switch_aix_camera_rotation_90).performClick()
        activity.findViewById<RadioButton>(R.id.switch_pad_adapter_2).performClick()
        activity.findViewById<RadioButton>(R.id.live_channel_one).performClick()
        // Each control writes its own preference key: true for the boolean switches, and the
        // chosen value for the radio groups (90, 2 and 1).
        assertTrue(SetupConfig.isAudioMergingEnabled(activity))
        assertTrue(prefs.getBoolean("audio_volume_boost_status", false))
        assertEquals(90, prefs.getInt("aix_camera_rotation", 0))
        assertEquals(2, prefs.getInt("pad_adapter", 0))
        assertEquals(1, prefs.getInt("LIVE_CHANNEL_CHOICE_V2", 0))

        // The reads after the reset use defaults that differ from the expected values (true, and
        // -1). The checks therefore pass only if the reset stores false and 0, not if it just
        // removes the keys.
        activity.findViewById<TextView>(R.id.tv_reset).performClick()
        assertFalse(SetupConfig.isAudioMergingEnabled(activity))
        assertFalse(prefs.getBoolean("audio_volume_boost_status", true))
        assertEquals(0, prefs.getInt("aix_camera_rotation", -1))
        assertEquals(0, prefs.getInt("pad_adapter", -1))
        assertFalse(activity.findViewById<SwitchView>(R.id.switch_audio_merging).isChecked)
    }

    @Test
    fun appInfoShowsTheSignedInAccountAndTheAppVersion() {
        backend.signInAndStore("13800000002")
        val activity = Robolectric.buildActivity(AppInfoActivity::class.java).setup().get()
        // Runs work posted during setup, so the account and version fields are filled before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle()

        val version = activity.findViewById<TextView>(R.id.app_info_app_version).text.toString()
        // The version text starts with the version name followed by an opening parenthesis.
        assertTrue(version, version.startsWith("1.0.0("))
        val account = activity.findViewById<TextView>(R.id.app_info_user).text.toString()
        assertTrue(account, account.contains("login=1000"))
    }

    /** Job 60: the network check's report is shared through the chooser, started from the application. */
    @Test
    fun theNetworkCheckSharesItsReport() {
        val activity = Robolectric.buildActivity(AppInfoActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.btn_network_debug).performClick()

        var chooser: android.content.Intent? = null
        // The chooser is started from the application, so the intent is read from the
        // application's shadow and not from the activity's.
        idleUntil("the report's chooser") {
            chooser = shadowOf(app).nextStartedActivity
            chooser != null
        }
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser!!.action)
        val shared = chooser!!.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        // The shared text contains the API host the app is pointed at.
        assertTrue(shared.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.contains("api.service.example"))
    }

    @Test
    fun aboutOpensTheBundledAgreementPages() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.tv_privacy_policy).performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertNotNull(web)
        // The privacy row starts a web screen whose extras contain the bundled asset page's path.
        assertTrue(web.extras.toString(), web.extras.toString().contains("file:///android_asset/privacyPolicy.html"))
    }

    @Test
    fun joinCodesNeedASignedInUser() {
        // Without a signed-in user the request fails with a 401 HttpException. After sign-in the
        // same call returns an empty list.
        val refused = runCatching { SetUpDataSource().fetchJoinCodes().blockingGet() }.exceptionOrNull()
        assertTrue("$refused", refused is retrofit2.HttpException && refused.code() == 401)

        backend.signInAndStore("13800000002")
        assertEquals(0, SetUpDataSource().fetchJoinCodes().blockingGet().joinCodes.size)
    }
}
