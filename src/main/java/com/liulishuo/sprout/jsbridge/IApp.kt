package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonElement

/**
 * What [AppJsBridge] needs from the screen hosting the game: the game's host answers the app-level
 * calls of the game's script (loading mask, exit, restart, navigation, clipboard, device info).
 */
interface IApp {

    fun getDeviceInfo(): AppJsBridge.DeviceInfo

    fun restartGame()

    /** Shows (true) or hides (false) the native loading page above the game. */
    fun showMask(on: Boolean)

    /** Ends the game screen. */
    fun finishActivity()

    fun hideGameInterface()

    /** Brings the app forward and opens [url] there, leaving the game running behind. */
    fun navigateHideGame(url: String)

    /** Opens [url] and ends the game. */
    fun navigateAndFinish(url: String)

    fun getClipboardText(): String?

    fun launchOption(): JsonElement

    fun registerGameVisibleCallback(callback: GameVisibleCallback)

    fun showAppStoreScorePage()

    /***
     * 切换全屏状态
     */
    fun setFullScreen(on: Boolean)

    /***
     * 唤起Toast
     */
    fun showToast(toastMsg: AppJsBridge.ToastMsg)

    /** Switches the loading page's picture ("blue" or another). */
    fun changeLoadingImage(name: String)

    /***
     * 添加 游戏窗口的可视监听
     */
    interface GameVisibleCallback {
        fun isGameShow(isShow: Boolean)
    }
}
