package com.liulishuo.sprout.analytics

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import backend.BackendServer
import com.liulishuo.coherence.messenger.MessengerReceiver
import com.liulishuo.coherence.messenger.MessengerSender
import com.liulishuo.coherence.process.CallService
import com.liulishuo.coherence.process.CoherenceService
import com.liulishuo.coherence.process.ControlChannel
import com.liulishuo.coherence.process.MultiProcessHelper
import com.liulishuo.sprout.AdvanceLoadX5Service
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.api.applyCertPinner
import com.liulishuo.sprout.crashpad.MonitorCrashService
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.instrument.CoherenceHelper
import com.liulishuo.sprout.instrument.PayEvent
import com.liulishuo.sprout.launcher.LoginWayActivity
import com.liulishuo.sprout.network.OkHttpProvider
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.utils.DiskInspectorErrorDialogActivity
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.thanossdk.api.getApi
import com.liulishuo.thanossdk.api.getInternalApi
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.SensorsDataAPIEmptyImplementation
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.reactivex.schedulers.Schedulers
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowStatFs

/**
 * What SproutApplication's start sets up for analytics, monitoring and the processes: UMS events
 * of the other processes handed to UmsService (the main process's path is in CrashCaptureTest),
 * the Sensors SDK (its events after a sign-in are in StartAndLoginTest), Thanos logging to the
 * backend, the certificate pinner, the disk check, the web process's pay result reaching the main
 * process through CoherenceHelper, and the X5 preload staying off.
 */
// The Thanos SDK keeps the application of its first set-up in this JVM, so the Thanos test runs
// first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class StartInfrastructureTest {

    private val backend = BackendServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointTheAppAtTheBackend() {
        backend.pointTheAppAtIt(initApi = false)
    }

    @After
    fun stop() {
        backend.stop()
        ShadowApplication.setProcessName(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Job 78, other processes: Track hands events to UmsService, actions carry the last page. */
    @Test
    fun outsideTheMainProcessEventsGoToUmsServiceWithTheLastPage() {
        generateSequence { shadowOf(app).nextStartedService }.toList() // what the start started
        ShadowApplication.setProcessName("${app.packageName}:game")

        UmsHelper.trackPage("game", "cocos", mapOf("level" to "2"))
        UmsHelper.trackAction("finish", mapOf("page_name" to "result", "score" to "90"))

        val page = shadowOf(app).nextStartedService
        val action = shadowOf(app).nextStartedService
        assertEquals(UmsService::class.java.name, page.component!!.className)
        assertEquals("do_page", page.action)
        assertEquals("do_action", action.action)
        assertEquals("finish", action.getStringExtra("action"))
        assertEquals(
            mapOf("category" to "cocos", "page_name" to "result", "level" to "2", "score" to "90"),
            action.getSerializableExtra("params")
        )
    }

    /** Job 79: the start starts the Sensors SDK (the vendor's), which tracks the install once. */
    @Test
    fun theStartStartsSensorsAndTracksTheInstall() {
        assertFalse(SensorsDataAPI.sharedInstance() is SensorsDataAPIEmptyImplementation)
        assertTrue(app.sharedPreferences().getBoolean("isTrackInstall", false))
    }

    /**
     * Jobs 80 and 88: the start's monitoring and services; Thanos is live and, with the
     * environment set, uploads the app's log to the backend; X5 is not preloaded.
     */
    @Test
    fun aStartSendsTheLogToThanosAndLeavesTheX5PreloadOff() {
        assertTrue(getInternalApi()!!.isEnabled())
        // The start's Thanos setup, now with the environment pointTheAppAtTheBackend set.
        SproutLog.init(app, false, OkHttpClient.Builder().applyCertPinner())
        SproutLog.d("StartInfrastructureTest", "logged through Thanos")
        getApi().flushLogs()
        idleUntil("the log at the Thanos host") {
            backend.received("thanos").flatMap { it as List<*> }
                .any { String(it as ByteArray, Charsets.ISO_8859_1).contains("logged through Thanos") }
        }

        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.toString(), MonitorCrashService::class.java.name in started)
        assertFalse(started.toString(), AdvanceLoadX5Service::class.java.name in started)
    }

    /**
     * Job 85: the start installs the pinner, so the app's API and download clients refuse a pinned
     * host with another key, at its name and at the backup name they retry.
     */
    @Test
    fun thePinnedHostsRefuseAKeyNotPinned() {
        // A host on this machine with a certificate (for api.example.com, api.example.cn and
        // localhost) whose key the app's pin file does not hold.
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            StartInfrastructureTest::class.java.getResourceAsStream("/pinning/unpinned-host.p12").use { load(it, password) }
        }
        val serving = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(serving)
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            // The app's clients, trusting that certificate and finding every name on this machine,
            // so that only the pin tells the names apart.
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
                .trustManagers.single() as X509TrustManager
            for (appClient in listOf(Api.getOkHttpClient(), OkHttpProvider.createClientBuilder().build())) {
                val client = appClient.newBuilder()
                    .sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory, trust)
                    .dns { listOf(InetAddress.getLoopbackAddress()) }
                    .build()
                fun get(host: String) = client.newCall(Request.Builder().url("https://$host:${server.address.port}/").build()).execute()

                assertEquals(204, get("localhost").use { it.code() })
                // Refused at api.example.com, the client retries at its backup, which is refused too.
                val refused = assertThrows(SSLPeerUnverifiedException::class.java) { get("api.example.com") }
                assertEquals("no pinned public key in the certificate chain of api.example.cn", refused.message)
            }
        } finally {
            server.stop(0)
        }
    }

    /** Job 81: on a nearly full disk, the first screen the start brings up opens the disk dialog. */
    @Test
    fun theDiskDialogOpensOnALowDiskStart() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 10, 10)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10)
        // The system creates the manifest's providers when the process starts; Robolectric does
        // not, so the lifecycle one (which starts ProcessLifecycleOwner) is created here.
        val lifecycle = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
            .single { it.name == ProcessLifecycleOwnerInitializer::class.java.name }
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, lifecycle.authority)
        Robolectric.buildActivity(LoginWayActivity::class.java).setup()

        val started = mutableListOf<String?>()
        idleUntil("the disk dialog") {
            started += generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }
            DiskInspectorErrorDialogActivity::class.java.name in started
        }
    }

    /** Job 86: a payment the web process reports reaches the main process's pay listeners. */
    @Test
    fun theWebProcessPayResultReachesTheMainProcess() {
        val service = Robolectric.buildService(CoherenceService::class.java).create().get().onBind(Intent())!!
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CoherenceService::class.java), service)
        // The start registered the main process's receivers; with a service on this host it now
        // registers under the same name.
        MultiProcessHelper.a(app, CoherenceHelper.MAIN_PROCESS_NAME) {}
        idle()

        val peers = HashMap<String, IBinder>()
        val commands = mutableListOf<String>()
        val control = MessengerReceiver(ControlChannel::class.java, object : ControlChannel {
            override fun receiveBinders(binders: HashMap<String, IBinder>) = peers.putAll(binders)
        }, Schedulers.trampoline()).target()
        val messages = MessengerReceiver(CoherenceHelper.ChildProcessCommand::class.java, object : CoherenceHelper.ChildProcessCommand {
            override fun logout() {
                commands += "logout"
            }
        }, Schedulers.trampoline()).target()
        MessengerSender(CallService::class.java, service).asInterface()
            .registerProcess(CoherenceHelper.WEB_VIEW_PROCESS_NAME, control, messages)
        idle()

        val paid = mutableListOf<String>()
        val remove = PayEvent.addListener { paid += it }
        MessengerSender(CoherenceHelper.WebToMainChannel::class.java, peers.getValue(CoherenceHelper.MAIN_PROCESS_NAME),
            from = CoherenceHelper.WEB_VIEW_PROCESS_NAME).asInterface().sendPaySuccess("order-7")
        CoherenceHelper.broadcastSender.logout()
        idle()
        remove()

        // Each test's start registered the main receivers again in this JVM, hence distinct().
        assertEquals(listOf("order-7"), paid.distinct())
        assertEquals(listOf("logout"), commands)
    }
}
