package im.zego.zegodocs

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The documents of the live class: a docs view reports a file it cannot show, and waits for a
 * size before it lays pages out.
 */
@RunWith(RobolectricTestRunner::class)
class ZegoDocsViewTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The page image cache is sized from the memory the device has free; give it 512 MB. */
    @Before
    fun deviceHasFreeMemory() {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 512L shl 20 })
    }

    @Test
    fun fileTheDocsServiceCannotServeIsReportedAsALoadError() {
        val docsView = ZegoDocsView(app)
        docsView.setEstimatedSize(1600, 900)
        val codes = mutableListOf<Int>()

        docsView.loadFile("file-1", "", loadListener(codes))
        idle()

        assertEquals(1, codes.size)
        assertNotEquals(0, codes[0])
        assertEquals("file-1", docsView.fileID)
        assertEquals(0, docsView.pageCount)
    }

    @Test
    fun fileIsNotLoadedBeforeTheViewHasASize() {
        val docsView = ZegoDocsView(app)
        docsView.setEstimatedSize(0, 0)
        val codes = mutableListOf<Int>()

        docsView.loadFile("file-2", "key", loadListener(codes))

        assertEquals(listOf(2030004), codes)
    }

    private fun loadListener(codes: MutableList<Int>) = object : IZegoDocsViewLoadListener {
        override fun onLoadFile(errorCode: Int) {
            codes += errorCode
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
