package com.liulishuo.sprout

import android.os.Looper
import backend.BackendServer
import com.google.gson.Gson
import com.liulishuo.dmp.report.DMP
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.api.AuthHandler
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.appPreferences
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The setup the tests that run the app against the backend stand-in share: pointing the app at
// it, signing in by SMS code and turning the main looper until the app's requests have come back.
// Each of those tests repeated it; kept here so they keep only their own setup.

private val http = OkHttpClient()

/**
 * Starts the backend (if not yet started) and points the app at it the way a configured
 * environment does: its base URL in the APP_ENVIRONMENT preference, read back into [Config].
 * With [initApi] the API clients are rebuilt for it (the application built them before the
 * environment was set); [auth], when given, then replaces the application's auth handler.
 * Returns the base URL.
 */
fun BackendServer.pointTheAppAtIt(auth: AuthHandler? = null, initApi: Boolean = true): String {
    val base = start()
    val app = RuntimeEnvironment.getApplication()
    app.appPreferences().edit().putString("APP_ENVIRONMENT", base).commit()
    Config.setEnvironment(app.appPreferences().getString("APP_ENVIRONMENT", "")!!)
    if (initApi) Api.init(app)
    auth?.let { Api.setAuthHandler(it) }
    return base
}

/**
 * Starts DMP again with the app's client sent to this backend: the DMP hosts are fixed in the
 * library, so this stands in for the name lookup that would find them.
 */
fun BackendServer.pointDmpAtIt(params: DMP.DMPInitParams = DMP.DMPInitParams(maxRetries = 0)) {
    val target = HttpUrl.parse(baseUrl)!!
    val client = Api.run { OkHttpClient.Builder().dmpValidToken() }.addInterceptor { chain ->
        val url = chain.request().url().newBuilder().scheme("http").host(target.host()).port(target.port()).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()
    DMP.init(RuntimeEnvironment.getApplication(), "sprout", params, client)
}

/**
 * Loads the remote app config from this backend, as the application's start does when the
 * environment names it (the application started before [pointTheAppAtIt] set it), and waits for it.
 */
fun BackendServer.loadTheAppConfig() {
    SproutAppConfig.applyEnvironment()
    idleUntil("the app config of $baseUrl") { SproutAppConfig.Route.getTeacherPublicityUrl().isNotEmpty() }
}

/** Signs [mobile] in by SMS code at the backend (its last code stands in for the SMS); returns the access token. */
fun BackendServer.signIn(mobile: String): String {
    fun post(path: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url(baseUrl + path)
            .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
        return http.newCall(request).execute().use { JSONObject(it.body()!!.string()) }
    }
    val challenge = post("/api/v2/initiate_auth", JSONObject()
        .put("authFlow", "SMS_CODE").put("smsCodeParams", JSONObject().put("mobile", mobile)))
    val result = post("/api/v2/respond_to_auth_challenge", JSONObject()
        .put("challengeType", "SMS_CODE").put("session", challenge.getString("session"))
        .put("smsResp", JSONObject().put("code", lastCodeFor(mobile))))
    return result.getJSONObject("authenticationResult").getString("accessToken")
}

/** Signs [mobile] in and stores the session the way the login does (token and user in [UserManager]); returns the token. */
fun BackendServer.signInAndStore(mobile: String): String {
    val token = signIn(mobile)
    UserManager.setToken(token)
    UserManager.setCurrentUser(Gson().fromJson(getWithToken("/users", token).toString(), User::class.java))
    return token
}

/** GETs [path] from the backend as the holder of [token]. */
fun BackendServer.getWithToken(path: String, token: String): JSONObject {
    val request = Request.Builder().url(baseUrl + path).header("token", token).build()
    return http.newCall(request).execute().use { JSONObject(it.body()!!.string()) }
}

/**
 * The auth handler of tests that sign in without [UserManager]: it hands the API client the
 * token the test set in [value], and a 401 clears it as the app's logout would.
 */
class TokenAuth : AuthHandler {
    var value: String? = null

    override fun getToken(): String? = value

    override fun logout() {
        value = null
    }
}

/** Turns the main looper until [done] holds (the app's requests run on other threads); fails after 60 s. */
fun idleUntil(what: String = "the condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
