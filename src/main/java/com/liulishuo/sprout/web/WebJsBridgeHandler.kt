/*
 * Connects a web page's JS bridge to native Android features for one host Activity: WeChat sharing
 * and mini programs, image saving, QR scanning, photo upload and preview, native navigation,
 * purchases, local resource lookup, app info and vibration. Most methods take a parsed model plus
 * a callback and answer the page through that callback. The pay path keeps a stored callback:
 * navigate or purchase saves it and hands off to the subclass's onPurchase, and notifyPaySuccess
 * or notifyPayError later fire it. Sharing runs share, then shareWithChannel, which gets storage
 * permission below Android 13. The checks and SDK call then run on an IO worker, results are
 * posted back to the main thread, and a pending callback is kept for onStart to settle. The page
 * registers active, suspend and close listeners, which the host's lifecycle hooks dispatch.
 */
package com.liulishuo.sprout.web

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.liulishuo.lingoweb.JsBridge
import com.liulishuo.share.LingoShare
import com.liulishuo.share.wechat.WechatMiniProgramManager
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.User
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.flutter.PagerRouteExtraClassInterceptor
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.photoupload.BottomDialog
import com.liulishuo.sprout.photoupload.PreviewPhotoActivity
import com.liulishuo.sprout.photoupload.UploadPhotoActivity
import com.liulishuo.sprout.qrcode.ScannerActivity
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.setuppage.AppInfoHelper
import com.liulishuo.sprout.utils.Base64ToBitmap
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.DexterPermissionHelper
import com.liulishuo.sprout.utils.FileUtils
import com.liulishuo.sprout.utils.GoToWechat
import com.liulishuo.sprout.utils.NavigateUtil
import com.liulishuo.sprout.utils.NetWatchdog
import com.liulishuo.sprout.utils.PermissionHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.shareWayOf
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.wxapi.ShareChannel
import com.liulishuo.sprout.wxapi.ShareHelper
import java.io.File
import java.net.URLEncoder
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import com.liulishuo.sprout.utils.AssetsUtil

/**
 * Subclasses supply purchase handling and navigation bar control. A null user gives an empty token
 * and login in getAuthData.
 */
abstract class WebJsBridgeHandler(
    private val activity: Activity,
    private val user: User?
) {
    /**
     * Set only once a share request has been handed to the WeChat SDK. clearShareCallback consumes
     * it once.
     */
    private var shareCallback: ShareCallback? = null
    /**
     * The page's listeners for page events, one per kind. While a listener is null, its dispatch
     * method returns false.
     */
    private var activeEventCallback: OnEventCallback? = null
    private var suspendEventCallback: OnEventCallback? = null
    private var closeEventCallback: OnEventCallback? = null
    /**
     * Replaced by each navigate or purchase call, so the notifyPay methods always answer whichever
     * caller registered last.
     */
    private var payResultCallBack: PayResultCallBack? = null
    /**
     * True from the moment a share is handed to the SDK until the next clearShareCallback. It
     * keeps onStart from reporting a share that was never started.
     */
    private var sharePending = false
    /**
     * Request code given to PermissionHelper for the camera request in scanCode.
     */
    private val permissionRequestCode = 400
    private val TAG = "WebJsBridgeHandler"

    /**
     * Used by navigateNative to close the web page after opening a native one.
     */
    fun finishActivity() {
        activity.finish()
    }

    fun clearShareCallback() {
        // Both the flag and the callback must be set. Clearing them here makes repeated onStart
        // calls report the share only once.
        if (sharePending && shareCallback != null) {
            sharePending = false
            shareCallback!!.onShareSuccess()
            shareCallback = null
        }
    }

    /**
     * True only when a listener exists and reports that it consumed the event. With no listener,
     * the host goes on with its default handling.
     */
    fun dispatchActiveEvent(): Boolean = activeEventCallback?.isEventHandled() ?: false


    fun dispatchSuspendEvent(): Boolean  = suspendEventCallback?.isEventHandled() ?: false


    fun dispatchCloseEvent(): Boolean = closeEventCallback?.isEventHandled() ?: false


    /**
     * Each setter overwrites the previous listener, so only the latest registration for an event
     * is heard.
     */
    fun setCloseEventCallback(onEventCallback: OnEventCallback) {
        closeEventCallback = onEventCallback
    }

    fun setActiveEventCallback(onEventCallback: OnEventCallback) {
        activeEventCallback = onEventCallback
    }

    fun setSuspendEventCallback(onEventCallback: OnEventCallback) {
        suspendEventCallback = onEventCallback
    }

    fun clearCloseEventCallback() {
        closeEventCallback = null
    }

    fun clearActiveEventCallback() {
        activeEventCallback = null
    }

    fun clearSuspendEventCallback() {
        suspendEventCallback = null
    }

    fun jumpToWechat(
        param: JumpWechatModel,
        callback: JumpWechatCallback
    ) {
        // Only the callback is passed on; GoToWechat.jump decides the outcome.
        GoToWechat.jump(activity, callback)
    }

    fun gotoWxMiniProgram(
        param: GotoWxMiniProgramModel,
        callback: GotoWxMiniProgramCallback
    ) {
        // Uses the same availability rule as isWechatAvailable: WeChat must be installed and must
        // support the timeline.
        if (ShareHelper.isWechatInstalled(activity) &&
            ShareHelper.isWechatTimelineSupported(activity)
        ) {
            // Without a network the page gets error 101 with the network message, and no launch is
            // attempted.
            if (!NetWatchdog.getInstance().isNetworkAvailable()) {
                callback.onError(
                    WebErrorModel(
                        101,
                        activity.getString(R.string.rest_error_net_msg)
                    )
                )
                return
            }
            val wechatMiniProgramManager = WechatMiniProgramManager(
                activity,
                LingoShare.getInstance()
                    .getWechatAppId(activity)
            )
            // The SDK's result string is only logged. The page's success callback fires right
            // after the launch request, not from onResult.
            wechatMiniProgramManager.launchMiniProgram(
                param.userName, param.path,
                param.type, object : WechatMiniProgramManager.Callback {
                    override fun onResult(s: String?) {
                        SproutLog.d("invokeMiniProgram", "result:$s")
                    }
                })
            callback.onSuccess()
        } else {
            callback.onError(
                WebErrorModel(
                    101,
                    activity.getString(R.string.web_share_do_not_have_wx_client)
                )
            )
        }
    }

    fun isWechatAvailable(): Boolean {
        return ShareHelper.isWechatInstalled(activity) &&
                ShareHelper.isWechatTimelineSupported(activity)
    }

    fun notifyPaySuccess(orderId: String, orderNumber: String) {
        // Does nothing when no pay callback has been registered through navigate or purchase.
        payResultCallBack?.onSuccess(orderId, orderNumber)
    }

    fun notifyPayError(errorCode: Int,errorMsg: String, shouldCallBack: Boolean) {
        // When shouldCallBack is false the error is dropped and the page hears nothing.
        if(shouldCallBack){
            payResultCallBack?.onError(errorCode, errorMsg)
        }
    }

    fun navigate(url: String, callBack: PayResultCallBack) {
        SproutLog.d(TAG, "navigate url:$url")
        // The callback is stored before the URL is checked, so plain navigations also replace any
        // earlier pay callback.
        payResultCallBack = callBack
        if (url.startsWith("sprout://order?upc=")) {
            val uri = Uri.parse(url)
            uri.getQueryParameter("upc")?.also {
                val businessExtra = uri.getQueryParameter("businessExtra")
                val llsPayExtra = uri.getQueryParameter("llspayExtra")
                // A missing key gives false. Per Uri's rules, "false" or "0" give false and any
                // other value gives true.
                val ignoreCreateOrder = uri.getBooleanQueryParameter("ignoreCreateOrder",false)
                val ignoreJumpGroup = uri.getBooleanQueryParameter("ignoreJumpGroup",false)
                val orderNumber = uri.getQueryParameter("orderNumber")
                val orderId = uri.getQueryParameter("orderId")
                val paymentMode = uri.getQueryParameter("paymentMode")
                // Absent or empty extras become null instead of being parsed. Non-empty ones are
                // parsed as JSON objects.
                val bExtra = if (businessExtra.isNullOrEmpty()) null else GsonCommonUtils.fromJson(
                    businessExtra,
                    JsonObject::class.java
                )
                val lExtra = if (llsPayExtra.isNullOrEmpty()) null else GsonCommonUtils.fromJson(
                    llsPayExtra,
                    JsonObject::class.java
                )
                onPurchase(it, bExtra, lExtra, PurchaseExtraParam(ignoreCreateOrder,ignoreJumpGroup,orderId,paymentMode,orderNumber) )
            }

        } else {
            // Every non-order URL is left to NavigateUtil.
            NavigateUtil.navigate(activity, url)
        }
    }


    /**
     * A missing user yields empty token and login strings. The application context must already be
     * set, because the !! throws otherwise.
     */
    fun getAuthData(): AuthDataModel {
        return AuthDataModel(
            Config.appId,
            user?.token ?: "",
            DeviceUtil.getDeviceId(SproutApplication.context!!),
            DeviceUtil.getFallbackDeviceId(SproutApplication.context!!),
            user?.login ?: ""
        )
    }

    fun saveImage(imageData: String, callback: SaveImageCallback) {
        // A string that fails to decode is reported with a null error model.
        val bitmap = Base64ToBitmap.decodeBase64(imageData)
        if (bitmap == null) {
            callback.onSaveImageError(null)
            return
        }
        // From Android 13 on, the image is saved without asking for storage permission. Earlier
        // versions ask first and report 102 "not authorized" on denial.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Base64ToBitmap.saveToAlbum(activity, bitmap)
            callback.onSaveImageSuccess()
        } else {
            DexterPermissionHelper.requestStoragePermission(
                activity,
                object : DexterPermissionHelper.PermissionsCheckListener {
                    override fun onGranted(code: Int) {
                        Base64ToBitmap.saveToAlbum(activity, bitmap)
                        callback.onSaveImageSuccess()
                    }

                    override fun onDenied(code: Int) {
                        callback.onSaveImageError(
                            WebErrorModel(
                                102,
                                "not authorized"
                            )
                        )
                    }
                }
            )
        }
    }

    fun share(params: ShareParamsModel, jsbridge: JsBridge) {
        SproutLog.d(TAG, "share start:$params")
        // shareWayOf picks one way from the channels, and the matching channel's parameters are
        // used. Any other way, or a missing parameter block, gives error 101 and a WebShareError
        // tracking event.
        val shareWay = shareWayOf(params.channels)
        // Wraps the page's JS callbacks. Success calls the success id. Error calls the error id,
        // with the model attached only when one exists.
        val callback: ShareCallback = object : ShareCallback {
            override fun onShareSuccess() {
                jsbridge.invokeCallback(params.success)
            }

            override fun onShareError(model: WebErrorModel?) {
                if (model == null) {
                    jsbridge.invokeCallback(params.error)
                } else {
                    jsbridge.invokeCallbackWithData(params.error, model)
                }
            }
        }
        val channelParams = when (shareWay) {
            ShareWays.WX_FRIEND.way -> {
                params.channels.wx_friend
            }

            ShareWays.WX_TIMELINE.way -> {
                params.channels.wx_timeline
            }

            else -> null
        }
        if (channelParams != null) {
            shareWithChannel(shareWay, channelParams, callback)
        } else {
            SproutLog.d(TAG, "web share error $channelParams")
            SensorsEventHelper.createSensorEvent("WebShareError").addString(
                "message", activity.getString(R.string.web_share_wrong_share_type)
            ).track()
            callback.onShareError(
                WebErrorModel(
                    101,
                    activity.getString(R.string.web_share_wrong_share_type)
                )
            )
        }
    }

    fun scanCode() {
        // Only the camera permission is requested, so onPermissionsResult looks at just the first
        // result. Full grant opens the scanner.
        PermissionHelper.requestPermission(
            activity,
            permissionRequestCode, arrayOf(Manifest.permission.CAMERA),
            object : PermissionHelper.CallBack {
                override fun onAllGranted() {
                    ScannerActivity.start(activity, true)
                }

                override fun onPermissionsResult(permissions: Array<PermissionHelper.PermissionResult>) {
                    // When notAsk is set on the result, a dialog that cannot be dismissed by
                    // tapping outside offers the app's system settings page or giving up.
                    if (permissions[0].notAsk) {
                        val dialog = AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.can_not_scan_card))
                            .setMessage(activity.getString(R.string.can_not_scan_hint))
                            .setPositiveButton(
                                activity.getString(R.string.go_for_setup)
                            ) { di, which ->
                                val intent: Intent = Intent(
                                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.parse("package:" + activity.packageName)
                                )
                                // NEW_TASK is added to the intent that opens the app details
                                // settings screen.
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivity(intent)
                                di.dismiss()
                            }
                            .setNegativeButton(
                                activity.getString(R.string.give_up)
                            ) { di, which -> di.dismiss() }
                            .setCancelable(false)
                            .create()
                        dialog.showDialog()
                    }
                }
            }
        )
    }


    fun showUploadPhotoDialog() {
        // An anonymous BottomDialog built from choose_photo_upload. Album launches
        // UploadPhotoActivity with 1 and camera with 2. Both close the dialog after launching, and
        // cancel only closes it.
        object : BottomDialog(activity) {
            override fun getLayoutId(): Int {
                return R.layout.choose_photo_upload
            }

            override fun initView(rootView: View) {
                rootView.findViewById<View>(R.id.tv_add_from_album).setOnClickListener {
                    UploadPhotoActivity.launch(
                        activity,
                        1
                    ); dismiss()
                }
                rootView.findViewById<View>(R.id.tv_add_from_camera).setOnClickListener {
                    UploadPhotoActivity.launch(
                        activity,
                        2
                    ); dismiss()
                }
                rootView.findViewById<View>(R.id.tv_add_photo_cancel)
                    .setOnClickListener { dismiss() }
            }
        }.show()
    }

    fun previewPhoto(params: PreviewPhotoModel) {
        // The images are copied into an ArrayList before being passed to
        // PreviewPhotoActivity.start.
        PreviewPhotoActivity.start(activity, params.current, ArrayList(params.images))
    }

    fun navigateNative(url: String, closeWebView: Boolean) {
        val uri = Uri.parse(url)
        val page = uri.path
        // Only the "/DiscoverPage/Detail" path goes to the extra-class interceptor, and only on an
        // AppCompatActivity, which provides a lifecycleScope. For example,
        // ".../DiscoverPage/Detail?id=5&title=T" opens extra class 5. Closing the page then waits
        // for the interceptor's block.
        if (page == "/DiscoverPage/Detail" && activity is AppCompatActivity) {
            // The coroutine waits until the lifecycle is at least CREATED before it reads the URL
            // and opens the page.
            activity.lifecycleScope.launchWhenCreated {
                val extraId = uri.getQueryParameter("id")
                val extraTitle = uri.getQueryParameter("title")
                // If id or title is missing, the URL is handed to PageRouter like any other native
                // page.
                if (extraId != null && extraTitle != null) {
                    PagerRouteExtraClassInterceptor.openExtraClass(
                        activity,
                        extraId,
                        extraTitle,
                        block = {
                            if (closeWebView) finishActivity()
                        }
                    )
                } else {
                    PageRouter.openNativePage(activity, url)
                    if (closeWebView) finishActivity()
                }
            }
        } else {
            // Every other path opens through PageRouter. The web page closes right after the
            // request when closeWebView is set.
            PageRouter.openNativePage(activity, url)
            if (closeWebView) finishActivity()
        }
    }

    fun purchase(param: PurchaseModel, callBack: PayResultCallBack){
        // Stored even when upc is null; in that case onPurchase is not called but later pay
        // notifications still reach this callback.
        payResultCallBack = callBack
        // Unlike navigate, null flags from the model default to false here, and the extras are
        // turned into JSON trees rather than parsed from strings.
        val extraParam = PurchaseExtraParam(param.ignoreCreateOrder ?: false,param.ignoreJumpGroup ?: false,param.orderId,param.paymentMode,param.orderNumber)
        param.upc?.also {
            onPurchase(it,
                GsonCommonUtils.toJsonTree(param.businessExtra),
                GsonCommonUtils.toJsonTree(param.llsPayExtra),
                extraParam )
        }
    }

    /**
     * Builds a map from each requested name, kept exactly as given, to an absolute file path. A
     * file comes from the app assets, copied into filesDir/androidAssets, or from files found
     * under the leveled reading directory in filesDir. Names with no match are left out of the
     * map.
     */
    fun getLocalResource(param: LocalResourceParams, back: LocalResourceCallBack) {
        try {
            val resourceNames = param.resourceNames
            // A null or empty request list answers at once with an empty map.
            if (resourceNames.isNullOrEmpty()) {
                SproutLog.d("getLocalResource", "resourceNames is isNullOrEmpty")
                back.onResult(LocalResourceResult(result = mutableMapOf()))
                return
            }
            val flutterDirResults = arrayListOf<String>()
            // Only the first search path with the leveled reading prefix is scanned. Its files
            // under filesDir are collected once here and reused for every name below.
            param.searchPath?.takeIf { it.isNotEmpty() }?.find { it.startsWith("/flutter/asset/lingokids/leveledReading") }
                ?.also { dirPath ->
                    val flutterDir =
                        "${SproutApplication.instance.filesDir.absolutePath}$dirPath"
                    SproutLog.d("getLocalResource", "dirPath isDir:${File(flutterDir).isDirectory}")
                    with(File(flutterDir)) {
                        if (isDirectory) {
                            FileUtils.collectFilePaths(this, flutterDirResults)
                        }
                    }
                }
            SproutLog.d("getLocalResource", "flutterDirResults  size:${flutterDirResults.size}")
            val resultMap = mutableMapOf<String, String>()
            val destDir =
                "${SproutApplication.instance
                    .filesDir.absolutePath}/androidAssets/"
            val destDirFile = File(destDir)
            // mkdir creates only the last directory level, which is enough because filesDir
            // already exists.
            if(!destDirFile.exists()){
                destDirFile.mkdir()
            }
            resourceNames.forEach { name ->
                val fileName = FileUtils.getFileNameFromPath(name)
                // Assets are tried first when fromAssets is set. The name is reduced to its file
                // name for both the asset lookup and the copy's name.
                if (param.fromAssets && AssetsUtil.assetExists(SproutApplication.instance, "", fileName)) {
                    val destFile = File("$destDir/$fileName")
                    // A copy made by an earlier call is reused as it is; copying happens only when
                    // no file exists yet.
                    if (!destFile.exists()) {
                        destFile.createNewFile()
                        FileUtils.copyAssetsToStorage(
                            SproutApplication.instance,
                            fileName,
                            destFile.absolutePath
                        )
                        SproutLog.d("getLocalResource", "assets  path:${destFile.absolutePath}")
                        SproutLog.d("getLocalResource", "assets  size:${destFile.length()}")
                    }
                    resultMap[name] = destFile.absolutePath
                } else {
                    // Falls back to the scanned files. The first collected path with the same file
                    // name wins, and a later match is never checked.
                    param.searchPath?.takeIf { it.isNotEmpty() }
                        ?.forEach {
                            if (it.startsWith("/flutter/asset/lingokids/leveledReading")) {
                                for (path in flutterDirResults) {
                                    if (FileUtils.getFileNameFromPath(path) == fileName) {
                                        resultMap[name] = path
                                        break
                                    }
                                }

                            }
                        }
                }
            }
            SproutLog.d("getLocalResource", "resultMap size:${resultMap.size}")
            back.onResult(LocalResourceResult(result = resultMap))

        } catch (e: Exception) {
            // Any exception during lookup or copying still answers the page, with an empty map
            // instead of an error.
            back.onResult(LocalResourceResult(result = mutableMapOf()))
            SproutLog.e("getLocalResource", "error:$e")
        }
    }

    fun getAppInfo(param: GetAppIndoModel, back: GetAppInfoCallBack) {

        // The app info's toString form is URL-encoded before being returned. Failures return the
        // throwable's text.
        AppInfoHelper.getAppInfo(activity).subscribe(
            { result ->
                    back.onSuccess(URLEncoder.encode(result.toString()))
                },
            { t -> back.onError(t.toString()) }
            )
    }

    /**
     * Sends the chosen channel's content through the WeChat SDK. It settles permissions by Android
     * version first, and reports through callback on the main thread.
     */
    private fun shareWithChannel(
        shareWay: String,
        channelParams: ShareChannelParams,
        callback: ShareCallback
    ) {
        SproutLog.d(TAG, "share way $shareWay")

        // Runs on the IO worker. It checks in order that WeChat is installed, that the timeline is
        // supported (only for timeline shares) and that a network is available. Each failure gives
        // error 101 and a tracking event, and nothing is sent.
        fun shareWXAction(shareCallback: ShareCallback) {
            if (!ShareHelper.isWechatInstalled(activity)) {
                SproutLog.d(TAG, "wechat not install")
                SensorsEventHelper.createSensorEvent("WebShareWechatNotInstall").track()
                shareCallback.onShareError(
                    WebErrorModel(
                        101,
                        activity.getString(R.string.web_share_do_not_have_wx_client)
                    )
                )
                return
            }
            if (shareWay == ShareWays.WX_TIMELINE.way && !ShareHelper.isWechatTimelineSupported(activity)) {
                SproutLog.d(TAG, "wechat not support")
                SensorsEventHelper.createSensorEvent("WebShareWechatNotSupport").track()
                shareCallback.onShareError(
                    WebErrorModel(
                        101,
                        activity.getString(R.string.web_share_do_not_have_wx_client)
                    )
                )
                return
            }
            if (!NetWatchdog.getInstance().isNetworkAvailable()) {
                SproutLog.d(TAG, "share network not connect")
                SensorsEventHelper.createSensorEvent("WebShareNetNoConnect").track()
                shareCallback.onShareError(
                    WebErrorModel(
                        101,
                        activity.getString(R.string.rest_error_net_msg)
                    )
                )
                return
            }
            // Selects the SDK channel before the content is sent. An unknown way stops here with
            // error 101.
            when (shareWay) {
                ShareWays.WX_FRIEND.way -> {
                    ShareHelper.shareToChannel(activity, ShareChannel.PL_FRIENDS)
                }

                ShareWays.WX_TIMELINE.way -> {
                    ShareHelper.shareToChannel(activity, ShareChannel.PL_CIRCLE)
                }

                else -> {
                    SproutLog.d(
                        TAG,
                        "share way of $shareWay not support"
                    )
                    SensorsEventHelper
                        .createSensorEvent("WebShareShareWayNotSupport")
                        .track()
                    shareCallback.onShareError(
                        WebErrorModel(
                            101,
                            activity.getString(R.string.web_share_wrong_share_type)
                        )
                    )
                    return
                }
            }
            val type = channelParams.type
            // The content type picks the SDK call, and each call gets a WXShareListener wrapping
            // the same callback.
            if (type == Type.WEBPAGE.type) {
                ShareHelper.shareWebpage(
                    channelParams.title,
                    channelParams.content,
                    channelParams.url,
                    channelParams.img,
                    WXShareListener(activity, shareCallback)
                )
                // Marks the share as pending after the SDK call, so that onStart can report
                // success when the user comes back.
                sharePending = true
                this.shareCallback = shareCallback
            } else if (type == Type.VIDEO.type) {
                ShareHelper.shareVideo(
                    channelParams.img,
                    channelParams.url,
                    channelParams.content,
                    channelParams.title,
                    WXShareListener(activity, shareCallback)
                )
                sharePending = true
                this.shareCallback = shareCallback
            } else if (type == Type.MUSIC.type) {
                ShareHelper.shareMusic(
                    channelParams.title,
                    channelParams.content,
                    channelParams.url,
                    channelParams.img,
                    channelParams.music,
                    WXShareListener(activity, shareCallback)
                )
                sharePending = true
                this.shareCallback = shareCallback
            } else if (type == Type.IMAGE.type) {
                // Image shares need Base64 data. A missing field gives error 101 and a
                // WebShareParamLack event; undecodable data gives error 101 with the picture
                // message.
                val encodeImageInBase64 = channelParams.encodeImageInBase64
                if (encodeImageInBase64 != null) {
                    val bitmap = Base64ToBitmap.decodeBase64(encodeImageInBase64)
                    if (bitmap == null) {
                        shareCallback.onShareError(
                            WebErrorModel(
                                101,
                                activity.getString(R.string.web_share_error_with_pic)
                            )
                        )
                        return
                    }
                    // Only the saved file's path goes to the SDK, so the bitmap is recycled once
                    // the file is written.
                    val path = Base64ToBitmap.saveToFile(activity, bitmap)
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    ShareHelper.shareImage(
                        path,
                        channelParams.content,
                        WXShareListener(activity, shareCallback)
                    )
                    sharePending = true
                    this.shareCallback = shareCallback
                } else {
                    SensorsEventHelper.createSensorEvent("WebShareParamLack").track()
                    shareCallback.onShareError(WebErrorModel(101, "指定图片参数缺失"))
                }
            }
        }

        // From Android 13 on, no storage permission is requested, and the share work starts on an
        // IO worker at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//android13
            val worker = Schedulers.io().createWorker()
            // The worker is unsubscribed in finally after shareWXAction returns, whether it
            // succeeded or threw.
            worker.schedule {
                try {
                shareWXAction(object : ShareCallback {
                    override fun onShareSuccess() {
                        SproutLog.d(TAG, "wechat share success")
                        // Results are moved to the main thread before the page's callback runs,
                        // because the listener may be invoked off the main thread.
                        AndroidSchedulers.mainThread().createWorker().schedule {
                            callback.onShareSuccess()
                        }
                    }

                    override fun onShareError(error: WebErrorModel?) {
                        SproutLog.d(
                            TAG,
                            "wechat share error code: ${error?.code} message: ${error?.message}"
                        )
                        AndroidSchedulers.mainThread().createWorker().schedule {
                            callback.onShareError(error)
                        }
                    }

                })
                } finally {
                    worker.unsubscribe()
                }
            }
        } else {
            // Below Android 13, storage permission must be granted before any share work runs.
            // Denial reports 102 "not authorized" and tracks WebSharePermissionsDenied.
            DexterPermissionHelper.requestStoragePermission(activity, object :
                DexterPermissionHelper.PermissionsCheckListener {
                override fun onGranted(code: Int) {
                    // After the grant, the same worker-and-main-thread scheme as the Android 13
                    // branch is used.
                    val worker = Schedulers.io().createWorker()
                    worker.schedule {
                        try {
                        shareWXAction(
                            object : ShareCallback {
                                override fun onShareSuccess() {
                                    SproutLog.d(TAG, "wechat share success")
                                    AndroidSchedulers.mainThread().createWorker().schedule {
                                        callback.onShareSuccess()
                                    }

                                }

                                override fun onShareError(error: WebErrorModel?) {
                                    SproutLog.d(
                                        TAG,
                                        "wechat share error code: ${error?.code} message: ${error?.message}"
                                    )
                                    AndroidSchedulers.mainThread().createWorker().schedule {
                                        callback.onShareError(error)
                                    }
                                }

                            }
                        )
                        } finally {
                            worker.unsubscribe()
                        }
                    }
                }

                override fun onDenied(code: Int) {
                    SproutLog.d(TAG, "web share permission denied")
                    SensorsEventHelper
                        .createSensorEvent("WebSharePermissionsDenied")
                        .track()
                    callback.onShareError(
                        WebErrorModel(
                            102,
                            "not authorized"
                        )
                    )
                }
            })
        }
    }


    /**
     * Back on the page after a WeChat share: WeChat no longer reports the outcome, so the pending
     * share counts as done.
     */
    fun onStart() {
        clearShareCallback()
    }

    /** The page's on.active listener, if any, hears that the page is shown again. */
    fun onResume() {
        dispatchActiveEvent()
    }

    /** The page's on.suspend listener, if any, hears that the page went to the background. */
    fun onPause() {
        dispatchSuspendEvent()
    }

    /** Offers the back press to the page's on.close listener; true when the page took it. */
    fun onBack(): Boolean = dispatchCloseEvent()

    fun vibrate(param: VibrateModel) {
        // Only MODE_NEGATIVE vibrates, for 300 ms. Every other mode is ignored.
        if (param.mode == VibrateModel.MODE_NEGATIVE) {
            //振动时长
            val time: Long = 300
            val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(time)
        }
    }

    /**
     * Called by navigate for order URLs and by purchase. The subclass reports the outcome through
     * notifyPaySuccess or notifyPayError.
     */
    abstract fun onPurchase(
        upc: String?,
        businessExtra: JsonElement?,
        llsPayExtra: JsonElement?,
        param: PurchaseExtraParam
    )

    /**
     * Implemented by the subclass to set the navigation bar title, its visibility (hidden unless
     * show is passed) and the right-side item.
     */
    abstract fun configNavbar(
        title: String?,
        show: Boolean = false,
        item: WebJsBridge.RightSideItem?
    )

    abstract fun setRightSideClickListener(listener: View.OnClickListener?)

    /**
     * Registered by navigate or purchase and fired by notifyPaySuccess or notifyPayError.
     */
    interface PayResultCallBack {
        fun onSuccess(orderId: String, orderNumber: String)
        fun onError(errorCode: Int, errorMsg: String)
    }

    /**
     * Used both for the page-facing callbacks built in share and for the inner callbacks that move
     * results onto the main thread.
     */
    interface ShareCallback {
        fun onShareSuccess()
        fun onShareError(webErrorModel: WebErrorModel?)
    }

    interface SaveImageCallback {
        fun onSaveImageSuccess()
        fun onSaveImageError(webErrorModel: WebErrorModel?)
    }

    /**
     * Returns true when the page consumed the event, so the host skips its own default handling.
     */
    interface OnEventCallback {
        fun isEventHandled(): Boolean
    }


    interface ScanCallback{
        fun onScanSuccess(result: String)
        fun onScanError(error: String)
    }

    interface UploadCallback{
        fun onUploadSuccess()
    }

    interface JumpWechatCallback{
        fun onSuccess()
        fun onError()
    }

    interface GotoWxMiniProgramCallback{
        fun onSuccess()
        fun onError(error: WebErrorModel?)
    }

    interface GetAppInfoCallBack {
        fun onSuccess(success: String)
        fun onError(error: String)
    }

    /**
     * Always called exactly once per getLocalResource call, on success and on failure alike.
     */
    interface LocalResourceCallBack {
        fun onResult(result: LocalResourceResult)
    }



}
