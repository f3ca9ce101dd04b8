/*
 * Drives the remote app config under Robolectric with a stub data source that serves a JSON string
 * or throws, and a listener that queues each load's outcome so the test can wait for it. The first
 * switch to develop loads the served JSON and reads a string, a filled-in url and two extra values
 * from the root. The second switch runs with the source offline, expects a failed load, and still
 * reads the previously loaded value; both loads ask for the same project and environment.
 */
package com.liulishuo.appconfig

import com.liulishuo.appconfig.core.AppConfig
import com.liulishuo.appconfig.core.AppConfigDataSource
import com.liulishuo.appconfig.core.OnAppConfigLoadedListener
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Remote app config: loaded per environment, read merged, and the cached copy used when loading fails. */
@RunWith(RobolectricTestRunner::class)
class AppConfigTest {

    @Test
    fun loadsTheEnvironmentsConfigAndFallsBackToTheCachedCopy() {
        // The data source reads this var on every load, so setting it to null later makes the next
        // load throw IOException.
        var remote: String? = """{
            "web_routes": {"sprout-hybrid.groupCodeAfterPay": {"url": "https://h5.example/group/:orderId?from=app"}},
            "api_bases": {"sprout": "https://api.example/"},
            "extra": {"common": {"flutterPlayerRate": 1.5}, "android": {"flutterPlayerRate": 2.0, "beta": true}}
        }"""
        val asked = mutableListOf<String>()
        // Loads finish asynchronously; polling this queue with a timeout is what orders the
        // assertions after each load.
        val loaded = LinkedBlockingQueue<Boolean>()
        AppConfig.init(AppConfig.Configuration(RuntimeEnvironment.getApplication(), "sprout").apply {
            setDataSource(object : AppConfigDataSource() {
                override fun loadConfig(environmentName: String, project: String): String? {
                    asked += "$project/$environmentName"
                    return remote ?: throw IOException("offline")
                }
            })
        })
        AppConfig.addOnAppConfigLoadedListener(object : OnAppConfigLoadedListener {
            override fun onConfigLoaded(source: String, success: Boolean) {
                loaded += success
            }
        })

        AppConfig.setEnvironment("develop")
        assertEquals(true, loaded.poll(10, TimeUnit.SECONDS))
        val root = AppConfig.getRoot()
        assertEquals("https://api.example/", root.getString("sprout"))
        // The expected url shows :orderId filled from the map and the leftover name entry appended
        // as a query parameter after the template's own one.
        assertEquals(
            "https://h5.example/group/42?from=app&name=x",
            root.getUrl("sprout-hybrid.groupCodeAfterPay", mapOf("orderId" to "42", "name" to "x"))
        )
        // flutterPlayerRate appears in both common and android sections, and the test expects the
        // common value; beta exists only in the android section and is still found.
        assertEquals(1.5, root.getObject("flutterPlayerRate"))
        assertEquals(true, root.getObject("beta"))

        remote = null
        AppConfig.setEnvironment("develop")
        assertEquals(false, loaded.poll(10, TimeUnit.SECONDS))
        // The failed load is expected to leave the earlier values readable.
        assertEquals("https://api.example/", AppConfig.getRoot().getString("sprout"))
        assertEquals(listOf("sprout/develop", "sprout/develop"), asked)
    }
}
