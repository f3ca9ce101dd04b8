package com.liulishuo.sprout.game

import android.app.Activity
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.gson.JsonParser
import com.liulishuo.lingococos2dx.jsbridge.JsBridgeDispatcher
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.homepage.RestartGameActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/**
 * The Cocos game host as the app reaches it: launched for a page with its parameters, it hands
 * them to the game through the App bridge (`cocos_bridge_tag`), answers the game's calls, and
 * restarts itself through RestartGameActivity. The engine is a stand-in, so the game's side is the
 * bridge call the engine would make.
 */
@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    private fun call(method: String, params: String = "{}") =
        JsBridgeDispatcher.syncDispatch(TAG, method, params)

    /** Launches the game the way the app's entries do and starts the screen it asked for. */
    private fun startGame(page: String, params: String): GameActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GameActivity.launch(host, page, params)
        val intent = shadowOf(host).nextStartedActivity
        assertNotNull("the game screen is started", intent)
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
    }

    @Test
    fun theLaunchedPageReachesTheGameOnceThroughLaunchOption() {
        startGame("study", """{"lessonId":"l-1"}""")

        val first = JsonParser.parseString(call("launchOption")).asJsonObject
        val target = first.getAsJsonObject("targetPage")
        assertEquals("study", target["page"].asString)
        assertEquals("l-1", target.getAsJsonObject("params")["lessonId"].asString)
        // Consumed by the first read.
        val second = JsonParser.parseString(call("launchOption")).asJsonObject
        assertTrue(second["targetPage"] == null || second["targetPage"].isJsonNull)
    }

    @Test
    fun theAppBridgeAnswersTheGamesCalls() {
        val game = startGame("eva", "{}")

        val info = JsonParser.parseString(call("deviceAndAppInfo")).asJsonObject
        assertTrue(info["canPunchIn"].asBoolean)
        assertEquals(game.filesDir.absolutePath, info["baseDirectory"].asString)
        assertEquals(1, info.getAsJsonArray("aixAllowedProviders").size())

        // The loading page is hidden and the video view behind the game shown.
        val decor = game.window.decorView as ViewGroup
        val loading = (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<ImageView>().single()
        assertEquals(View.VISIBLE, loading.visibility)
        call("hideNativeLoadingPage")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, loading.visibility)

        // Hiding the game brings the home screen forward; exiting finishes the game.
        call("hideGameInterface")
        assertEquals(MainActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        call("exitGame")
        assertTrue(game.isFinishing)
    }

    @Test
    fun restartGameKillsTheGameAndRelaunchesTheSamePage() {
        val game = startGame("calendar", """{"month":3}""")

        call("restartGame")
        val restart = shadowOf(game).nextStartedActivity
        assertEquals(RestartGameActivity::class.java.name, restart.component!!.className)

        val screen = Robolectric.buildActivity(RestartGameActivity::class.java, restart).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val again = shadowOf(screen).nextStartedActivity
        assertEquals(GameActivity::class.java.name, again.component!!.className)
        assertEquals("calendar", again.getStringExtra(GameActivity.TARGET_PAGE))
        assertEquals("""{"month":3}""", again.getStringExtra(GameActivity.LAUNCH_PARAMS))
        assertTrue(screen.isFinishing)
    }

    private companion object {
        const val TAG = "cocos_bridge_tag"
    }
}
