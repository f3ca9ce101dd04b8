package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonElement

interface IApp {

    fun getDeviceInfo(): AppJsBridge.DeviceInfo

    fun restartGame()

    fun openPage(page: String)

    fun openUrl(url: String)

    fun getAppVersion(): String?

    fun launchOption(): JsonElement

    fun registerGameVisibleCallback(callback: GameVisibleCallback)

    fun showAppStoreScorePage()

    fun hideGameInterface()

    fun clearSession()


    /***
     * 保持屏幕常亮
     */
    fun setKeepScreenOn(isKeep: Boolean)


    /***
     * 切换全屏状态
     */
    fun setFullScreen(activated: Boolean)


    /***
     * 拷贝到剪切板
     */
    fun copyToClipboard(text: String)


    /***
     * 唤起Toast
     */
    fun showToast(message: AppJsBridge.ToastMsg)


    /***
     * 添加 游戏窗口的可视监听
     */
    interface GameVisibleCallback {
        fun isGameShow(isShow: Boolean)
    }
}
