/*
 * Exercises the speak pen connect flow, its detail page and the parent center's bind path in
 * Robolectric. SpeakPenConnectActivity shows a fragment in speakpen_fragment_content for the step
 * held by the shared SpeakPenConnectViewModel. The tests set that step on the view model, then
 * read the current fragment and every text it shows. One BackendServer in the companion serves the
 * whole class: it is pointed at before each test and stopped once after all of them. The bound-pen
 * test signs in, initialises Api and binds through SpeakPenManager before opening the detail page.
 */
package com.liulishuo.sprout.speakpen

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.aiedevice.jssdk.device.DeviceManager
import com.esp.iot.blufi.communiation.BlufiConfigureParams
import com.liulishuo.sprout.R
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.parentcenter.EarliestAixOrder
import com.liulishuo.sprout.parentcenter.PatriarchCenterModel
import com.liulishuo.sprout.parentcenter.contract.ParentCenterContract
import com.liulishuo.sprout.parentcenter.contract.ParentCenterPresenter
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.signInAndStore
import com.liulishuo.sprout.speakpen.connectspeakpen.ConnectNetworkFragment
import com.liulishuo.sprout.speakpen.connectspeakpen.LookUpDevicesFragment
import com.liulishuo.sprout.speakpen.connectspeakpen.SpeakPenConnectActivity
import com.liulishuo.sprout.speakpen.connectspeakpen.SpeakPenConnectViewModel
import com.liulishuo.sprout.speakpen.manager.SpeakPenManager
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 67-69: connecting a speak pen, its detail page and the pen account session started from
 * the parent center, where no pen (and no device SDK or device cloud) is there to answer; and a
 * pen bound at the backend, reported to the parent center and unbound from its detail page.
 */
@RunWith(RobolectricTestRunner::class)
class SpeakPenConnectTest {

    @Before
    fun pointTheAppAtTheBackend() {
        // initApi = false leaves Api as it is. The test that needs a signed-in Api calls Api.init
        // itself after signing in.
        backend.pointTheAppAtIt(initApi = false)
    }

    companion object {
        // One backend for the class: SpeakPenManager keeps the service it built for the first URL.
        private val backend = BackendServer()

        @JvmStatic
        @AfterClass
        fun stopBackend() {
            backend.stop()
        }
    }

    /**
     * Walks the fragment's view tree depth first and collects the text of every TextView, so a
     * message can be found whatever the layout.
     */
    private fun texts(fragment: Fragment): List<String> {
        val out = ArrayList<String>()
        fun walk(v: android.view.View) {
            if (v is TextView) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(fragment.requireView())
        return out
    }

    /**
     * The !! fails the test at once if the container holds no fragment.
     */
    private fun current(activity: SpeakPenConnectActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.speakpen_fragment_content)!!

    @Test
    fun theFlowStartsAtBluetoothAndTheSearchFindsNoPen() {
        val activity = Robolectric.buildActivity(SpeakPenConnectActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals("BlueBoothConnectFragment", current(activity).javaClass.simpleName)

        val viewModel = ViewModelProviders.of(activity).get(SpeakPenConnectViewModel::class.java)
        viewModel.setConnectStep(ConnectStep.FIND_DEVICE)
        ShadowLooper.idleMainLooper()
        // Moves the looper clock past SCAN_MILLIS, so the search's time limit runs out and the
        // fragment shows NO_DEVICE_TEXT.
        ShadowLooper.idleMainLooper(LookUpDevicesFragment.SCAN_MILLIS + 1, TimeUnit.MILLISECONDS)

        val fragment = current(activity)
        assertTrue(fragment is LookUpDevicesFragment)
        assertTrue(texts(fragment).contains(LookUpDevicesFragment.NO_DEVICE_TEXT))
    }

    @Test
    fun configuringThePenFailsWithTheDeviceSdksNoDeviceAndOffersANewSearch() {
        val activity = Robolectric.buildActivity(SpeakPenConnectActivity::class.java).setup().get()
        val viewModel = ViewModelProviders.of(activity).get(SpeakPenConnectViewModel::class.java)
        // getRemoteDevice needs a well-formed address; any valid one gives a device object to
        // configure.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        viewModel.setBluetoothDevice(device)
        viewModel.setConfigureParams(BlufiConfigureParams())

        // test() subscribes, awaitDone waits at most 5 s, and single() fails unless exactly one
        // error was emitted. That error is a ConfigureException with code -1.
        val error = viewModel.startConfigNetwork(activity).test().awaitDone(5, TimeUnit.SECONDS).errors().single()
        assertTrue(error is ConfigureException)
        assertEquals(-1, (error as ConfigureException).code)

        // Moving to CONNECT_NETWORK afterwards shows the failure text, and the activity stays
        // open.
        viewModel.setConnectStep(ConnectStep.CONNECT_NETWORK)
        idleUntil("the failure") {
            val f = activity.supportFragmentManager.findFragmentById(R.id.speakpen_fragment_content)
            f is ConnectNetworkFragment && texts(f).contains(ConnectNetworkFragment.FAILED_TEXT)
        }
        val fragment = current(activity)
        assertTrue(fragment is ConnectNetworkFragment)
        assertTrue(texts(fragment).contains(ConnectNetworkFragment.FAILED_TEXT))
        assertTrue(activity.isFinishing.not())
    }

    /** Job 67: the network picked from the scan list and the password typed for it reach the device SDK. */
    @Test
    fun theChosenNetworkAndTypedPasswordReachTheDeviceSdk() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The shadowed WifiManager reports one scan result, so the list has exactly one row.
        shadowOf(wifi).setScanResults(listOf(ScanResult().apply { SSID = "Home-5G" }))
        val activity = Robolectric.buildActivity(SpeakPenConnectActivity::class.java).setup().get()
        val viewModel = ViewModelProviders.of(activity).get(SpeakPenConnectViewModel::class.java)
        viewModel.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
        viewModel.setConnectStep(ConnectStep.SELECT_WIFI)
        ShadowLooper.idleMainLooper()

        // The list is the fragment view's second child. It is measured and laid out at 1080 by
        // 1920, because a RecyclerView creates no row views to click until it has been laid out.
        val list = (current(activity).requireView() as android.view.ViewGroup).getChildAt(1) as RecyclerView
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewById<android.view.View>(R.id.ll_wifi_item).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("s3cret-pass")
        // Keeps the current params object, so the wait below ends only when a new one has been
        // recorded.
        val before = DeviceManager.lastParams
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // !== compares references, so even a new object with equal fields counts as a new
        // configuration.
        idleUntil("the configuration") { DeviceManager.lastParams !== before }
        assertEquals("Home-5G", DeviceManager.lastParams!!.staSSID)
        assertEquals("s3cret-pass", DeviceManager.lastParams!!.staPassword)
    }

    @Test
    fun theDetailPageReportsThatThePenCannotBeReachedAndAFailedUnbindKeepsIt() {
        val activity = Robolectric.buildActivity(SpeakPenDetailActivity::class.java).setup().get()
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        val info = root.getChildAt(0) as TextView
        // Waits until the text leaves LOADING_TEXT. With no pen to answer, the page then shows
        // DETAIL_FAILED_TEXT.
        idleUntil { info.text != SpeakPenDetailActivity.LOADING_TEXT }
        assertEquals(SpeakPenDetailActivity.DETAIL_FAILED_TEXT, info.text.toString())

        // The root's second child starts the unbind. With nothing to unbind, a failure toast
        // appears and the page stays open.
        root.getChildAt(1).performClick()
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("解除绑定失败", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing.not())
    }

    @Test
    fun aBoundPenIsReportedToTheParentCenterAndItsDetailPageUnbindsIt() {
        backend.signInAndStore("13800000005")
        Api.init(RuntimeEnvironment.getApplication())
        // The connect flow's last step, once the device SDK has named the pen's serial number.
        assertTrue(SpeakPenManager.bind(BindSpeakPenRequest("SN20240005")).blockingFirst().success)

        // The parent center's state request (PatriarchDataSource builds the same service) now
        // reports the pen, and the presenter records it.
        val state = Api.createServiceForUrl(SpeakPenApi::class.java).getSpeakPenState()
        val hasPen = state.blockingFirst().hasTalkingPen
        assertTrue(hasPen)
        // Records the state the way the presenter would, so the detail page treats the pen as
        // bound.
        SpeakPenManager.setHasTalkingPen(hasPen)

        val activity = Robolectric.buildActivity(SpeakPenDetailActivity::class.java).setup().get()
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        root.getChildAt(1).performClick()
        // A successful unbind finishes the page. The manager and the server then both report no
        // pen.
        idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertTrue(SpeakPenManager.isBind().not())
        assertTrue(state.blockingFirst().hasTalkingPen.not())
    }

    @Test
    fun bindingFromTheParentCenterWithoutThePenCloudEndsInTheFailureToast() {
        val app = RuntimeEnvironment.getApplication()
        val loading = ArrayList<Boolean>()
        var opened = false
        // The fake view records every setLoading value in order and flips opened only if
        // showBindSuccess is called.
        val view = object : ParentCenterContract.View {
            override lateinit var presenter: ParentCenterContract.Presenter
            override fun setLoading(isLoading: Boolean) { loading += isLoading }
            override fun showContent() {}
            override fun showBindSuccess() { opened = true }
            override fun showCenterModel(patriarchCenterModel: PatriarchCenterModel?, isError: Boolean) {}
            override fun showEarliestAixOrder(order: EarliestAixOrder) {}
        }
        ParentCenterPresenter(view).bindSpeakPen(app)
        // Waits for the loading indicator to be shown and then hidden, exactly once each.
        idleUntil { loading == listOf(true, false) }

        assertEquals(listOf(true, false), loading)
        assertTrue(opened.not())
        // The failure surfaces as the get_speak_pen_detail_fail toast, and the bind-success view
        // is never opened.
        assertEquals(app.getString(R.string.get_speak_pen_detail_fail), ShadowToast.getTextOfLatestToast())
    }
}
