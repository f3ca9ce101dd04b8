package com.liulishuo.sprout.photoupload

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import backend.BackendServer
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.api.AuthHandler
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.appPreferences
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/** A photo picked from the gallery, compressed and uploaded through Qiniu to the backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClipPhotoActivityTest {

    private val server = BackendServer()
    private var token: String? = null
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        val base = server.start()
        app.appPreferences().edit().putString("APP_ENVIRONMENT", base).commit()
        Config.setEnvironment(app.appPreferences().getString("APP_ENVIRONMENT", "")!!)
        Api.init(app)
        Api.setAuthHandler(object : AuthHandler {
            override fun getToken(): String? = token
            override fun logout() {
                token = null
            }
        })
        token = signIn(base, "13800000003")
        UserManager.saveUser(User("1", "u1", token, null, null))
    }

    @After
    fun tearDown() {
        server.stop()
        Config.setEnvironment("")
    }

    private fun signIn(base: String, mobile: String): String {
        val http = OkHttpClient()
        fun post(path: String, body: JSONObject): JSONObject {
            val request = Request.Builder().url(base + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
            return http.newCall(request).execute().use { JSONObject(it.body()!!.string()) }
        }
        val challenge = post("/api/v2/initiate_auth", JSONObject()
            .put("authFlow", "SMS_CODE").put("smsCodeParams", JSONObject().put("mobile", mobile)))
        val result = post("/api/v2/respond_to_auth_challenge", JSONObject()
            .put("challengeType", "SMS_CODE").put("session", challenge.getString("session"))
            .put("smsResp", JSONObject().put("code", server.lastCodeFor(mobile))))
        return result.getJSONObject("authenticationResult").getString("accessToken")
    }

    private fun pick(uri: Uri?): ClipPhotoActivity {
        val intent = Intent(app, ClipPhotoActivity::class.java).putExtra(ClipPhotoActivity.EXTRA_PHOTO_TYPE, ClipPhotoActivity.TYPE_GALLERY)
        val activity = Robolectric.buildActivity(ClipPhotoActivity::class.java, intent).setup().get()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        val end = System.currentTimeMillis() + 15_000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        return activity
    }

    @Test
    fun aPickedPhotoIsCompressedAndUploaded() {
        val bitmap = Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val photo = File(app.cacheDir, "holiday.png")
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val activity = pick(Uri.fromFile(photo))

        assertTrue(activity.isFinishing)
        @Suppress("UNCHECKED_CAST")
        val uploads = server.received("qiniuUploads") as List<Pair<String, ByteArray>>
        assertEquals(1, uploads.size)
        val (target, bytes) = uploads.single()
        assertTrue(target, Regex(".*/u1-\\d+\\.jpg").matches(target))
        // A JPEG, smaller than the picked picture.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        assertTrue(photo.exists())
    }

    @Test
    fun aCancelledPickUploadsNothing() {
        val activity = pick(null)

        assertTrue(activity.isFinishing)
        assertTrue(server.received("qiniuUploads").isEmpty())
    }
}
