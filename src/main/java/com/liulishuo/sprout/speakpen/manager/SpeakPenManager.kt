/*
 * Single entry point for the speak-pen feature: it sets up the device SDK once, keeps login and
 * binding flags in memory, and hands each device, account and login interface call to one of four
 * helper objects it owns. Backend calls for login info, bind and unbind go straight to a service
 * interface built by Api.createServiceForUrl. Both flags are plain fields changed only through
 * their setters, so they last as long as the process and are not stored anywhere.
 */
package com.liulishuo.sprout.speakpen.manager

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.aiedevice.basic.bean.ResultSupport
import com.aiedevice.bean.Result
import com.aiedevice.jssdk.StpSDK
import com.aiedevice.sdk.SDKConfig
import com.aiedevice.sdk.account.bean.LoginData
import com.esp.iot.blufi.communiation.BlufiConfigureParams
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.speakpen.BindSpeakPenModel
import com.liulishuo.sprout.speakpen.BindSpeakPenRequest
import com.liulishuo.sprout.speakpen.DeviceDetail
import com.liulishuo.sprout.speakpen.SpeakPenApi
import com.liulishuo.sprout.speakpen.SpeakPenInfoItem
import com.liulishuo.sprout.speakpen.SpeakPenLoginInfo
import com.liulishuo.sprout.speakpen.UnbindSpeakPenModel
import com.liulishuo.sprout.utils.Config
import io.reactivex.Observable

object SpeakPenManager : IJssdkDeviceManager, ISdkDeviceManager, IAccountManager, ILoginManager {
    private val speakPenApi: SpeakPenApi = Api.createServiceForUrl(SpeakPenApi::class.java)

    /**
     * In-memory login flag; written only by setLoggedIn and read only by getLoggedIn.
     */
    private var loggedIn: Boolean = false

    private var initialized = false

    private val accountManager = AccountManagerImpl()

    private val loginManager = LoginManagerImpl()

    private val jssdkDeviceManager = JssdkDeviceManagerImpl()

    private val sdkDeviceManager = SdkDeviceManagerImpl()

    fun init(context: Context) {
        // The flag is set before the SDK calls, so SDK init and environment choice run at most
        // once per process, and a throw inside them is not retried by a later init.
        if (initialized) return
        initialized = true

        StpSDK.getInstance().init(context, "lls.sdk")
        // Passes 2 to SDKConfig in production builds and 1 otherwise, as the numbers stand.
        SDKConfig.chooseEnvCfg(if (Config.isProduction) 2 else 1)
    }

    fun setLoggedIn(loggedIn: Boolean) {
        this.loggedIn = loggedIn
    }

    fun getLoggedIn() = loggedIn

    /**
     * Whether the user has a pen bound, as the backend's speak-pen state last said (the parent
     * center records it with [setHasTalkingPen]); in memory only, false until then.
     */
    @Volatile
    var isBindSpeakPen: Boolean = false
        private set

    fun setHasTalkingPen(hasTalkingPen: Boolean) {
        isBindSpeakPen = hasTalkingPen
    }

    /**
     * Same value as isBindSpeakPen, offered as a function.
     */
    fun isBind(): Boolean = isBindSpeakPen

    /** The parent center's name for [fetchLoginInfo]. */
    fun observeLoginInfo(): Observable<SpeakPenLoginInfo> = fetchLoginInfo()

    /** The parent center's name for [loginWithSigns]. */
    fun login(phoneSign: String, loginSign: String): Observable<LoginData> = loginWithSigns(phoneSign, loginSign)

    /**
     * These three return the service's Observable as is; bind and unbind do not touch
     * isBindSpeakPen, so callers must report the new state through setHasTalkingPen themselves.
     */
    fun fetchLoginInfo(): Observable<SpeakPenLoginInfo> = speakPenApi.getLoginInfo()

    fun unbind(): Observable<UnbindSpeakPenModel> = speakPenApi.unbind()

    fun bind(request: BindSpeakPenRequest): Observable<BindSpeakPenModel> = speakPenApi.bind(request)

    //region impl JssdkDeviceManager

    override fun startConfigure(
        context: Context,
        device: BluetoothDevice,
        params: BlufiConfigureParams
    ): Observable<Result> {
        // Pure delegation; every override below likewise passes straight to the helper for its
        // interface, adding no state or error handling.
        return jssdkDeviceManager.startConfigure(context, device, params)
    }

    //endregion

    //region impl SdkDeviceManager

    override fun deleteDevice(): Observable<ResultSupport> {
        return sdkDeviceManager.deleteDevice()
    }

    override fun getDeviceDetail(): Observable<DeviceDetail> {
        return sdkDeviceManager.getDeviceDetail()
    }

    override fun getDeviceHardwareInfo(): Observable<List<SpeakPenInfoItem>> {
        return sdkDeviceManager.getDeviceHardwareInfo()
    }

    override fun getDeviceList(): Observable<List<DeviceDetail>> {
        return sdkDeviceManager.getDeviceList()
    }

    //endregion

    //region impl AccountManager

    override fun setDeviceId(deviceId: String) {
        accountManager.setDeviceId(deviceId)
    }

    override fun setUserInfo(userId: String, token: String) {
        accountManager.setUserInfo(userId, token)
    }

    //endregion

    //region impl ILoginManager
    override fun loginWithSigns(phoneSign: String, loginSign: String): Observable<LoginData> =
        loginManager.loginWithSigns(phoneSign, loginSign)
    //endregion
}
