/*
 * Runs a full-screen QR and CODE_128 scanner screen that reads codes from the camera preview or
 * from an image picked in the gallery, and hands the decoded text back to its caller. The surface
 * callbacks drive the camera: surfaceCreated opens a fresh CameraManager and ScannerHandler, and
 * surfaceDestroyed tears both down. Camera and gallery results both end in handleDecode. In normal
 * mode, handleDecode checks the text against the external link rules and returns it through
 * setResult. In web mode, it forwards the text to CoherenceHelper. A rejected camera or gallery
 * result stops scanning and restarts it two seconds later through restartScanRunnable.
 */
package com.liulishuo.sprout.qrcode

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.SurfaceHolder
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.instrument.CoherenceHelper
import com.liulishuo.sprout.qrcode.camera.CameraManager
import com.liulishuo.sprout.qrcode.decode.ScannerHandler
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.PermissionHelper
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.liulishuo.thanossdk.ThanosActivityLifeCycle
import com.liulishuo.thanossdk.utils.TimeUtils
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import kotlinx.android.synthetic.main.activity_scanner.*
import java.lang.ref.WeakReference
import java.util.EnumSet
import java.util.UUID

class ScannerActivity :
    Activity(),
    SurfaceHolder.Callback {

    /**
     * Barcode formats handed to each new ScannerHandler; filled in initData, so it stays null
     * until onCreate runs.
     */
    private var decodeFormats: Collection<BarcodeFormat>? = null

    private var cameraManager: CameraManager? = null
    private var scannerHandler: ScannerHandler? = null
    private var beepManager: BeepManager? = null
    /**
     * Read once from the launching intent; when true, handleDecode skips link checking and sends
     * every result, even a null one, to the web side instead of setResult.
     */
    private var isCallBackToWeb = false
    /**
     * Set only after a valid result is returned, so finish plays the custom exit animation only on
     * success and not on cancel or give-up.
     */
    private var hasSetResult = false
    /**
     * Kept so onDestroy can cancel a gallery decode that is still running.
     */
    private var handleQRCodeTask: HandleQRCodeTask? = null
    /**
     * A single shared instance, so surfaceDestroyed can remove a pending delayed restart queued by
     * handleDecode.
     */
    private val restartScanRunnable = Runnable { startScan() }

    private val externalLinkRule = SproutAppConfig.getExternalLinkRule()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The page id must be built before the first dispatch call, because the lateinit property
        // is read by every later lifecycle dispatch; for example, it looks like
        // "qrcode.ScannerActivity#12345#<uuid>".
        thanos_random_page_id_activity_sakurajiang = localClassName + "#" +
                hashCode() +
                "#" +
                UUID.randomUUID().toString()
        ThanosActivityLifeCycle.dispatchActivityCreated(
                this,
                TimeUtils.currentTimeMicros(),
                thanos_random_page_id_activity_sakurajiang
        )
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_scanner)
        // Defaults to false, so a plain launch without the extra uses the link-checked setResult
        // path.
        isCallBackToWeb = intent.getBooleanExtra(EXTRA_CALL_BACK_TO_WEB, false)
        initData()
    }

    private fun initData() {
        decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128)
        beepManager = BeepManager(this)

        // Registering here means the camera opens only once the surface exists, through
        // surfaceCreated.
        surface_scan.holder.addCallback(this)
        rl_scan_cancel.setOnClickListener { view ->
            finish()
            HookActionEvent.trackViewClick(view)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        scan_view.setOnScanClickListener(object : ScannerView.OnScanClickListener {
            override fun onScanAlbumClick() {

                // From Android 13 on, no storage permission is requested before opening the
                // picker. Older versions go through PermissionHelper first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    SensorsEventHelper
                        .createSensorEvent("LearnTabPhotosClick")
                        .addBoolean("success", true)
                        .track()

                    @Suppress("INLINE_FROM_HIGHER_PLATFORM")
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                        .apply { setType("image/*") }
                    startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE)
                } else {
                    PermissionHelper.requestPermission(
                            this@ScannerActivity,
                            REQUEST_CODE_PERMISSION,
                            arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ),
                            object : PermissionHelper.CallBack {
                                override fun onAllGranted() {
                                    SensorsEventHelper
                                        .createSensorEvent("LearnTabPhotosClick")
                                        .addBoolean("success", true)
                                        .track()
                                    @Suppress("INLINE_FROM_HIGHER_PLATFORM")
                                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                                        .apply { setType("image/*") }
                                    startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE)
                                }

                                override fun onPermissionsResult(permissions: Array<PermissionHelper.PermissionResult>) {
                                    SensorsEventHelper
                                        .createSensorEvent("LearnTabPhotosClick")
                                        .addBoolean("success", false)
                                        .track()
                                    // Only the first permission's notAsk flag decides whether the
                                    // settings dialog is shown; if the user simply denied it,
                                    // nothing else happens and scanning continues.
                                    val isNotAsk = permissions[0].notAsk
                                    if (isNotAsk) {
                                        // The dialog can't be cancelled, so the user must either
                                        // open app settings or give up, which closes the scanner.
                                        AlertDialog.Builder(this@ScannerActivity)
                                            .setTitle(getString(R.string.can_not_open_gallery))
                                            .setMessage(getString(R.string.can_not_open_gallery_hint))
                                            .setPositiveButton(
                                                    getString(R.string.go_for_setup),
                                                    DialogInterface.OnClickListener { dialog, which ->
                                                        val intent = Intent(
                                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                                Uri.parse("package:$packageName")
                                                        ).apply {
                                                            addCategory(Intent.CATEGORY_DEFAULT)
                                                            // This replaces any earlier flags and starts the
                                                            // settings screen in a new task, since it is
                                                            // launched from a dialog.
                                                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                                        }
                                                        startActivity(intent)
                                                        dialog.dismiss()
                                                        SensorsDataAutoTrackHelper.trackDialog(dialog, which)
                                                    }
                                            )
                                            .setNegativeButton(
                                                    getString(R.string.give_up),
                                                    DialogInterface.OnClickListener { dialog, which ->
                                                        dialog.dismiss()
                                                        finish()
                                                        SensorsDataAutoTrackHelper.trackDialog(dialog, which)
                                                    }
                                            )
                                            .setCancelable(false)
                                            .create().showDialog()
                                    }
                                }
                            }
                    )
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked; any return carrying a non-null URI starts a background
        // decode, while a cancelled picker usually returns no data and is ignored.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && data != null && data.data != null) {
            // A new task is made for each pick. The previous one is not cancelled, and only the
            // latest is kept for onDestroy.
            handleQRCodeTask = HandleQRCodeTask(
                    WeakReference(this)
            )
            handleQRCodeTask?.execute(data.data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the grant result so PermissionHelper can call the CallBack registered in
        // onScanAlbumClick for this request code.
        PermissionHelper.handlePermissionResult(
                this,
                requestCode,
                permissions,
                grantResults
        )
    }

    ///////////////////////////////////////////////////////////////////////////
    // 以下是二维码扫描相关代码
    ///////////////////////////////////////////////////////////////////////////

    private fun startScan() {
        // A new CameraManager is created for each start, because stopScanning closes the driver
        // but keeps the old instance.
        cameraManager = CameraManager(this)
        initCamera(surface_scan.holder)

        // Turned on again here because stopScanning closes the beep manager.
        beepManager?.prepare()
        scan_view?.startIndicatorAnimation()
    }

    /**
     * Order matters: the decode handler is stopped before the camera driver is closed, so no
     * decode runs against a closed camera. Errors from quitting are swallowed so teardown always
     * continues.
     */
    private fun stopScanning() {
        runCatching {
                scannerHandler?.quitSynchronously()
            }
        // Cleared so initCamera builds a new ScannerHandler bound to the next CameraManager.
        scannerHandler = null
        cameraManager?.closeDriver()
        beepManager?.close()
        scan_view?.onPause()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Drops a pending restart so startScan can't run after the surface is gone.
        scan_view?.removeCallbacks(restartScanRunnable)
        stopScanning()
        scan_view?.onCancel()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        startScan()
    }

    private fun initCamera(surfaceHolder: SurfaceHolder?) {
        // Throwing here keeps openDriver from ever getting a null surface.
        if (surfaceHolder == null) {
            throw IllegalStateException("No SurfaceHolder provided")
        }

        // A local copy allows a smart cast. A null manager or one that is already open means a
        // repeated surface callback, so nothing is opened twice.
        val cameraManager = cameraManager
        if (cameraManager == null || cameraManager.isOpen) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?")
            return
        }

        try {
            this.cameraManager?.openDriver(surfaceHolder)
            // The handler is created only after openDriver succeeds. If opening throws, the user
            // just sees a toast and the handler stays null.
            if (scannerHandler == null) {
                scannerHandler = ScannerHandler(
                        this,
                        decodeFormats,
                        "utf-8",
                        cameraManager
                )
            }
        } catch (e: Exception) {
            // 相机不可用时会抛出异常
            ToastUtil.showShort(this, getString(R.string.camera_can_not_use))
            Log.w(TAG, e)
        }
    }

    /**
     * Gets results from the gallery task, with isFromGallery true, and from other callers, where
     * it defaults to false. The beep plays on every result, valid or not.
     */
    fun handleDecode(data: String?, isFromGallery: Boolean = false) {
        SproutLog.d(TAG, "handDecode: $data")
        beepManager?.playBeep()
        if (!isCallBackToWeb) {
            // Surrounding whitespace is trimmed both for the check and for the returned value. A
            // null or empty string always counts as invalid.
            if (!data.isNullOrEmpty() &&
                UrlUtil.isSafeLink(
                        data.trim(),
                        externalLinkRule.hostBlackList,
                        externalLinkRule.hostWhiteList,
                        externalLinkRule.wildcardDomainWhiteList
                )
            ) {
                trackScanResult(data, isSuccess = true, isFromGallery)
                val intent = Intent()
                // The caller reads the trimmed text from the "result" extra, and the result code
                // is the same constant used to launch the screen.
                setResult(REQUEST_CODE_SCAN, intent.putExtra("result", data.trim()))
                hasSetResult = true
                finish()
            } else {
                // 扫描结果不合法
                trackScanResult(data, false, isFromGallery)

                if (isFromGallery) {
                    ToastUtil.showShort(this, getString(R.string.can_not_recognize_result))
                } else {
                    ToastUtil.showShort(this, getString(R.string.can_not_resolve_result))
                }

                stopScanning()
                // For example, a rejected camera scan shows a toast, shuts the camera, then
                // restarts it with a fresh CameraManager 2000 ms later.
                scan_view.postDelayed(restartScanRunnable, 2000)
            }
        } else {
            // In web mode, a null result is sent as the scan_fail_indicator string, while other
            // text, even empty or untrimmed, is sent as is. The screen closes either way.
            if (data == null) {
                CoherenceHelper.senderMainToWeb.onScanResult(getString(R.string.scan_fail_indicator))
            } else {
                CoherenceHelper.senderMainToWeb.onScanResult(data)
            }
            finish()
        }
    }

    /**
     * Null data is logged as "default". The source is 1 for the gallery and 0 for the camera.
     */
    private fun trackScanResult(data: String?, isSuccess: Boolean, isFromGallery: Boolean) {
        SensorsEventHelper
                .createSensorEvent("LearnTabPhotosScan")
                .addString("url", data ?: "default")
                .addBoolean("success", isSuccess)
                .addNumber("source", if (isFromGallery) 1 else 0)
                .track()
    }

    /**
     * Holds the activity weakly, so a decode that outlives the screen does not keep it alive; if
     * the screen is gone, the result is dropped.
     */
    private class HandleQRCodeTask(
        val activityRef: WeakReference<ScannerActivity?>
    ) : AsyncTask<Uri, Void?, String?>() {
        override fun doInBackground(vararg uris: Uri): String? {
            return decode(*uris)
        }

        override fun onPostExecute(data: String?) {
            handleResult(data)
        }

        /**
         * Only the first URI is decoded, and the application context is used instead of the
         * activity.
         */
        protected fun decode(vararg uris: Uri): String? {
            return QRCodeDecoder.decodeQRCode(
                    SproutApplication.instance,
                    uris[0]
            )
        }

        protected fun handleResult(data: String?) {
            super.onPostExecute(data)
            activityRef.get()?.handleDecode(data, true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the manager left over from the last startScan, after surfaceDestroyed has
        // already closed its driver.
        cameraManager?.release()
        surface_scan.holder.removeCallback(this)
        runCatching {
                handleQRCodeTask?.cancel(true)
            }
        ThanosActivityLifeCycle.dispatchActivityDestroyed(
                this,
                TimeUtils.currentTimeMicros(),
                thanos_random_page_id_activity_sakurajiang
        )
    }

    /**
     * Exposes the current manager, which is null before the surface is created and replaced on
     * every restart.
     */
    fun getCameraManager(): CameraManager? {
        return cameraManager
    }

    /**
     * Returns the decode handler, which is null while scanning is stopped or if the camera failed
     * to open.
     */
    fun getHandler(): Handler? {
        return scannerHandler
    }

    override fun finish() {
        super.finish()
        if (hasSetResult) {
            overridePendingTransition(
                    R.anim.in_anim,
                    R.anim.activity_do_nothing_and_exist
            )
        }
    }

    companion object {
        const val TAG = "ScannerActivity"
        const val EXTRA_CALL_BACK_TO_WEB = "isCallBackToWeb"
        const val REQUEST_CODE_SCAN = 5001
        const val REQUEST_CODE_PICK_IMAGE = 1
        const val REQUEST_CODE_PERMISSION = 2

        /**
         * Starts the scanner for a result, using REQUEST_CODE_SCAN as the request code.
         */
        fun start(activity: Activity, isCallBackToWeb: Boolean) {
            val intent = Intent(activity, ScannerActivity::class.java)
            intent.putExtra(
                    EXTRA_CALL_BACK_TO_WEB,
                    isCallBackToWeb
            )
            activity.startActivityForResult(
                    intent,
                    REQUEST_CODE_SCAN
            )
        }
    }

    /**
     * Set at the start of onCreate and passed to each Thanos lifecycle dispatch below; reading it
     * before onCreate would throw.
     */
    lateinit var thanos_random_page_id_activity_sakurajiang: String

    @SensorsDataInstrumented
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        PushAutoTrackHelper.onNewIntent(this, intent)
    }

    override fun onPause() {
        super.onPause()
        ThanosActivityLifeCycle
            .dispatchActivityPaused(
                this,
                TimeUtils.currentTimeMicros(),
                thanos_random_page_id_activity_sakurajiang
            )
    }

    override fun onRestart() {
        // Dispatched before super.onRestart, the reverse of the other hooks, which dispatch after
        // calling super.
        ThanosActivityLifeCycle
            .dispatchActivityStarted(
                this,
                TimeUtils.currentTimeMicros(),
                thanos_random_page_id_activity_sakurajiang
            )
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
        ThanosActivityLifeCycle
            .dispatchActivityResumed(
                this,
                TimeUtils.currentTimeMicros(),
                thanos_random_page_id_activity_sakurajiang
            )
    }

    override fun onStop() {
        super.onStop()
        ThanosActivityLifeCycle
            .dispatchActivityStopped(
                this,
                TimeUtils.currentTimeMicros(),
                thanos_random_page_id_activity_sakurajiang
            )
    }

}
