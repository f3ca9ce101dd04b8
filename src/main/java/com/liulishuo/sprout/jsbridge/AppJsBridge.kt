/*
 * Exposes host-app operations to game script code. Each @JsMethod-annotated method forwards to the
 * injected IApp, and small data classes carry arguments in and results back. Most methods are
 * one-line delegations. getDeviceInfo overwrites canPunchIn with this bridge's own value before
 * returning, and showMaskPager may switch the loading image before showing the mask. Visibility
 * queries are asynchronous: isGameInterfaceShowing wraps the script Callback in
 * GameInterfaceCallback, which IApp invokes later with a JSON object.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.utils.SproutLog

/**
 * APP 交互相关接口
 */
class AppJsBridge(val app: IApp) : BaseSproutJsBridge() {

    @JsMethod("showToast")
    fun showToast(message: ToastMsg) = app.showToast(message)

    /**
     * 返回设备与应用信息
     */
    @JsMethod("deviceAndAppInfo")
    fun getDeviceInfo(): DeviceInfo {
        val deviceInfo = app.getDeviceInfo()
        // The flag from IApp is overwritten with this bridge's canPunchIn, which is fixed to true,
        // so scripts never see a false value here.
        deviceInfo.canPunchIn = canPunchIn
        SproutLog.d("AppJsBridge", "getDeviceInfo = $deviceInfo")
        return deviceInfo
    }

    /**
     * 显示原生加载页
     * @param data 其中的 "loadingType" 指定加载页类型
     */
    @JsMethod("showNativeLoadingPage")
    fun showMaskPager(data: JsonObject?) {
        // Null data or a missing "loadingType" key both give null here.
        val loadingType = data?.get("loadingType")?.asString
        SproutLog.i("AppJsBridge", "showMaskPager $loadingType")
        // A null or empty type keeps the current loading image, but the mask is still shown on the
        // next line in every case.
        if (!loadingType.isNullOrEmpty()) app.changeLoadingImage(loadingType)
        app.showMask(true)
    }

    /**
     * 隐藏原生加载页
     */
    @JsMethod("hideNativeLoadingPage")
    fun hideMaskPager() {
        SproutLog.i("AppJsBridge", "hideMaskPager")
        app.showMask(false)
    }

    /**
     * 重加载游戏
     */
    @JsMethod("restartGame")
    fun restartGame() = app.restartGame()

    /**
     * 退出游戏
     */
    @JsMethod("exitGame")
    fun exitGame() = app.finishActivity()

    // 读取剪贴板内容
    @JsMethod("getPasteboard")
    fun getPasteboard() = GetPasteboardResult(app.getClipboardText())

    /**
     * Calls navigateAndFinish with the URL, while navigateHideGame below calls
     * IApp.navigateHideGame with the same URL.
     */
    @JsMethod("navigate")
    fun navigate(param: NavigateParam) = app.navigateAndFinish(param.url)

    @JsMethod("navigateHideGame")
    fun navigateHideGame(param: NavigateParam) = app.navigateHideGame(param.url)

    /**
     * 设置游戏界面是否不透明
     */
    @JsMethod("setOpaque")
    fun setOpaque(param: SetOpaqueParam) = app.setFullScreen(param.isOpaque)

    /**
     * 通过回调返回游戏界面是否正在显示
     */
    @JsMethod("isGameInterfaceShowing")
    fun isGameInterfaceShowing(callback: Callback) =
            app.registerGameVisibleCallback(GameInterfaceCallback(callback))

    // 隐藏游戏界面
    @JsMethod("hideGameInterface")
    fun hideGameInterface() = app.hideGameInterface()

    // 显示应用商店评分页面
    @JsMethod("showAppStoreScorePage")
    fun showAppStoreScorePage() = app.showAppStoreScorePage()

    /**
     * 返回启动参数
     */
    @JsMethod("launchOption")
    fun launchOption(): JsonElement {
        // The element from IApp is passed back unchanged, with no wrapping data class.
        return app.launchOption()
    }

    /**
     * getDeviceInfo reads this value, so changing the getter changes the canPunchIn flag that
     * scripts receive.
     */
    val canPunchIn: Boolean
        get() = true

    /**
     * DeviceInfo 设备信息
     */
    data class DeviceInfo(val physicalMemory: Int,
                          val osVersion: String,
                          val wechatInstalled: Boolean,
                          val baseDirectory: String,
                          val isDevContents: Boolean,
                          val isGameDebugOn: Boolean,
                          val currentEnvironment: Int,
                          val inBetaTest: Boolean,
                          val hotPatchEnabled: Boolean,
                          val gameZipDownloadEnabled: Boolean,
                          val visionProtectModeEnabled: Boolean,
                          val aixAllowedProviders: List<String>,
                          var adaptType: Int,
                          var canPunchIn: Boolean = true,
                          var isSupportOpenGLES3: Boolean = false  // 是否支持 OpenGLES3
    ) : SPKeepable

    /** showToast 参数*/
    data class ToastMsg(val message: String) : SPKeepable

    /** getPasteboard 返回值 */
    data class GetPasteboardResult(val value: String?) : SPKeepable

    /**
     * isValidate is false only for an empty url, so a blank string such as " " still counts as
     * valid.
     */
    data class NavigateParam(val url: String) : Validatable, SPKeepable {
        override fun isValidate() = url.isNotEmpty()
    }

    /** setOpaque 参数 */
    data class SetOpaqueParam(val isOpaque: Boolean) : SPKeepable

    /**
     * 将游戏界面是否显示以 "isGameInterfaceShowing" 通过 [Callback.success] 返回
     * @see Callback
     */
    class GameInterfaceCallback(private val callback: Callback) : IApp.GameVisibleCallback {

        /**
         * Each visibility report from IApp triggers one success call. For example, isShow = false
         * sends {"isGameInterfaceShowing": false}.
         */
        override fun isGameShow(isShow: Boolean) {
            val jsonObj = JsonObject()
            jsonObj.addProperty("isGameInterfaceShowing", isShow)
            callback.success(jsonObj)
        }
    }
}
