/*
 * Exercises the private cloud key-value storage through the API CloudSetting builds, against the
 * backend server, as a signed-in user. Writes carry a path, Base64 content, a force flag and the
 * version they were made from; reads return the content with its current version. Tests check
 * version counting, the empty read of a path never written, the conflict on a stale unforced
 * write, and the refusal without a token.
 */
package com.liulishuo.sprout.cloud

import backend.BackendServer
import com.liulishuo.sprout.TokenAuth
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.signIn
import com.liulishuo.sprout.utils.Config
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** The user's cloud key-value storage as the app's CloudSetting writes and reads it. */
@RunWith(RobolectricTestRunner::class)
class CloudApiTest {

    private val server = BackendServer()
    private val token = TokenAuth()

    @Before
    fun setUp() {
        // The token object is handed over first and filled by the sign-in after, so requests carry
        // the signed-in user.
        server.pointTheAppAtIt(token)
        token.value = server.signIn("13800000001")
    }

    @After
    fun tearDown() {
        server.stop()
        // Clears the environment the pointing set, so later tests start without it.
        Config.setEnvironment("")
    }

    /**
     * Content is sent as Base64 of the map's JSON, so stored and fetched content is compared as
     * the encoded string.
     */
    private fun encoded(map: Map<String, Any>): String =
        com.liulishuo.sprout.qiniuhelper.Base64.encode(com.google.gson.Gson().toJson(map).toByteArray())

    @Test
    fun aWrittenValueIsReadBackWithItsNewVersion() {
        val api = CloudSetting.api(CloudSetting.CloudType.Private)
        val content = encoded(mapOf("volume" to 3, "name" to "Tom"))

        // Forced write from version 0.
        val version = api.upload(CloudApi.UploadData("/settings", content, true, 0)).blockingGet().version
        val fetched = api.fetch("/settings").blockingGet()

        // The first write of a path gives version 1.
        assertEquals(1L, version)
        assertEquals(version, fetched.version)
        assertEquals(content, fetched.content)
        val decoded = String(com.liulishuo.sprout.qiniuhelper.Base64.decode(fetched.content))
        // Decoding gives the same JSON text, keys in the order written.
        assertEquals(JSONObject().put("volume", 3).put("name", "Tom").toString(), decoded)
    }

    @Test
    fun nothingStoredReadsAsEmptyContentAtVersionZero() {
        val fetched = CloudSetting.api(CloudSetting.CloudType.Private).fetch("/never-written").blockingGet()
        assertEquals("", fetched.content)
        assertEquals(0L, fetched.version)
    }

    @Test
    fun anUnforcedWriteFromAStaleVersionIsRefusedWithAConflict() {
        val api = CloudSetting.api(CloudSetting.CloudType.Private)
        api.upload(CloudApi.UploadData("/settings", encoded(mapOf("a" to 1)), true, 0)).blockingGet()
        // A second forced write: the stored version is now 2.
        api.upload(CloudApi.UploadData("/settings", encoded(mapOf("a" to 2)), true, 1)).blockingGet()

        val error = runCatching {
            // Unforced and claiming version 1 while the server holds 2.
            api.upload(CloudApi.UploadData("/settings", encoded(mapOf("a" to 9)), false, 1)).blockingGet()
        }.exceptionOrNull()

        assertTrue("$error", error is HttpException && error.code() == 409)
        // The refused write left the stored content unchanged.
        assertEquals(encoded(mapOf("a" to 2)), api.fetch("/settings").blockingGet().content)
        // A forced write (what CloudSetting sends) replaces it whatever the version.
        assertEquals(3L, api.upload(CloudApi.UploadData("/settings", encoded(mapOf("a" to 9)), true, 1)).blockingGet().version)
    }

    @Test
    fun withoutASignedInUserTheStorageIsRefused() {
        // Clearing the shared token makes the next request go without a user.
        token.value = null
        val error = runCatching { CloudSetting.api(CloudSetting.CloudType.Private).fetch("/settings").blockingGet() }.exceptionOrNull()
        assertTrue("$error", error is HttpException && error.code() == 401)
    }
}
