/*
 * Opens Flutter pages once the dynamically delivered Flutter library is ready. In the main
 * process, initialize registers a download callback that records one latency sample and sets up
 * FlutterBoost. dispatch builds a PrepareCallback whose three methods each post to the main thread
 * to show or dismiss the download dialog, report a failure, or launch the page intent. In the main
 * process that callback goes straight to FlutterDynamicManager.checkPrepared; in the web-view
 * process it is handed to CoherenceHelper and a message is sent to the main process. startTime and
 * latencyReported are shared between dispatch and the download callback.
 */
package com.liulishuo.sprout.flutter

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.flutter_dynamic_library.DownloadCallback
import com.liulishuo.flutter_dynamic_library.FlutterDynamicManager
import com.liulishuo.flutter_dynamic_library.PrepareCallback
import com.liulishuo.flutter_dynamic_library.PrepareCode
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.flutter.dynamic.DynamicLogger
import com.liulishuo.sprout.instrument.CoherenceHelper
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.AppUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.dismissDialog
import com.liulishuo.sprout.utils.showDialog

/**
 * Opens `sprout://flutter/<route>` pages: makes sure the Flutter archive is ready (showing the
 * download dialog meanwhile), then starts the Flutter page activity.
 */
object FlutterDispatcher {
    private const val TAG = "FlutterDispatcher"

    /**
     * Every PrepareCallback step in dispatch is posted through this handler, so dialog, toast and
     * activity work runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set only by the first dispatch call and stays 0 until then.
     */
    private var startTime: Long = 0L
    /**
     * Set once, so the latency event is sent at most once per process.
     */
    private var latencyReported: Boolean = false

    fun initialize(app: SproutApplication) {
        if (AppUtil.isMainProcess(app)) {
            SproutLog.d(TAG, "init")
            FlutterDynamicManager.init(app, false, object : DownloadCallback {
                override fun onFailure(e: Throwable) {
                    SproutLog.e(TAG, "preFetchFlutter onHookError", e)
                    SensorsEventHelper.createSensorEvent("flutter_dynamic_hook_fail")
                            .addString("error", Log.getStackTraceString(e))
                            .track()
                }

                override fun onSuccess() {
                    SproutLog.d(TAG, "preFetchFlutter onCompleted")
                    // Latency is measured only if a dispatch happened before the download
                    // finished, counted from the first dispatch.
                    if (!latencyReported && startTime != 0L) {
                        latencyReported = true
                        val duration = System.currentTimeMillis() - startTime
                        // Dividing by 1000f keeps fractional seconds, so 2500 ms becomes 2.5.
                        val seconds = duration / 1000.toFloat()
                        SensorsEventHelper.createSensorEvent("flutter_dispatch_latency")
                                .addNumber("durationInSeconds", seconds)
                                .track()
                    }
                    // FlutterBoost is set up only here, after a successful download.
                    FlutterRouterManager.initFlutterBoost(SproutApplication.instance)
                }
            })
            FlutterDynamicManager.setLogger(DynamicLogger())
        }
    }

    /**
     * Starts the archive download before any page is requested, so onSuccess above can run before
     * the first dispatch.
     */
    fun prefetch() {
        FlutterDynamicManager.startDownloadArchive()
    }

    /**
     * 确保 flutter_boost 的 flutterEngine 已经准备好。
     */
    fun ensureSyncPrepared(): Boolean {
        SproutLog.d(TAG, "ensureSynPrepare start ${FlutterBoost.instance().platform() == null}")
        var result = true
        // awaitPrepare is called only while FlutterBoost has no platform; otherwise the result is
        // true without calling it. A false result is tracked as a timeout event.
        if (FlutterBoost.instance().platform() == null) {
            result = FlutterDynamicManager.awaitPrepare()
            if (!result) {
                SensorsEventHelper.createSensorEvent("ensure_syn_prepared_timeout")
                        .track()
            }
            SproutLog.d(TAG, "ensureSynPrepare end ${FlutterBoost.instance().platform() == null}")
        }
        return result
    }

    /**
     * Always returns true. The page opens later, only when the callback gets onPrepared, and
     * failures show up only as a toast and events.
     */
    fun dispatch(context: Context, url: String, params: Map<String, Any>?, requestCode: Int? = -1): Boolean {
        if (startTime == 0L) {
            startTime = System.currentTimeMillis()
        }
        SensorsEventHelper.createSensorEvent("flutter_dispatch")
                .addString("url", url).addString("params", params?.entries?.joinToString() ?: "").track()
        SproutLog.d(TAG, "dispatch $url ${params?.entries?.joinToString()} $requestCode")
        val uri = Uri.parse(url)
        // Reassigned inside onDownloading so that onError and onPrepared can dismiss the same
        // dialog.
        var dialog: ArchiveDownloadDialog? = null
        val callback = object : PrepareCallback {
            override fun onDownloading() {
                SproutLog.d(TAG, "onDownloading")
                SensorsEventHelper.createSensorEvent("flutter_archive_downloading")
                        .addString("url", url).track()
                handler.post(object : Runnable {
                    override fun run() {
                        // The dialog needs a FragmentActivity's fragment manager. Other contexts
                        // get no dialog, but the page still opens on onPrepared.
                        if (context !is FragmentActivity) {
                            SproutLog.e(TAG, "context_not_support")
                            SensorsEventHelper.createSensorEvent("context_not_support")
                                    .addString("url", url).track()
                            return
                        }
                        // Repeated onDownloading calls, or a dialog already shown under the same
                        // tag, do not add a second dialog.
                        if (dialog != null || context.supportFragmentManager.findFragmentByTag("ArchiveDownloadDialog") != null) {
                            return
                        }
                        dialog = ArchiveDownloadDialog()
                        dialog?.setDismissListener(object : OnDialogDismissListener {
                            override fun dismiss() {
                                FlutterDynamicManager.clearPrepareCallback()
                            }
                        })
                        dialog?.showDialog(context.supportFragmentManager, "ArchiveDownloadDialog")
                    }
                })
            }

            override fun onError(code: PrepareCode, msg: String) {
                handler.post(object : Runnable {
                    override fun run() {
                        SproutLog.e(TAG, "onError $code $msg")
                        dialog?.let { it.dismissDialog() }
                        SensorsEventHelper.createSensorEvent("flutter_archive_error")
                                .addNumber("errorType", if (code == PrepareCode.HOOK_ERROR) 0 else 1)
                                .addString("message", msg).track()
                        ToastUtil.showShort(context, if (code == PrepareCode.HOOK_ERROR) "资源初始化出错" else "网络出错，请检查网络后再重试")
                    }
                })
            }

            override fun onPrepared() {
                handler.post(object : Runnable {
                    override fun run() {
                        dialog?.let { it.dismissDialog() }
                        SproutLog.d(TAG, "onPrepared")
                        val flutterRoutes = PageRouter.flutterRoutes
                        val exclusive = flutterRoutes[uri.path!!] ?: false
                        val intent = PageRouter.buildFlutterIntent(context, uri.path!!, params, exclusive)
                        if (context is Activity) {
                            // From an Activity the page starts for a result with requestCode,
                            // which defaults to -1.
                            context.startActivityForResult(intent, requestCode!!)
                        } else {
                            context.startActivity(intent)
                        }
                    }
                })
            }
        }
        // Any other process only logs an error; the callback is never called, so no page opens.
        if (AppUtil.isMainProcess(context)) {
            SproutLog.d(TAG, "mainProcess checkPrepared")
            FlutterDynamicManager.checkPrepared(callback)
        } else if (AppUtil.isWebviewProcess(context)) {
            SproutLog.d(TAG, "webProcess checkPrepared")
            // Here the callback is stored with CoherenceHelper, and senderWebToMain asks the main
            // process about readiness.
            CoherenceHelper.setPrepareCallback(callback)
            CoherenceHelper.senderWebToMain.send()
        } else {
            SproutLog.e(TAG, "unsupported process checkPrepared")
        }
        return true
    }

}
