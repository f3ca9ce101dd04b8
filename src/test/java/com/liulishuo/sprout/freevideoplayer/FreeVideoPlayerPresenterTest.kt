/*
 * Checks that the free video player plays at once on Wi-Fi but asks first on mobile data. startOn
 * sets the shadow connectivity's active network, hands the presenter proxies that record every
 * call to its player and view, runs start, drains the main looper, releases, and keeps only the
 * prepare and showSwitchNetDialog calls.
 */
package com.liulishuo.sprout.freevideoplayer

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.jsbridge.GraphInfo
import com.liulishuo.sprout.utils.NetWatchdog
import io.reactivex.Single
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class FreeVideoPlayerPresenterTest {

    /** Starts the page on [networkType] and returns the calls that reached the view and the player. */
    private fun startOn(networkType: Int): List<String> {
        val connectivity: ConnectivityManager = RuntimeEnvironment.getApplication()
            .getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED)
        )
        val calls = mutableListOf<String>()
        // Each proxy call records its name and returns false for boolean, 0L for long and null
        // otherwise, so calls with primitive results do not fail on null.
        fun <T> recorder(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            calls += method.name
            when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        })
        val info = CommonApi.VideoInfo("1", "t", "http://127.0.0.1/v.mp4", "", 10,
            CommonApi.CategoryInfo(emptyList(), emptyList(), emptyList(), emptyList()), "")
        val dataSource = object : FreeVideoPlayerContract.DataSource {
            override fun getVideoInfoSingle(): Single<CommonApi.VideoInfo> = Single.just(info)
            // Share info never arrives, so only the video info drives the start.
            override fun getShareInfo(videoId: String): Single<GraphInfo> = Single.never()
        }
        val presenter = FreeVideoPlayerPresenter(dataSource, NetWatchdog.getInstance(),
            recorder(IVideoPlayer::class.java), recorder(FreeVideoPlayerContract.View::class.java))
        presenter.start()
        // Runs work the presenter posted to the main thread before the calls are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Released so each startOn begins from a fresh presenter.
        presenter.release()
        return calls.filter { it == "prepare" || it == "showSwitchNetDialog" }
    }

    @Test
    fun theVideoAsksBeforePlayingOnMobileDataAndNotOnWifi() {
        assertEquals(listOf("prepare"), startOn(ConnectivityManager.TYPE_WIFI))
        assertEquals(listOf("showSwitchNetDialog"), startOn(ConnectivityManager.TYPE_MOBILE))
    }
}
