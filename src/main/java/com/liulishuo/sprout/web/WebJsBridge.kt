/*
 * Exposes native features to a web page: each @WebMethod function is an entry point the page calls
 * by name. Most of them forward to WebJsBridgeHandler with a callback that answers the page
 * through callJs, using the success or error function name the page supplied. Tracking goes to
 * umsHandler, and doPage keeps the last page model so that later doAction calls can be built on
 * it. Scan and photo results arrive later on the Bus channels "scan_result" and "uploaded_photo".
 * The page must first call scanCode or uploadPhoto, and the owner must register the observers with
 * the start…Listening calls and remove them with the matching stop calls.
 */
package com.liulishuo.sprout.web

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.Observer
import com.liulishuo.brick.util.JsonSafeHelper
import com.liulishuo.coherence.bus.Bus
import com.liulishuo.lingoweb.JsBridge
import com.liulishuo.lingoweb.WebMethod
import com.liulishuo.lingoweb.handler.UmsHandler
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.UserAgentUtil
import com.liulishuo.sprout.web.convert.WebJsonConvertFactory
import java.net.URLDecoder
import org.json.JSONObject

/**
 * umsHandler defaults to an object whose two tracking methods are empty, so doPage and doAction
 * still run but report nothing unless a real handler is passed in.
 */
class WebJsBridge(
    context: Context,
    private val handler: WebJsBridgeHandler,
    private val umsHandler: UmsHandler = object : UmsHandler {
        override fun trackPage(pageName: String?, category: String?, paramsMap: Map<String, String>?) {
        }

        override fun trackAction(actionEvent: String?, paramsMap: Map<String, String>?) {
        }
    }
) : JsBridge(
    context,
    Config.appId,
    UserAgentUtil.getUserAgent(context)
) {
    init {
        setConvertFactory(WebJsonConvertFactory())
    }

    private val TAG = "WebJsBridge"

    // Set by doPage and read by doAction; it stays null until the page reports its first page.
    private var pageTrackModel: PageTrackWebModel? = null
    // Replaced on each scanCode call, so a scan result answers only the most recent request; while
    // null, scan results are ignored.
    private var scanCodeModel: ScanCodeModel? = null
    // Same rule as scanCodeModel, for uploadPhoto requests and the "uploaded_photo" channel.
    private var uploadedPhotoModel: UploadedPhotoModel? = null

    data class ConfigNavbarParamsModel(
        val title: String?,
        val hasCloseBtn: Boolean = false,
        val closeOnBack: Boolean = false,
        val rightSideItem: RightSideItem? = null
    ): SPKeepable

    data class RightSideItem(
        val text: String?,
        val imgUrl: String?
    ): SPKeepable {
        /**
         * An item with both text and imgUrl null counts as unset, and configNavbar then forwards
         * null in its place.
         */
        fun isValid(): Boolean {
            return text != null || imgUrl != null
        }
    }

    data class OnEventParamsModel(
        val listener: String
    ): SPKeepable


    @WebMethod("closeWebview")
    fun closeWebview(param: JSONObject) {
        handler.finishActivity()
    }

    @WebMethod("configNavbar")
    fun configNavbar(param: ConfigNavbarParamsModel) {
        //如果rightSideItem所有值都没设置，则当作rightSideItem为null处理
        val rightSideItem = param.rightSideItem?.let {
            if (it.isValid()) {
                it
            } else {
                null
            }
        }

        // closeOnBack is forwarded as show, and hasCloseBtn is not read here.
        handler.configNavbar(
            title = param.title,
            show = param.closeOnBack,
            item = rightSideItem
        )
    }

    @WebMethod("doPage")
    fun doPage(param: JSONObject) {
        val pageTrackModel = PageTrackWebModel.fromJson(param)
        umsHandler.trackPage(pageTrackModel.pageName, pageTrackModel.category, pageTrackModel.paramsMap)
        // Stored after tracking so that the next doAction is attributed to this page.
        this.pageTrackModel = pageTrackModel
    }

    @WebMethod("doAction")
    fun doAction(param: JSONObject) {
        // If no doPage has arrived yet, the model is built with a null page.
        val actionTrackWebModel = ActionTrackWebModel.fromJson(param, pageTrackModel)
        umsHandler.trackAction(
            actionTrackWebModel.action,
            actionTrackWebModel.paramsMap
        )
    }

    @WebMethod("gotoWxPublic")
    fun gotoWxPublic(param: JumpWechatModel) {
        // param.success and param.error are names of page functions that callJs invokes once the
        // handler reports back.
        handler.jumpToWechat(param, object :
            WebJsBridgeHandler.JumpWechatCallback {
            override fun onSuccess() {
                callJs(param.success)
            }

            override fun onError() {
                callJs(param.error)
            }
        })
    }

    @WebMethod("gotoWxMiniProgram")
    fun gotoWxMiniProgram(param: GotoWxMiniProgramModel) {
        SproutLog.i("gotoWxMiniProgram", "gotoWxMiniProgram")
        handler.gotoWxMiniProgram(param, object : WebJsBridgeHandler.GotoWxMiniProgramCallback{
            override fun onSuccess() {
                SensorsEventHelper.createSensorEvent("AppToWechatMiniProgram")
                    .addNumber("is_success", 1)
                    .track()
                callJs(param.success)

            }

            override fun onError(webErrorModel: WebErrorModel?) {

                SensorsEventHelper.createSensorEvent("AppToWechatMiniProgram")
                    .addNumber("is_success", 0)
                    .track()
                // Without an error model the error function is called with no payload; otherwise
                // the model is sent as the error argument.
                if(webErrorModel == null){
                    callJs(param.error)
                }else {
                    callJs(param.error, webErrorModel)
                }
            }
        })
    }

    @WebMethod("on.close")
    fun onClose(param: OnEventParamsModel) {
        handler.setCloseEventCallback(object : WebJsBridgeHandler.OnEventCallback {
            override fun isEventHandled(): Boolean {
                // The handler receives callJs's return value, so for close the page decides
                // whether the event counts as handled; active and suspend below always report
                // true.
                return callJs(param.listener)
            }
        })
    }

    @WebMethod("on.active")
    fun onActive(param: OnEventParamsModel) {
        handler.setActiveEventCallback(object : WebJsBridgeHandler.OnEventCallback {
            override fun isEventHandled(): Boolean {
                callJs(param.listener)
                return true
            }
        })
    }

    @WebMethod("on.suspend")
    fun onSuspend(param: OnEventParamsModel) {
        handler.setSuspendEventCallback(object : WebJsBridgeHandler.OnEventCallback {
            override fun isEventHandled(): Boolean {
                callJs(param.listener)
                return true
            }
        })
    }

    @WebMethod("on.navbarRightSideClick")
    fun onNavbarRightSideClick(param: OnEventParamsModel) {
        handler.setRightSideClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callJs(param.listener)
            }
        })
    }

    @WebMethod("off.navbarRightSideClick")
    fun offNavbarRightSideClick() {

        // Passing null removes the listener that on.navbarRightSideClick installed.
        handler.setRightSideClickListener(null)
    }

    @WebMethod("off.close")
    fun offClose() {
        handler.clearCloseEventCallback()
    }

    @WebMethod("off.active")
    fun offActive() {
        handler.clearActiveEventCallback()
    }

    @WebMethod("off.suspend")
    fun offSuspend() {
        handler.clearSuspendEventCallback()
    }

    @WebMethod("navigate")
    fun navigate(params: JSONObject) {
        val path = JsonSafeHelper.getString(params, "path")
        // Unlike the JsonSafeHelper reads, getJSONObject throws JSONException when "param" is
        // absent.
        val jsonParam = params.getJSONObject("param")
        val closeWebView = JsonSafeHelper.getBoolean(params, "closeWebView")
        /**
         * 如果使用Uri.parse(url).getXxxParameter("key")的方式
         * 如果参数包含&或#，该值则被忽略
         */
        var url = "sprout://$path"
        if (jsonParam.length()>0) {
            url+="?"
            jsonParam.keys().forEach {
                url += "$it=${jsonParam[it]}&"
            }
        }

        if (url.contains("&")) {
            url = url.substring(0, url.length - 1)
        }
        // The URL is parsed once so that both callbacks can read the success and error function
        // names back out of its query.
        val uri = Uri.parse(url)
        handler.navigate(url, object : WebJsBridgeHandler.PayResultCallBack {
            override fun onSuccess(orderId: String, orderNumber: String) {
                val successParam = uri.getQueryParameter("success")
                SproutLog.d(
                    TAG,
                    "navigate callback success method:${successParam} orderId:$orderId orderNumber:$orderNumber"
                )

                if (successParam != null) {
                    val result =
                        PurchaseSuccessResult(orderId = orderId, orderNumber = orderNumber)
                    // callJs takes the function name, then an error payload, then a result
                    // payload, so the purchase result goes third with no error.
                    callJs(successParam, null, result)
                }
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                val errorParam = uri.getQueryParameter("error")
                SproutLog.d(
                    TAG,
                    "navigate callback error method:${errorParam} errorCode:$errorCode errorMsg:$errorMsg"
                )

                if (errorParam != null) {
                    val result = PurchaseErrorResult(code = errorCode, message = errorMsg)
                    // Here the failure details are passed as the error payload, in the second
                    // position.
                    callJs(errorParam, result)
                }
            }
        })
        // The activity is finished right after the URL is handed off, without waiting for either
        // callback.
        if (closeWebView) {
            handler.finishActivity()
        }

    }

    @WebMethod("getAuthData")
    fun getAuthData(): AuthDataModel {
        return handler.getAuthData()
    }

    @WebMethod("isWechatInstalled")
    fun isWechatInstalled(): Boolean {
        return handler.isWechatAvailable()
    }

    @WebMethod("saveImage")
    fun saveImage(param: SaveImageModel) {
        handler.saveImage(param.imageData, object : WebJsBridgeHandler.SaveImageCallback {
            override fun onSaveImageSuccess() {
                callJs(param.success)
            }

            override fun onSaveImageError(webErrorModel: WebErrorModel?) {
                if(webErrorModel ==null){
                    callJs(param.error)
                }else {
                    callJs(param.error, webErrorModel)
                }
            }
        })
    }

    @WebMethod("shareAction")
    fun shareAction(param: ShareParamsModel){
        handler.share(param,this)
    }

    @WebMethod("scanCode")
    fun scanCode(param: ScanCodeModel){
        // The model is stored before the scan starts, so the observer already has the callback
        // names when the result arrives.
        scanCodeModel = param
        handler.scanCode()
    }

    private val scanResultObserver = object : Observer<Any> {

        override fun onChanged(o: Any) {
            scanCodeModel?.let { model ->
                val scanResult = o as String
                // An empty result, or one equal to the localized scan-fail text, goes to the error
                // function unchanged. Anything else goes to the success function, trimmed.
                if (TextUtils.isEmpty(scanResult) || scanResult == context.getString(R.string.scan_fail_indicator)) {
                    callJs(model.error,scanResult)
                } else {
                    callJs(model.success,null,scanResult.trim())
                }
            }

        }

    }

    private val uploadedPhotoObserver = object : Observer<Any> {

        override fun onChanged(o: Any) {
            uploadedPhotoModel?.let { model ->

                val result = o as String
                SproutLog.d("uploadedPhoto", "result:" + result.trim())
                // The match is case-insensitive, and drop(6) strips a six-character prefix such as
                // "error:", so "ERROR:timeout" sends "timeout" to the error function. Every other
                // result, including an empty one, is sent trimmed as success.
                if (!TextUtils.isEmpty(result) && result.startsWith("error", true)) {
                    SproutLog.d("uploadedPhoto", "error:" + result.drop(6))
                    callJs(model.error,result.drop(6))
                } else {
                    callJs(model.success,null,result.trim())
                }
            }

        }

    }

    fun startScanResultListening() {
        // observeForever is not tied to a lifecycle, so the observer stays registered until
        // stopScanResultListening removes this same field instance.
        Bus.getDefault().channel("scan_result").observeForever(scanResultObserver)
    }

    fun stopScanResultListening() {
        Bus.getDefault().channel("scan_result").removeObserver(scanResultObserver)
    }

    fun startUploadedPhotoListening() {
        // Like the scan channel, this registration lasts until stopUploadedPhotoListening is
        // called.
        Bus.getDefault().channel("uploaded_photo").observeForever(uploadedPhotoObserver)
    }

    fun stopUploadedPhotoListening() {
        Bus.getDefault().channel("uploaded_photo").removeObserver(uploadedPhotoObserver)
    }

    @WebMethod("uploadPhoto")
    fun uploadPhoto(param: UploadedPhotoModel){
        SproutLog.d("uploadedPhoto", "uploadPhoto")
        // The model is stored before the dialog opens so that uploadedPhotoObserver can answer the
        // request.
        uploadedPhotoModel = param
        handler.showUploadPhotoDialog()
    }

    @WebMethod("previewImage")
    fun previewImage(param:PreviewPhotoModel){
        handler.previewPhoto(param)
    }

    @WebMethod("getAppInfo")
    fun getAppInfo(param: GetAppIndoModel){
        handler.getAppInfo(param,object :WebJsBridgeHandler.GetAppInfoCallBack{
            override fun onSuccess(success: String) {
                SproutLog.d("getAppInfo","success:$success")
                // The info string is sent as the result payload. On failure, below, the error
                // function is called with no payload and the error text is only logged.
                callJs(param.success,null,success)
            }

            override fun onError(error: String) {
                SproutLog.d("getAppInfo","onError:$error")
                callJs(param.error)
            }

        })
    }

    @WebMethod("navigateNative")
    fun navigateNative(param: NavigateNativeModel){
        // The single-argument decode uses the platform default charset, so "a%2Fb+c" becomes "a/b
        // c".
        val url = URLDecoder.decode(param.url)
        handler.navigateNative(url,param.closeWebview)
    }

    @WebMethod("purchase")
    fun purchase(param:PurchaseModel){
        handler.purchase(param,object :WebJsBridgeHandler.PayResultCallBack{
            override fun onSuccess(orderId: String, orderNumber: String) {
                // The success result goes in the third argument and the error result in the
                // second, matching the callJs order used in navigate.
                callJs(param.success,null,PurchaseSuccessResult(orderId,orderNumber))
            }

            override fun onError(errorCode: Int, error: String) {
                callJs(param.error,PurchaseErrorResult(errorCode,error))
            }
        })
    }

    @WebMethod("vibrate")
    fun vibrate(param: VibrateModel) {
        handler.vibrate(param)
    }

    @WebMethod("getLocalResource")
    fun getLocalResource(param:LocalResourceParams){
        handler.getLocalResource(param, object : WebJsBridgeHandler.LocalResourceCallBack {
            override fun onResult(result: LocalResourceResult) {
                SproutLog.d(
                    "getLocalResource",
                    "evaluateJavascript success result:${result}"
                )
                // There is no error path here: every result from the handler is delivered to the
                // success function.
                callJs(param.success,null,result)
            }
        })
    }
}
