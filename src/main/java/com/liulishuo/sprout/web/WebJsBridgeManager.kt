/*
 * Connects a WebView's JavaScript to a set of native bridges. The constructor enables JavaScript,
 * exposes this object to the page, and attaches every bridge to one shared evaluator under a
 * single tag, so page calls through invoke or invokeSync reach them via JsBridgeDispatcher.
 * Replies to the page are posted to the main thread. Each bridge queues teardown work in
 * disposables, which the host runs through runDisposables, and the host must pair onResume with
 * onPause so the headset receiver is registered and unregistered in step. Bridges that open local
 * files resolve names through searchPath, which accepts only names that stay inside one of the
 * provider's directories.
 */
package com.liulishuo.sprout.web

import android.app.Activity
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import com.liulishuo.lingococos2dx.jsbridge.BaseJsBridge
import com.liulishuo.lingococos2dx.jsbridge.JsBridgeDispatcher
import com.liulishuo.lingococos2dx.jsbridge.JsEvaluator
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingoweb.JsBridge
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.game.SearchPathProvider
import com.liulishuo.sprout.instrument.NewGradeServiceManager
import com.liulishuo.sprout.instrument.RecordManager
import com.liulishuo.sprout.jsbridge.AppConfigInfo
import com.liulishuo.sprout.jsbridge.AppConfigJsBridge
import com.liulishuo.sprout.jsbridge.AudioPlayerBridge
import com.liulishuo.sprout.jsbridge.AudioProcessBridge
import com.liulishuo.sprout.jsbridge.BaseSproutJsBridge
import com.liulishuo.sprout.jsbridge.CheckCameraPermission
import com.liulishuo.sprout.jsbridge.CheckNotificationPermission
import com.liulishuo.sprout.jsbridge.CheckPermissionBridge
import com.liulishuo.sprout.jsbridge.CheckRecordPermission
import com.liulishuo.sprout.jsbridge.DivaBridge
import com.liulishuo.sprout.jsbridge.DownloadJsBridge
import com.liulishuo.sprout.jsbridge.Downloader
import com.liulishuo.sprout.jsbridge.FileDownloader
import com.liulishuo.sprout.jsbridge.GameFileDownloadJsBridge
import com.liulishuo.sprout.jsbridge.GameZipDownloadJsBridge
import com.liulishuo.sprout.jsbridge.Log
import com.liulishuo.sprout.jsbridge.LogJsBridge
import com.liulishuo.sprout.jsbridge.MethodRealization
import com.liulishuo.sprout.jsbridge.NativeInfoBridge
import com.liulishuo.sprout.jsbridge.NetJsBridge
import com.liulishuo.sprout.jsbridge.NotificationPermission
import com.liulishuo.sprout.jsbridge.NotificationPermissionBridge
import com.liulishuo.sprout.jsbridge.OpenMiniProgram
import com.liulishuo.sprout.jsbridge.OpenWxMiniProgramJsBridge
import com.liulishuo.sprout.jsbridge.OverlayBridge
import com.liulishuo.sprout.jsbridge.ParentalGate
import com.liulishuo.sprout.jsbridge.ParentalGateJsBridge
import com.liulishuo.sprout.jsbridge.PlayerBridge
import com.liulishuo.sprout.jsbridge.RecordJsBridge
import com.liulishuo.sprout.jsbridge.Storage
import com.liulishuo.sprout.jsbridge.StorageJsBridge
import com.liulishuo.sprout.jsbridge.SyncMethodJsBridge
import com.liulishuo.sprout.jsbridge.SystemEventReceiver
import com.liulishuo.sprout.jsbridge.ThemeDownloadJsBridge
import com.liulishuo.sprout.jsbridge.ThemeDownloader
import com.liulishuo.sprout.jsbridge.ToastBridge
import com.liulishuo.sprout.jsbridge.TrackJsBridge
import com.liulishuo.sprout.jsbridge.WechatShareJsBridge
import com.liulishuo.sprout.jsbridge.WxShare
import com.liulishuo.sprout.jsbridge.ZipDownloader
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import java.io.IOException

class WebJsBridgeManager(
    controller: JsBridge.WebViewController,
    private val context: Activity,
    private val overlayView: ViewGroup,
    private val pathProvider: PathProviderWebBridge,
    private val pathSearcher: (Context, String) -> String,
    private val dealErrorPage: (Boolean) -> Unit,
    private val keepLight: (Boolean) -> Unit
) {

    /**
     * Adds the recorded-audio directory to the search directories; searchPath checks it third, and
     * the record bridge writes there through the grade service.
     */
    interface PathProviderWebBridge : SearchPathProvider {
        fun getRecordAudioPath(): String
    }

    /**
     * Teardown actions filled during init and run in insertion order by runDisposables.
     */
    private val disposables = mutableListOf<() -> Unit>()

    /**
     * Called by page JavaScript on a WebView background thread; the result, if any, is returned
     * later by evaluating script that uses the callback name.
     */
    @JavascriptInterface
    fun invoke(method: String?, params: String?, callback: String?) {
        JsBridgeDispatcher.dispatch(WEB_BRIDGE_TAG, method, params, callback)
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun invokeSync(method: String?, params: String?): String {
        return JsBridgeDispatcher.syncDispatch(WEB_BRIDGE_TAG, method, params)
    }

    fun runDisposables() {
        disposables.forEach {
            it()
        }
    }

    /**
     * WebView script evaluation must happen on the UI thread, while bridges may call evaluate from
     * any thread, so every script is posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val jsEvaluator = object : JsEvaluator {
        override fun evaluate(js: String) {
            mainHandler.post {
                controller.evaluateJavascript(js)
            }
        }
    }

    /**
     * Guards against registering twice on repeated onResume and against unregistering a receiver
     * that was never registered.
     */
    private var receiverRegistered = false
    private val systemEventReceiver = SystemEventReceiver()

    /**
     * One instance serves both WechatShareJsBridge and onResume, so a share started from the page
     * can be finished when the activity comes back to the foreground.
     */
    private val wxShare = WxShare(context, { pathProvider.getCourseDir() }, pathSearcher)

    fun onResume() {
        registerSystemReceiver()
        wxShare.finishShare()
    }

    fun onPause() {
        unregisterSystemReceiver()
    }

    private fun registerSystemReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true
            // Listens for wired headset plug events and Bluetooth headset connection changes.
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG)
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            context.registerReceiver(systemEventReceiver, intentFilter)
        }
    }

    private fun unregisterSystemReceiver() {
        if (receiverRegistered) {
            try {
                // The flag is cleared before the call, so if unregistering throws, the flag still
                // reads false and the next onResume registers again. The exception is only
                // reported.
                receiverRegistered = false
                context.unregisterReceiver(systemEventReceiver)
            } catch (e: Exception) {
                CrashReport.postCatchedException(e)
            }
        }
    }

    /**
     * Both paths are canonicalised, resolving "..", and the file's parent chain is walked up
     * looking for the base. For example, base /d/course with "a/b.mp3" reaches /d/course and
     * returns whether the file exists, but "../x" becomes /d/x, whose parents /d and / never
     * match, so it returns false. A canonicalisation IOException also gives false.
     */
    private fun existsInside(base: String, fileName: String): Boolean {
        return try {
            // Appending "." yields the canonical form of the base itself, so both sides are
            // compared in the same resolved form.
            val baseDir = File(base, ".").canonicalFile
            val file = File(base, fileName).canonicalFile
            var current: File? = file
            while (current != null) {
                if (current == baseDir) {
                    return file.exists()
                }
                current = current.parentFile
            }
            false
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Checks the directories in a fixed order and returns the first hit as an absolute path built
     * from the unresolved name, or null when no directory holds the file. It is shared by the
     * audio, audio process, player and overlay bridges.
     */
    private val searchPath: (String) -> String? = fun(fileName: String): String? {
        pathProvider.run {
            return when {
                existsInside(getUserDataDir(), fileName) ->
                    File(getUserDataDir(), fileName).absolutePath
                existsInside(getCourseDir(), fileName) ->
                    File(getCourseDir(), fileName).absolutePath
                existsInside(getRecordAudioPath(), fileName) ->
                    File(getRecordAudioPath(), fileName).absolutePath
                existsInside(getPatchAssetsDir(), fileName) ->
                    File(getPatchAssetsDir(), fileName).absolutePath
                existsInside(getThemeAssetsDir(), fileName) ->
                    File(getThemeAssetsDir(), fileName).absolutePath
                else -> null
            }
        }
    }

    init {
        controller.setJavaScriptEnabled(true)
        controller.addJavascriptInterface(this@WebJsBridgeManager, JS_INTERFACE_NAME)

        // Queues a detach for the given bridge so runDisposables tears it down.
        val disAble = { bridge: BaseJsBridge ->
            disposables.add {
                bridge.detach()
            }
        }

        // Every bridge uses the same evaluator and the same tag that invoke passes to the
        // dispatcher; a bridge under another tag would not receive this page's calls.
        val attach = { bridge: BaseJsBridge -> bridge.attach(jsEvaluator, WEB_BRIDGE_TAG) }


        // track
        disAble(attach(TrackJsBridge()))
        // log
        disAble(attach(LogJsBridge(Log("web_bridge_log"))))
        // native_info
        disAble(attach(NativeInfoBridge()))
        // storage
        disAble(attach(StorageJsBridge(Storage(context))))
        // record
        disAble(attach(RecordJsBridge({ pathProvider.getCourseDir() }, NewGradeServiceManager(context, RecordManager(), { pathProvider.getRecordAudioPath() }))))
        // net
        disAble(attach(NetJsBridge()))
        // downloader
        disAble(attach(DownloadJsBridge({ pathProvider.getCourseDir() }, Downloader(context))))
        // theme_downloader
        disAble(attach(ThemeDownloadJsBridge({ pathProvider.getThemeAssetsDir() }, ThemeDownloader(context))))
        // game_file_download
        disAble(attach(GameFileDownloadJsBridge({ pathProvider.getUserDataDir() }, FileDownloader(context))))
        // game_zip_download
        disAble(attach(GameZipDownloadJsBridge({ pathProvider.getPatchAssetsDir() }, ZipDownloader(context))))
        // check_permission
        disAble(attach(CheckPermissionBridge(CheckCameraPermission(), CheckRecordPermission(), CheckNotificationPermission(), context)))
        // check_permission_notification
        disAble(attach(NotificationPermissionBridge(NotificationPermission(), context)))
        // parental_gate
        disAble(attach(ParentalGateJsBridge(ParentalGate(context))))
        // syncMethod
        disAble(attach(SyncMethodJsBridge(MethodRealization(
            { pathProvider.getCourseDir() },
            { pathProvider.getPatchAssetsDir() },
            { pathProvider.getThemeAssetsDir() },
            { pathProvider.getUserDataDir() }
        ))))
        // open_wx_mini_program
        disAble(attach(OpenWxMiniProgramJsBridge(OpenMiniProgram(context))))
        // wechat_share
        disAble(attach(WechatShareJsBridge(wxShare)))
        // app_config
        disAble(attach(AppConfigJsBridge(AppConfigInfo())))
        // toast
        disAble(attach(ToastBridge(context)))
        // diva
        disAble(attach(DivaBridge()))
        // web view about
        disAble(attach(WebViewAboutBridge()))
        // audio player, stopped on dispose
        disAble(attach(AudioPlayerBridge { searchPath(it) }.also {
            // This block runs before attach, so stopAll is queued ahead of this bridge's detach
            // and audio stops first.
            disposables.add {
                it.stopAll()
            }
        }))

        // audio process
        disAble(attach(AudioProcessBridge { searchPath(it) }))

        // player, detached and released on dispose
        (attach(PlayerBridge(overlayView.findViewById<FrameLayout>(R.id.overlay_bottom)) { searchPath(it) }) as PlayerBridge).also {
            // This bridge is not passed to disAble; its single action detaches and then releases,
            // keeping both steps together and in that order.
            disposables.add {
                it.detach()
                it.releaseAll()
            }
        }
        // overlay
        disAble(attach(OverlayBridge(overlayView.findViewById<FrameLayout>(R.id.overlay_top)) { searchPath(it) }))
    }

    /**
     * An inner class, so its methods can reach mainHandler and the constructor's callbacks.
     */
    private inner class WebViewAboutBridge : BaseSproutJsBridge() {

        @JsMethod("enableErrorPage")
        fun enableErrorPage(params: EnableWebErrorPageP) {
            // Posted so the host callback always runs on the main looper, whatever thread the
            // dispatcher uses.
            mainHandler.post {
                dealErrorPage(params.enable)
            }
        }

        @JsMethod("setKeepScreenOn")
        fun setKeepScreenOn(params: SetKeepScreenOn) {
            mainHandler.post {
                // Passes the page's flag to the host's keep-screen-on callback.
                keepLight(params.keepScreenOn)
            }
        }
    }

    private data class EnableWebErrorPageP(
        val enable: Boolean
    ) : SPKeepable

    private data class SetKeepScreenOn(
        val keepScreenOn: Boolean
    ) : SPKeepable

    companion object {
        /**
         * Shared by invoke, invokeSync and every attach call, so dispatch from this WebView
         * reaches only the bridges attached here.
         */
        private const val WEB_BRIDGE_TAG = "web_bridge_tag"
        /**
         * The name under which page JavaScript sees this object and its invoke methods.
         */
        private const val JS_INTERFACE_NAME = "AndroidApiCocos"
    }
}
