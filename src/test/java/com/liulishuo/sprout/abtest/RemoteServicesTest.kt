package com.liulishuo.sprout.abtest

import android.os.Looper
import backend.BackendServer
import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.dmp.report.DMP
import com.liulishuo.sprout.UserExtra
import com.liulishuo.sprout.abtest.abtestbase.OnABChoiceCallBack
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.pointDmpAtIt
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.appPreferences
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The remote services the app reads its choices from: A/B test variations through the app's Api
 * client, DMP resource slots through DMPManager, and the remote app configuration.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteServicesTest {

    private val backend = BackendServer()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var base: String

    @Before
    fun pointTheAppAtTheBackend() {
        base = backend.start()
        app.appPreferences().edit().putString("APP_ENVIRONMENT", base).commit()
        Config.setEnvironment(app.appPreferences().getString("APP_ENVIRONMENT", "")!!)
    }

    @After
    fun stop() {
        backend.stop()
        Config.setEnvironment("")
    }

    /** Polls the main looper until [queue] has an element. */
    private fun <T> awaitOnMain(queue: LinkedBlockingQueue<T>): T {
        val deadline = System.currentTimeMillis() + 60_000
        while (queue.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return queue.poll()!!
    }

    private fun choice(name: String, default: String): String {
        val chosen = LinkedBlockingQueue<String>()
        val callbacks = listOf("local", "zego2").map { variation ->
            object : OnABChoiceCallBack(variation) {
                override fun resolveValue(): Any = variation
            }
        }.toTypedArray<OnABChoiceCallBack>()
        UserExtra.abTestClient.create(name, default, callbacks, true).doIt { chosen += this as String }
        return awaitOnMain(chosen)
    }

    /** Jobs 83 and 85: the variation the A/B service picks; an unknown test falls back to the default. */
    @Test
    fun abTestsRunTheVariationTheServicePicksElseTheDefault() {
        assertEquals("local", choice("aix_channel_auto_android_1", "zego2"))
        assertEquals("zego2", choice("no_such_test", "zego2"))
    }

    /** Job 82: a slot's contents reach the caller on the main thread, parsed into resource data. */
    @Test
    fun dmpSlotsArriveParsedOnTheMainThread() {
        // The DMP hosts are fixed in the library.
        backend.pointDmpAtIt(DMP.DMPInitParams(openLog = !Config.isProduction, maxRetries = 0))

        val results = LinkedBlockingQueue<Pair<Boolean, DMPManager.DMPResourceData?>>()
        DMPManager.getRemoteResource(listOf(10125), "home", callback = object : DMPDataCallback {
            override fun onSuccess(resourceData: DMPManager.DMPResourceData?, result: SuccessResult) {
                results += (Looper.myLooper() == Looper.getMainLooper()) to resourceData
            }

            override fun onError(errorResult: ErrorResult) {
                results += false to null
            }
        })
        val (onMain, data) = awaitOnMain(results)

        assertTrue(onMain)
        val item = DMPManager.findItem(10125, data!!)!!
        val content = JSONObject(item.contents.single().resourceContent)
        assertEquals("为你推荐 Level 1", content.getString("recommendTitle"))
        assertEquals(null, DMPManager.findItem(1, data))
    }

    /** Job 84: the remote config of the environment; its switches drive the app's getters. */
    @Test
    fun remoteAppConfigSwitchesTheAppsFeatures() {
        SproutAppConfig.init(app)
        val deadline = System.currentTimeMillis() + 60_000
        while (SproutAppConfig.getAixChannelConfigMode() != SproutAppConfig.AixChannelConfigMode.Show &&
            System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(SproutAppConfig.AixChannelConfigMode.Show, SproutAppConfig.getAixChannelConfigMode())
        // The build variant leaves beta off; the listed version turns it on.
        assertTrue(SproutAppConfig.isBetaEnabled())
    }
}
