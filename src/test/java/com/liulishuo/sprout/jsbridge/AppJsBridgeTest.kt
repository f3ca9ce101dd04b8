/*
 * Tests that script calls sent by name through JsBridgeDispatcher under TAG reach a fake IApp,
 * which records each host action as a string in calls. JUnit builds a new test instance for each
 * test, so each test attaches its own AppJsBridge to a JsEvaluatorCocos at construction, and the
 * @After method detaches it. call() dispatches by method name with optional JSON params and
 * returns the reply string. The tests check both the order of recorded actions and the JSON
 * replies parsed with Gson.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsBridgeDispatcher
import com.liulishuo.lingococos2dx.jsbridge.JsEvaluatorCocos
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The game's script calls the app through the Cocos dispatcher under `cocos_bridge_tag`, the way
 * the game host attaches [AppJsBridge]: each call reaches the host's [IApp].
 */
@RunWith(RobolectricTestRunner::class)
class AppJsBridgeTest {

    private val calls = mutableListOf<String>()

    /**
     * The fake host: each action method appends a tagged string to calls, and each value method
     * returns fixed data that the tests read back from the replies.
     */
    private val app = object : IApp {
        override fun getDeviceInfo() = AppJsBridge.DeviceInfo(
            2048, "15", false, "/files", false, false, 3, false, true, true, true,
            listOf("local"), 0, false, true
        )
        override fun restartGame() { calls += "restart" }
        override fun showMask(on: Boolean) { calls += "mask:$on" }
        override fun finishActivity() { calls += "finish" }
        override fun hideGameInterface() { calls += "hide" }
        override fun navigateHideGame(url: String) { calls += "navigateHide:$url" }
        override fun navigateAndFinish(url: String) { calls += "navigate:$url" }
        override fun getClipboardText(): String? = "copied"
        override fun launchOption(): JsonElement = JsonObject().apply { addProperty("page", "study") }
        // Reports the game as shown at once, on registration, rather than later.
        override fun registerGameVisibleCallback(callback: IApp.GameVisibleCallback) = callback.isGameShow(true)
        override fun showAppStoreScorePage() { calls += "score" }
        override fun setFullScreen(on: Boolean) { calls += "opaque:$on" }
        override fun showToast(toastMsg: AppJsBridge.ToastMsg) { calls += "toast:${toastMsg.message}" }
        override fun changeLoadingImage(name: String) { calls += "image:$name" }
    }

    /**
     * Built per test instance under TAG; detach() below undoes this attachment after each test.
     */
    private val bridge = AppJsBridge(app).attach(JsEvaluatorCocos(), TAG)

    @After
    fun detach() {
        bridge.detach()
    }

    /**
     * params stays null for methods that take no arguments; the reply is the dispatcher's
     * synchronous JSON string.
     */
    private fun call(method: String, params: String? = null) =
        JsBridgeDispatcher.syncDispatch(TAG, method, params)

    @Test
    fun scriptCallsReachTheGameHost() {
        val info = JsonParser.parseString(call("deviceAndAppInfo")).asJsonObject
        assertEquals(2048, info["physicalMemory"].asInt)
        assertEquals("local", info["aixAllowedProviders"].asJsonArray[0].asString)
        // The bridge always allows punch-in, whatever the host reported.
        assertTrue(info["canPunchIn"].asBoolean)

        call("showToast", """{"message":"hello"}""")
        // Per the expected list, this records the loading image and then mask:true;
        // hideNativeLoadingPage records mask:false.
        call("showNativeLoadingPage", """{"loadingType":"blue"}""")
        call("hideNativeLoadingPage")
        call("navigate", """{"url":"sprout://native/main"}""")
        call("navigateHideGame", """{"url":"sprout://web?url=x"}""")
        // setOpaque reaches the host's setFullScreen, so it is recorded as opaque:true.
        call("setOpaque", """{"isOpaque":true}""")
        call("exitGame")
        // The list must match in dispatch order, one entry per host action.
        assertEquals(
            listOf(
                "toast:hello", "image:blue", "mask:true", "mask:false", "navigate:sprout://native/main",
                "navigateHide:sprout://web?url=x", "opaque:true", "finish"
            ),
            calls
        )
        assertEquals("copied", JsonParser.parseString(call("getPasteboard")).asJsonObject["value"].asString)
        assertEquals("study", JsonParser.parseString(call("launchOption")).asJsonObject["page"].asString)
    }

    @Test
    fun invalidOrUnknownCallsAreRefused() {
        // An empty url fails validation and never reaches the host.
        val refused = JsonParser.parseString(call("navigate", """{"url":""}""")).asJsonObject
        assertEquals(Error.INVALID_PARAMS, refused["errorCode"].asInt)
        val unknown = JsonParser.parseString(call("noSuchMethod")).asJsonObject
        assertEquals(Error.METHOD_NOT_FOUND, unknown["errorCode"].asInt)
        // An empty calls list shows that neither refused call ran any host action.
        assertTrue(calls.isEmpty())
    }

    private companion object {
        const val TAG = "cocos_bridge_tag"
    }
}
