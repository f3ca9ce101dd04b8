/*
 * Checks that ZegoDocsViewManager's init rejects a config with an empty sign or a zero app id.
 * Both bad configs report through the listener straight away. After that, a complete config
 * reports 0 once the main looper has run, and a customized config set before that init is still
 * readable afterwards.
 */
package im.zego.zegodocs

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Setting up the documents of the live class: the docs manager starts the docs SDK from the
 * room's app id and sign, and refuses a config the SDK cannot start with.
 */
@RunWith(RobolectricTestRunner::class)
class ZegoDocsViewManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startsWithTheRoomsIdAndSignAndRefusesAnIncompleteConfig() {
        val codes = mutableListOf<Int>()
        val listener = object : IZegoDocsViewInitListener {
            override fun onInit(errorCode: Int) {
                codes += errorCode
            }
        }
        val manager = ZegoDocsViewManager.getInstance()

        manager.init(config(appID = 12345L, appSign = ""), listener)
        manager.init(config(appID = 0L, appSign = "0a1b2c3d"), listener)
        // The same code comes twice, with no looper idling, so both refusals are reported
        // synchronously.
        assertEquals("refused at once", listOf(2000002, 2000002), codes)

        codes.clear()
        manager.setCustomizedConfig("pptStepMode", "2")
        manager.init(config(appID = 12345L, appSign = "0a1b2c3d"), listener)
        // The success code is only checked after the main looper's pending tasks have run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0), codes)
        // The value set before init is still returned after a successful init.
        assertEquals("2", manager.getCustomizedConfig("pptStepMode"))
    }

    private fun config(appID: Long, appSign: String) = ZegoDocsViewConfig().apply {
        this.appID = appID
        this.appSign = appSign
        testEnv = true
        // Data and cache folders sit under the Robolectric application's own directories.
        dataFolder = File(app.filesDir, "zegodocs").absolutePath
        cacheFolder = File(app.cacheDir, "zegodocs").absolutePath
    }
}
