/*
 * Drives the app's Flutter channels the way Dart would. sendFromDart builds a MethodChannel on the
 * Dart side of FlutterBoost's engine messenger, so each call reaches whatever handler the app
 * registered under that channel name, and a Reply records which of the three outcomes came back.
 * callFromDart adds a wait: await turns the main looper for up to 60 s until the reply is done.
 * listenFromDart installs a Dart-side handler that collects what the app streams on an event
 * channel, then sends the "listen" call that starts the stream. Each test asserts replies,
 * activities started from host, or files written.
 */
package com.liulishuo.sprout.flutter

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import backend.BackendServer
import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.sprout.R
import com.liulishuo.sprout.freevideoplayer.FreeLessonVideoPlayerActivity
import com.liulishuo.sprout.photoupload.FlutterHelper
import com.liulishuo.sprout.photoupload.UploadPhotoActivity
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.setuppage.SetUpActivity
import com.liulishuo.sprout.utils.Config
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONObject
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
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Flutter side of the app as the application's start sets it up: FlutterBoost's engine starts
 * with the first activity and the app registers its channels on it; a call sent from the Dart end
 * of that engine's messenger reaches the app's bridge and its reply comes back. Flutter page links
 * go through PageRouter to the Flutter container activity.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterBridgeChannelsTest {

    /**
     * A fresh backend for each test instance; tearDown stops it.
     */
    private val server = BackendServer()
    /**
     * The backend's base URL as pointTheAppAtIt returns it; tests compare the reported hosts and
     * environment against it and build download URLs under it.
     */
    private lateinit var base: String
    /**
     * The activity the bridges act on: their launches show up in
     * shadowOf(host).nextStartedActivity, and finish_activity and the orientation call change this
     * activity.
     */
    private lateinit var host: FragmentActivity

    @Before
    fun setUp() {
        // Runs before the activity is built, so the hosts the channels report already start with
        // base, as theStartRegistersTheBridgesOnTheEngine checks.
        base = server.pointTheAppAtIt(initApi = false)
        // The first activity starts FlutterBoost's engine, which the application set up.
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** What the Dart side gets back from one call. */
    private class Reply {
        /**
         * Set by whichever callback runs; until then the call is still pending, as the photo test
         * relies on.
         */
        var done = false
        var success: Any? = null
        /**
         * Only the code is kept; the error message and details are dropped, since tests compare
         * codes alone.
         */
        var errorCode: String? = null
        var notImplemented = false
    }

    /**
     * Fails the test with "no reply to <method>" if no callback runs within await's 60 s.
     */
    private fun callFromDart(channel: String, method: String, arguments: Any?): Reply =
        sendFromDart(channel, method, arguments).also { reply -> await("reply to $method") { reply.done } }

    /** Sends a call from Dart without waiting for its reply. */
    private fun sendFromDart(channel: String, method: String, arguments: Any?): Reply {
        val reply = Reply()
        // The engine FlutterBoost started with the first activity in setUp.
        val engine = FlutterBoost.instance().engineProvider()
        // Built on dartSide, the channel sends toward the platform, so invokeMethod arrives at the
        // app's handler as if Dart had called it.
        MethodChannel(engine.dartExecutor.dartSide, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply.success = result
                reply.done = true
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply.errorCode = errorCode
                reply.done = true
            }

            override fun notImplemented() {
                reply.notImplemented = true
                reply.done = true
            }
        })
        // One pass runs handlers posted to the main thread; replies given during it are already
        // done on return, later ones need await.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        // Each pass idles the main looper so work finished on other threads can post its reply or
        // event back.
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Sleeps only while still pending, so a condition met by the idle ends the loop at
            // once.
            if (!done()) Thread.sleep(10)
        }
        // Past the deadline the loop ends and this assertion fails, naming what was awaited.
        assertTrue("no $what", done())
    }

    /** Listens to an event channel from Dart; the events it receives (an error one as FlutterException). */
    private fun listenFromDart(channel: String): List<Any?> {
        // The handler can append while await's predicate iterates the list; a copy-on-write list
        // lets that iteration run without ConcurrentModificationException.
        val events = CopyOnWriteArrayList<Any?>()
        // Messages the app sends to Dart on this channel name arrive here instead of at Dart code.
        FlutterBoost.instance().engineProvider().dartExecutor.dartSide.setMessageHandler(channel) { message, reply ->
            if (message != null) {
                // decodeEnvelope returns the payload of a success envelope and throws
                // FlutterException for an error one; the exception is stored so tests can read its
                // code. A null message is skipped.
                events.add(try { StandardMethodCodec.INSTANCE.decodeEnvelope(message) } catch (e: FlutterException) { e })
            }
            // Each message is acknowledged with an empty reply.
            reply.reply(null)
        }
        // Per the event channel protocol, the "listen" call starts the stream; the returned list
        // keeps growing as events come.
        callFromDart(channel, "listen", null)
        return events
    }

    /**
     * The bridges answer these calls with JSON text; a non-string success, or an error reply with
     * null success, throws here.
     */
    private fun json(reply: Reply) = JSONObject(reply.success as String)

    /** Job 44: the start registers the bridges on FlutterBoost's engine; dispose detaches them. */
    @Test
    fun theStartRegistersTheBridgesOnTheEngine() {
        assertNotNull(FlutterBoost.instance().platform())
        val hosts = json(callFromDart("com.liulishuo.sprout.fetch_host", "fetch_host", null))
        assertEquals(Config.apiHost, hosts.getString("apiHost"))
        assertTrue(hosts.getString("apiHost").startsWith(base))
        // A method the handler does not know is answered as not implemented rather than as an
        // error.
        assertTrue(callFromDart("com.liulishuo.sprout.fetch_host", "no_such_method", "{}").notImplemented)

        // After dispose the known method is not implemented either, which shows the handler was
        // detached, not just answering differently.
        FlutterRouterManager.dispose()
        assertTrue(callFromDart("com.liulishuo.sprout.fetch_host", "fetch_host", null).notImplemented)
    }

    /** Job 45: a Flutter link opens the Flutter container; exclusive routes in landscape. */
    @Test
    fun aFlutterLinkOpensTheFlutterContainer() {
        PageRouter.openNativePage(host, "sprout://flutter/LingoKids/LessonPage?lessonId=7")
        // Idles the main looper so the launch, if posted, reaches host before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val lesson = shadowOf(host).nextStartedActivity
        assertEquals(SproutBoostFlutterActivity::class.java.name, lesson.component!!.className)
        assertEquals("/LingoKids/LessonPage", lesson.getStringExtra("url"))
        assertTrue(lesson.getBooleanExtra("landscape", false))

        // A bare route opens the same container.
        PageRouter.openNativePage(host, "/MinePage/BabyInfo")
        shadowOf(Looper.getMainLooper()).idle()
        val babyInfo = shadowOf(host).nextStartedActivity
        assertEquals("/MinePage/BabyInfo", babyInfo.getStringExtra("url"))
        // The default of true makes this assertion prove the extra is present and false.
        assertFalse(babyInfo.getBooleanExtra("landscape", true))
    }

    /** Job 46: the general channel answers the environment and navigates natively. */
    @Test
    fun theMethodChannelAnswersAndNavigates() {
        // The environment the channel reports is the backend base URL set in setUp.
        assertEquals(base, callFromDart(METHOD, "get_app_environment", null).success)
        assertEquals("true", callFromDart(METHOD, "bind_phone", null).success)

        callFromDart(METHOD, "navigate", """{"url":"sprout://setup"}""")
        val setup = shadowOf(host).nextStartedActivity
        assertEquals(SetUpActivity::class.java.name, setup.component!!.className)
        assertEquals("2", setup.getStringExtra("SHOW_DAILY_LEARNING_REMIND"))

        // Finishes host, the activity the bridge holds.
        callFromDart(METHOD, "finish_activity", null)
        assertTrue(host.isFinishing)
    }

    /** Job 47: shared storage round trip, its refusals, and the config channels. */
    @Test
    fun storageAndConfigChannels() {
        // Both storage methods take key and value in JSON text; a stored value comes back under
        // "value".
        val stored = callFromDart(STORAGE, "update_shared_storage", """{"key":"k1","value":"v1"}""")
        assertEquals("true", stored.success)
        assertEquals("v1", json(callFromDart(STORAGE, "fetch_shared_storage", """{"key":"k1","value":""}""")).getString("value"))
        // An empty key, an unknown key and an empty value to store each get their own error code,
        // passed as a string.
        assertEquals("-1514", callFromDart(STORAGE, "fetch_shared_storage", """{"key":"","value":""}""").errorCode)
        assertEquals("-1513", callFromDart(STORAGE, "fetch_shared_storage", """{"key":"absent","value":""}""").errorCode)
        assertEquals("-1515", callFromDart(STORAGE, "update_shared_storage", """{"key":"k2","value":""}""").errorCode)

        // A host without NFC says so.
        assertFalse(json(callFromDart("com.liulishuo.sprout.common", "is_support_nfc", null)).getBoolean("result"))
        // An unknown web app config key answers an empty value, not an error.
        assertEquals("", json(callFromDart("com.liulishuo.sprout.app_config", "get_web_app_config", """{"key":"none"}""")).getString("value"))
        val setting = json(callFromDart("com.liulishuo.sprout.config", "get_config_setting", null))
        // The config setting reports the same environment as Config and, on this host, no WeChat.
        assertEquals(Config.currentEnvironment, setting.getInt("currentEnvironment"))
        assertFalse(setting.getBoolean("wechatInstalled"))
    }

    /** Job 48: payment stays unpaid; unknown bundles and pay types are refused. */
    @Test
    fun payIsRefusedWithoutAPayment() {
        // One known bundle with pay type 0 and type 7, then an unknown bundle with type 0; each is
        // refused with its own code.
        assertEquals("-1004", callFromDart(PAY, "pay", """{"bundleUpc":"aix-year","orderId":1,"type":0}""").errorCode)
        assertEquals("-1005", callFromDart(PAY, "pay", """{"bundleUpc":"aix-year","orderId":1,"type":7}""").errorCode)
        assertEquals("-1002", callFromDart(PAY, "pay", """{"bundleUpc":"no-such","orderId":1,"type":0}""").errorCode)
    }

    /** Job 49: sharing a web page without WeChat on the device answers "not installed". */
    @Test
    fun shareWithoutWeChatIsRefused() {
        // Every field of the share message is present, most empty; type 4 with a web page URL.
        val message = """{"imagePath":"","title":"t","description":"d","webPageUrl":"https://example.org",""" +
            """"thumbnailPath":"","videoUrl":"","audioUrl":"","miniProgramId":"","miniProgramPath":"","miniProgramType":0}"""
        // The message object is nested raw into the call's JSON, not as a quoted string.
        val reply = callFromDart("com.liulishuo.sprout.wechat_share", "call_share_method", """{"scene":0,"type":4,"message":$message}""")
        assertEquals("1512", reply.errorCode)
    }

    /** Jobs 51 and 52: without a connected music player the queries answer false; orientation. */
    @Test
    fun musicQueriesAndTheStatusBarChannel() {
        // With no player connected, is_playing is false and current_time is 0.
        assertFalse(json(callFromDart(MUSIC, "is_playing", null)).getBoolean("isPlaying"))
        assertEquals(0, json(callFromDart(MUSIC, "current_time", null)).getInt("time"))

        // The argument "landscapeRight" sets host's requested orientation to landscape.
        callFromDart("state_bar_status_manager", "Method_ChangeOrientation", "landscapeRight")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.requestedOrientation)

        // This channel takes a map, not JSON text; an empty page name is refused with the error
        // code "empty page name", and unknown methods are not implemented.
        assertEquals("empty page name", callFromDart("flutter.ums", "route", mapOf("pageName" to "")).errorCode)
        assertTrue(callFromDart("flutter.ums", "no_such_method", null).notImplemented)
    }

    /** Job 50: the photo channel shows the sheet; the album option opens the photo screen, which answers later. */
    @Test
    fun photoCropUploadOpensThePhotoScreen() {
        // Sent without waiting: the reply comes only after the photo screen has uploaded, which
        // this test never reaches.
        val reply = sendFromDart("com.liulishuo.sprout.photoCropUpload", "photo_crop_upload", null)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        // The album option closes the sheet and starts the photo screen.
        sheet.findViewById<View>(R.id.tv_add_from_album).performClick()
        assertFalse(sheet.isShowing)

        val photo = shadowOf(host).nextStartedActivity
        assertEquals(UploadPhotoActivity::class.java.name, photo.component!!.className)
        // Gallery type with clipping asked for; the defaults of 0 and false make both assertions
        // meaningful.
        assertEquals(UploadPhotoActivity.PHOTO_TYPE_GALLERY, photo.getIntExtra(UploadPhotoActivity.EXTRA_PHOTO_TYPE, 0))
        assertTrue(photo.getBooleanExtra(UploadPhotoActivity.EXTRA_NEED_CLIP, false))
        // The URL of the uploaded picture is the reply, sent by the photo screen.
        assertFalse(reply.done)
        // The pending reply waits in FlutterHelper.callback for the photo screen to answer.
        assertNotNull(FlutterHelper.callback)
    }

    /** Job 51: files and archives from the backend come down to the asked folder; events report them. */
    @Test
    fun theDownloadChannelDownloadsFromTheBackend() {
        // Listens before any download so no event is missed.
        val events = listenFromDart("com.liulishuo.sprout.download_event")
        val dir = File(host.cacheDir, "flutter-downloads").apply { mkdirs() }.absolutePath
        // An empty md5 is passed; extra is handed back unchanged in the events.
        val picture = """{"url":"$base/static/placeholder.png","dir":"$dir","uuid":"p1","md5":"","extra":"x"}"""
        callFromDart(DOWNLOAD, "download_start_no_unzip", picture)
        // Downloads run off the main thread, so the SUCCEED event is awaited while the looper
        // turns.
        await("picture download") { events.any { it.toString().contains("SUCCEED") } }
        // single also asserts only one success was reported; actionData holds the downloaded
        // file's path.
        val done = JSONObject(events.single { it.toString().contains("SUCCEED") } as String)
        assertEquals("p1", done.getString("uuid"))
        assertEquals("x", done.getString("extra"))
        val file = File(done.getString("actionData"))
        assertEquals(File(dir), file.parentFile)
        assertTrue(file.length() > 0)
        // download_check with the same arguments answers true once the file is there.
        assertEquals(true, callFromDart(DOWNLOAD, "download_check", picture).success)

        callFromDart(DOWNLOAD, "download_start", """{"url":"$base/static/words.zip","dir":"$dir/words","uuid":"z1","md5":"","extra":""}""")
        // The count includes the picture's success, so 2 means the archive finished too;
        // download_start unpacks it into the asked folder.
        await("archive download") { events.count { it.toString().contains("SUCCEED") } == 2 }
        assertEquals("apple\nbanana\n", File("$dir/words/words.txt").readText())

        // An ftp URL fails; the FAIL event with its uuid is checked right after the call, with no
        // wait.
        callFromDart(DOWNLOAD, "download_start", """{"url":"ftp://example.org/a.zip","dir":"$dir","uuid":"f1","md5":"","extra":""}""")
        assertTrue(events.any { it.toString().contains("FAIL") && it.toString().contains("f1") })
    }

    /** Job 51: the single audio player reports playing, paused and stopped; a missing file is an error. */
    @Test
    fun theAudioChannelsPlayAndStop() {
        // Status events from the single player come on this channel as JSON text.
        val status = listenFromDart("com.liulishuo.sprout.audioplayer_status")
        val audio = File(host.cacheDir, "a.mp3").absolutePath
        // Play answers result true for this path, and pause and stop answer the string "true".
        assertTrue(json(callFromDart(AUDIO, "play", """{"audioId":"$audio"}""")).getBoolean("result"))
        assertEquals("true", callFromDart(AUDIO, "pause", null).success)
        assertEquals("true", callFromDart(AUDIO, "stop", null).success)
        val names = status.map { JSONObject(it as String).getString("statusName") }
        // The names are printed if the check fails; other statuses may come too.
        assertTrue(names.toString(), names.containsAll(listOf("playing", "paused", "stop")))
        // The first status names the file that was played.
        assertEquals(audio, JSONObject(status.first() as String).getString("audioId"))

        val playbackStatus = listenFromDart("com.liulishuo.sprout.audioStatus")
        val missing = File(host.cacheDir, "missing.mp3").absolutePath
        // play_audio answers with the path it was given, while the failure comes separately:
        // exactly one error event, with code 1201, on the status channel.
        assertEquals(missing, callFromDart("com.liulishuo.sprout.audio", "play_audio", """{"filePath":"$missing"}""").success)
        assertEquals("1201", (playbackStatus.single() as FlutterException).code)
        // Pausing that audio is refused with 1204, while stopping it still succeeds.
        assertEquals("1204", callFromDart("com.liulishuo.sprout.audio", "pause_audio", """{"audioId":"$missing"}""").errorCode)
        assertEquals(true, callFromDart("com.liulishuo.sprout.audio", "stop_audio", """{"audioId":"$missing"}""").success)
    }

    /** Job 52: the permission channel answers the record and notification permissions' state. */
    @Test
    fun thePermissionChannelAnswersTheState() {
        // Permission 0 without asking: status 1 before RECORD_AUDIO is granted, 0 after.
        val record = """{"permission":0,"requestIfNotGranted":false}"""
        assertEquals(1, json(callFromDart(PERMISSION, "call_permission_method", record)).getInt("status"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(0, json(callFromDart(PERMISSION, "call_permission_method", record)).getInt("status"))
        val notification = """{"permission":1,"requestIfNotGranted":false}"""
        // Permission 1 answers status 0 here; an unknown permission number is refused with "-1".
        assertEquals(0, json(callFromDart(PERMISSION, "call_permission_method", notification)).getInt("status"))
        assertEquals("-1", callFromDart(PERMISSION, "call_permission_method", """{"permission":2}""").errorCode)
    }

    /** Job 72: a Flutter page opens the free lesson video player with its video. */
    @Test
    fun aFlutterPageOpensTheFreeLessonVideo() {
        // The JSON carries every VideoInfo field, including an empty category and a video under
        // the backend's base URL.
        callFromDart(
            METHOD, "open_playvideo_page",
            """{"id":"v1","title":"Apples","videoUrl":"$base/static/v1.mp4","coverImageUrl":"","durationSec":30,""" +
                """"category":{"ageRange":[],"scene":[],"theme":[],"difficulty":[]},"shareImageUrl":""}"""
        )
        val video = shadowOf(host).nextStartedActivity
        assertEquals(FreeLessonVideoPlayerActivity::class.java.name, video.component!!.className)
        // Building the player from the started intent without it finishing shows the intent
        // carries a video it can start with.
        val player = Robolectric.buildActivity(FreeLessonVideoPlayerActivity::class.java, video).setup().get()
        assertFalse(player.isFinishing)
    }

    /**
     * Channel names shared by several tests; names used once are written inline.
     */
    private companion object {
        const val METHOD = "com.liulishuo.sprout.method"
        const val STORAGE = "com.liulishuo.sprout.storage"
        const val PAY = "com.liulishuo.sprout.pay"
        const val MUSIC = "com.liulishuo.sprout.music_player_bridge"
        const val DOWNLOAD = "com.liulishuo.sprout.download_action"
        const val AUDIO = "com.liulishuo.sprout.audioplayer_single"
        const val PERMISSION = "com.liulishuo.sprout.permission"
    }
}
