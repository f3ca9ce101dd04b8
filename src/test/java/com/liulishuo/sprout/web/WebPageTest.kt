/*
 * Drives WebPageTest's activity, WebActivityNative, under Robolectric against a local
 * BackendServer. Each test builds the launch intent with WebActivityHelper.launch and starts the
 * activity from that intent. It then acts as the page by calling the objects registered on the
 * WebView directly: the web bridge under JsBridge.JS_INTERFACE_NAME and the game bridge under
 * GAME_INTERFACE. The app answers the page by evaluating scripts on the WebView. So the tests idle
 * the main looper until lastEvaluatedJavascript holds the expected callback name, and then pick
 * the answer out of that script. The backend is pointed at before each test and stopped after it.
 */
package com.liulishuo.sprout.web

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.liulishuo.coherence.bus.Bus
import backend.BackendServer
import com.liulishuo.lingoweb.JsBridge
import com.liulishuo.sprout.R
import com.liulishuo.sprout.getWithToken
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.signInAndStore
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.web.fragment.ModeOfPaymentFragment
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import com.liulishuo.sprout.TokenAuth
import com.liulishuo.sprout.signIn
import java.net.URLEncoder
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
import org.robolectric.shadows.ShadowToast

/**
 * The web page host (job 32) and the calls its page makes through the `AndroidJsBridge` object
 * (jobs 33-43), started the way the app starts it: [WebActivityHelper.launch] builds the intent,
 * the activity runs it, and the page's calls go through the interface the bridge added to the
 * WebView.
 */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {

    /**
     * JUnit creates a new test instance for each test, so every test gets its own server.
     */
    private val backend = BackendServer()
    /**
     * The backend's URL as pointTheAppAtIt returns it, used by tests that call the backend or the
     * game request proxy themselves.
     */
    private lateinit var base: String

    @Before
    fun pointTheAppAtTheBackend() {
        // A test that needs a signed-in app calls pointTheAppAtIt again with a TokenAuth.
        base = backend.pointTheAppAtIt(initApi = false)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    private fun launchIntent(url: String): Intent {
        // A plain activity exists only to launch from; Robolectric records the intent it starts
        // instead of running it.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The helper builds the intent from the URL and starts it from the given activity.
        WebActivityHelper.launch(url, from)
        // Takes back the intent the helper started.
        return shadowOf(from).nextStartedActivity
    }

    /**
     * Creates, starts and resumes the page activity from the same intent the app would use.
     */
    private fun start(url: String): WebActivityNative =
        Robolectric.buildActivity(WebActivityNative::class.java, launchIntent(url)).setup().get()

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.native_webview)

    /** What the page's script does: `AndroidJsBridge.invoke(method, params)`. */
    private fun invoke(activity: Activity, method: String, params: String? = null): String {
        // The shadow hands back the registered object with no static type. So invoke(String,
        // String) is looked up by reflection and called the way the page's script would call it.
        val page = shadowOf(webView(activity)).getJavascriptInterface(JsBridge.JS_INTERFACE_NAME)
        val result = page.javaClass.getMethod("invoke", String::class.java, String::class.java)
            .invoke(page, method, params) as String
        // Idling runs whatever the call posted to the main thread, such as view changes, finishing
        // and answer scripts, before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test
    fun launchOpensThePageWithItsConfig() {
        // The query carries isLandscape and isFullScreen; the asserts below show they give
        // landscape orientation and a hidden top bar.
        val intent = launchIntent("https://m.example.com/page?isLandscape=true&isFullScreen=1")
        assertEquals(WebActivityNative::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(WebActivityNative::class.java, intent).setup().get()
        val loaded = shadowOf(webView(activity)).lastLoadedUrl
        // The loaded URL keeps the original path and query and gains appVersion and channel
        // parameters.
        assertTrue(loaded, loaded.startsWith("https://m.example.com/page?"))
        assertTrue(loaded, loaded.contains("appVersion="))
        assertTrue(loaded, loaded.contains("channel="))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.web_topbar).visibility)
        // Both script objects are on the page: the web bridge and the game bridges.
        assertNotNull(shadowOf(webView(activity)).getJavascriptInterface(JsBridge.JS_INTERFACE_NAME))
        assertNotNull(shadowOf(webView(activity)).getJavascriptInterface(GAME_INTERFACE))
    }

    /** Runs the main looper until the page got a script starting with [prefix]. */
    private fun awaitScript(activity: Activity, prefix: String): String {
        var js: String? = null
        // Only the latest script is kept, so the condition is checked again after each idle and
        // stores the script it saw. js is non-null once the condition holds, which makes the !!
        // below hold.
        idleUntil("a script $prefix") { js = shadowOf(webView(activity)).lastEvaluatedJavascript; js?.contains(prefix) == true }
        return js!!
    }

    /** A game bridge call, `AndroidApiCocos.invoke(method, params, callback)`, and its answer. */
    private fun game(activity: WebActivityNative, method: String, params: String, callback: String): JsonObject {
        // The object registered under the game interface name is a WebJsBridgeManager, so invoke
        // can be called with its three arguments.
        val bridge = shadowOf(webView(activity)).getJavascriptInterface(GAME_INTERFACE) as WebJsBridgeManager
        bridge.invoke(method, params, callback)
        val js = awaitScript(activity, "$callback(")
        // For callback "cbNet" and a script "cbNet({...})", the index of "cbNet(" plus 5 + 1
        // points just past the opening parenthesis. lastIndexOf(")") then drops the closing one,
        // leaving the JSON argument.
        val start = js.indexOf("$callback(") + callback.length + 1
        return JsonParser.parseString(js.substring(start, js.lastIndexOf(")"))).asJsonObject
    }

    @Test
    fun pageConfiguresTheBarHandlesCloseNavigatesAndCloses() {
        val activity = start("https://m.example.com/page")
        // The title the page sends shows in the native bar's title view.
        invoke(activity, "configNavbar", """{"title":"Reading"}""")
        assertEquals("Reading", activity.findViewById<TextView>(R.id.title_view).text.toString())

        // With a close listener, back asks the page instead of closing.
        invoke(activity, "on.close", """{"listener":"onPageClose"}""")
        // Back is pressed while a close listener is registered.
        activity.findViewById<View>(R.id.back_view).performClick()
        assertFalse(activity.isFinishing)
        // The page is called through a script that assigns the listener name to f.
        assertTrue(awaitScript(activity, "onPageClose").contains("var f=onPageClose"))
        // Removes the listener so it no longer catches closing.
        invoke(activity, "off.close")

        // navigate builds sprout://webview?url=... and opens another page.
        invoke(activity, "navigate", """{"path":"webview","param":{"url":"https://m.example.com/next"}}""")
        // The new page is another WebActivityNative, read from the intents this activity started.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivityNative::class.java.name, next.component!!.className)

        invoke(activity, "closeWebview")
        // closeWebview finishes the activity directly, with no script to the page first.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun authDataAndWechatStateDescribeALoggedOutApp() {
        val activity = start("https://m.example.com/page")
        // getAuthData answers through invoke's return value rather than a script; nobody is signed
        // in, so token and login are empty strings.
        val auth = JsonParser.parseString(invoke(activity, "getAuthData")).asJsonObject
        assertEquals(Config.appId, auth["appId"].asString)
        assertEquals("", auth["token"].asString)
        assertEquals("", auth["login"].asString)
        // The answer is the string "false", not a JSON boolean.
        assertEquals("false", invoke(activity, "isWechatInstalled"))
    }

    /** Job 34: getAppInfo answers the page with the app's details, the bundled game's version among them. */
    @Test
    fun appInfoReachesThePageWithTheGameVersion() {
        val token = TokenAuth()
        // The backend is pointed at again with a TokenAuth, and its value is then set to the
        // signed-in user's token.
        backend.pointTheAppAtIt(token)
        token.value = backend.signIn("13800000007")
        val activity = start("https://m.example.com/page")
        invoke(activity, "getAppInfo", """{"success":"onAppInfo","error":"onAppInfoFailed"}""")
        // The app answers with a script that starts by binding the success callback.
        val js = awaitScript(activity, "var f=onAppInfo")
        assertTrue(js, js.startsWith("(function(){var f=onAppInfo;"))
        // The expected entry is the app's game-version label, a colon and "1.0.0". It is
        // URL-encoded the same way the script's payload is before searching.
        val version = activity.getString(R.string.app_info_game_version) + ":1.0.0"
        assertTrue(js, js.contains(URLEncoder.encode(version)))
    }

    @Test
    fun scanResultReachesThePageThatAskedForIt() {
        val activity = start("https://m.example.com/page")
        invoke(activity, "scanCode", """{"success":"onScanned","error":"onScanFailed"}""")
        // The result is published on the "scan_result" bus channel, where the scanner's result
        // would arrive. The check below finds "CODE-42" in quotes, so the surrounding spaces are
        // gone by the time it reaches the page.
        Bus.getDefault().channel("scan_result").value = " CODE-42 "
        val js = awaitScript(activity, "onScanned")
        assertTrue(js, js.contains("\"CODE-42\""))
    }

    @Test
    fun purchaseFromThePageEndsUnpaid() {
        val activity = start("https://m.example.com/page")
        // No sign-in and no order id here, so the app must create the order itself.
        invoke(activity, "purchase", """{"upc":"aix-year","success":"onPaid","error":"onPayFailed"}""")
        // The bundle is public; the order needs a signed-in user, so the page hears a failure.
        val js = awaitScript(activity, "var f=onPayFailed")
        // The failure script carries the error value 105.
        assertTrue(js, js.contains("105"))
    }

    /** Job 37 with the page's own order: "Pay now" in the chooser asks the billing stand-in to pay that order. */
    @Test
    fun payNowPaysThePagesOwnOrderWhichStaysUnpaid() {
        // A signed-in user is stored for the app, and the same token is used to create an order
        // over plain HTTP.
        val token = backend.signInAndStore("13800000004")
        val request = Request.Builder().url("$base/api/payment/orders").header("token", token)
            .post(RequestBody.create(MediaType.parse("application/json"), """{"upc":"aix-year"}""")).build()
        // The order's numeric orderId and its orderNumber are both handed to the page call below.
        val order = OkHttpClient().newCall(request).execute().use { JSONObject(it.body()!!.string()) }
        val activity = start("https://m.example.com/page")
        // ignoreCreateOrder with orderId and orderNumber makes the app pay this existing order
        // rather than create one.
        invoke(activity, "purchase", """{"upc":"aix-year","ignoreCreateOrder":true,"orderId":"${order.getInt("orderId")}",""" +
            """"orderNumber":"${order.getString("orderNumber")}","success":"onPaid","error":"onPayFailed"}""")

        // No payment mode from the page: the chooser opens once the bundle is loaded.
        var chooser: ModeOfPaymentFragment? = null
        idleUntil("the pay chooser") {
            // The chooser is found by its tag; a non-null view means it has been created and
            // shown.
            chooser = activity.supportFragmentManager.findFragmentByTag("ModeOfPaymentFragment") as? ModeOfPaymentFragment
            chooser?.view != null
        }
        // The bundle arrived: its loading spinner is gone.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingDialog).visibility)
        // Taps the chooser's pay button.
        chooser!!.requireView().findViewById<View>(R.id.tv_pay).performClick()
        // The backend records each pay request it gets; waiting on it keeps the following asserts
        // from running early.
        idleUntil("the pay request") { backend.received("payRequests").isNotEmpty() }
        val user = backend.getWithToken("/users", token).getString("id")
        // Exactly one pay request was made, for this user and the page's own order number.
        assertEquals(listOf(user to order.getString("orderNumber")), backend.received("payRequests"))
        // The stand-in answers unpaid: the page hears the failure.
        assertTrue(awaitScript(activity, "var f=onPayFailed").contains("105"))
    }

    @Test
    fun gameBridgesProxyRequestsShowToastsAndSetTheScreen() {
        val activity = start("https://m.example.com/page")
        // The game bridge proxies an HTTP GET to the backend; the reply's status field is
        // "success" when the request went through.
        val reply = game(activity, "request",
            """{"host":"$base/","path":"/laixpay/v1/bundles/aix-year","method":"get"}""", "cbNet")
        assertEquals(reply.toString(), "success", reply["status"].asString)

        // With requestIfNotGranted false the app only reports the permission; the test checks that
        // a status is present, not its value.
        val permission = game(activity, "getCameraPermission", """{"requestIfNotGranted":false}""", "cbCam")
        assertNotNull(permission["status"])

        val bridge = shadowOf(webView(activity)).getJavascriptInterface(GAME_INTERFACE) as WebJsBridgeManager
        // Neither call is awaited through its callback; the idle loops below run them.
        bridge.invoke("toast", """{"message":"saved"}""", "cbToast")
        bridge.invoke("setKeepScreenOn", """{"keepScreenOn":true}""", "cbLight")
        idleUntil("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
        // keepScreenOn is set on the WebView itself.
        assertTrue(webView(activity).keepScreenOn)
        // The page lets the screen go again.
        bridge.invoke("setKeepScreenOn", """{"keepScreenOn":false}""", "cbDark")
        // Turning it off is only seen after idling, so the test waits for it instead of asserting
        // at once.
        idleUntil("the screen to be let go") { !webView(activity).keepScreenOn }
    }

    /** Job 39: a top button the page places at y=300 shows over the page and reports its taps. */
    @Test
    fun aTopButtonLowOnThePageShowsAndAnswersItsTap() {
        val activity = start("https://m.example.com/page")
        val page = webView(activity)
        val top = activity.findViewById<ViewGroup>(R.id.overlay_top)
        // The WebView's parent holds the layers; a lower child index is drawn beneath a higher
        // one.
        val layers = page.parent as ViewGroup
        // Native video (the bottom overlay) lies beneath the page, the buttons above it.
        assertTrue(layers.indexOfChild(activity.findViewById(R.id.overlay_bottom)) < layers.indexOfChild(page))
        assertTrue(layers.indexOfChild(page) < layers.indexOfChild(top))

        val created = game(activity, "createTopButton",
            """{"width":120,"height":80,"image":"/sproutwebres/none.png","position":{"x":40,"y":300}}""", "cbCreate")
        val buttonId = created["data"].asJsonObject["buttonId"].asString
        val bridge = shadowOf(page).getJavascriptInterface(GAME_INTERFACE) as WebJsBridgeManager
        // The tap listener is registered before the button is shown, so a tap has a callback to
        // report to.
        bridge.invoke("onTopButtonTap", """{"buttonId":"$buttonId"}""", "cbTap")
        bridge.invoke("showTopButton", """{"buttonId":"$buttonId"}""", "cbShow")
        idleUntil("the button") { top.findViewWithTag<View>(buttonId) != null }
        // Measuring and laying out the window at 1080 by 1920 gives the button real bounds for
        // getGlobalVisibleRect.
        activity.window.decorView.apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }

        val button = top.findViewWithTag<View>(buttonId)
        val shown = Rect()
        assertTrue(button.getGlobalVisibleRect(shown))
        // The full 80 pixels show: the button spans y=300 to 380, inside the 1920-pixel window and
        // not clipped.
        assertEquals(80, shown.height())
        button.performClick()
        // The tap reaches the page through the callback registered with onTopButtonTap.
        val js = awaitScript(activity, "cbTap(")
        assertTrue(js, js.contains("success"))
    }

    private companion object {
        /**
         * The name under which the game bridge is registered on the WebView, and which the page's
         * scripts call.
         */
        const val GAME_INTERFACE = "AndroidApiCocos"
    }
}
