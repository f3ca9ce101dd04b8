/*
 * Hosts a web page with a JS bridge and runs the in-app purchases that page asks for. A purchase
 * starts in the bridge handler's onPurchase. It passes through WebPresenter for goods info, order
 * creation and payment signing, and returns through the inner WebPageView, which launches WeChat,
 * Alipay or a regulatory pay URL. Payment results come back through the PayUtil listener methods,
 * and dialog taps through the detention and mode-of-payment interfaces; each reports to the page
 * as a JS event or through the handler's notify calls. The fields bundle, bundleUpc, orderId,
 * extraParam, payInProgress and paymentMode carry state between these steps, and
 * prepareWebJsBridge must run before onResume, onPause and onDestroy, which use the manager it
 * builds.
 */
package com.liulishuo.sprout.web

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.liulishuo.lingoweb.JsBridge
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.homepage.home.utils.loadImage
import com.liulishuo.sprout.instrument.CoherenceHelper
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.sensorsdata.defaultIfBlank
import com.liulishuo.sprout.sensorsdata.numberOrDefault
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.HashUtils
import com.liulishuo.sprout.utils.PayUtil
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.StatusBarManager
import com.liulishuo.sprout.utils.StringUtil
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.dismissDialog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.web.fragment.DetentionFragment
import com.liulishuo.sprout.web.fragment.ModeOfPaymentFragment
import com.liulishuo.sprout.web.mvp.WebApi
import com.liulishuo.sprout.web.mvp.WebContract
import com.liulishuo.sprout.web.mvp.WebDataSource
import com.liulishuo.sprout.web.mvp.WebPresenter
import com.liulishuo.sprout.wxapi.ShareHelper
import java.io.File
import org.json.JSONObject

/**
 * Implements the pay result listener and both dialog interfaces itself, so PayUtil and the two
 * dialogs call straight back into this activity.
 */
@Suppress("IMPLICIT_CAST_TO_ANY", "EXPERIMENTAL_FEATURE_WARNING")
abstract class BaseWebActivity : BaseActivity(), PayUtil.OnPayResultListener,
    DetentionFragment.stayOrLeaveInterface, ModeOfPaymentFragment.modeOfPayInterface {

    /**
     * Taken from the enable argument of the latest configNavbar call.
     */
    protected var closeOnBack = false
    /**
     * Set just before an SDK payment is launched and cleared by every result callback; onResume
     * uses it to detect a return from the payment app with no result.
     */
    private var payInProgress = false
    /**
     * Records the SDK launched last and defaults to WECHAT; here it only picks whether the
     * Alipay-not-installed tracking events fire.
     */
    private var paymentMode: PaymentMode = PaymentMode.WECHAT
    /**
     * Holds the order created by this activity in showOrderId; when the page supplies its own
     * order (ignoreCreateOrder), the payment paths read extraParam instead.
     */
    var orderId: WebApi.OrderId? = null
    var bundle: WebApi.Bundle? = null
    var bundleUpc: String? = null
    /**
     * onPurchase overwrites this and extraElement only with non-null values, so a later purchase
     * that sends none reuses the earlier payload when createOrder runs.
     */
    var payloadElement: JsonElement? = null
    var extraElement: JsonElement? = null
    /**
     * Assigned by onPurchase; the payment and result callbacks read it, so they need a purchase to
     * have started.
     */
    lateinit var extraParam: PurchaseExtraParam
    @Suppress("LeakingThis")
    var presenter = WebPresenter(WebDataSource().resolve()!!, WebPageView().resolve()!!)
    lateinit var handler: WebJsBridgeHandler
    lateinit var jsBridge: WebJsBridge
    lateinit var webJsBridgeManager: WebJsBridgeManager
    lateinit var config: WebActivityHelper.WebLaunchConfig
    private val modeOfPaymentTag = "ModeOfPaymentFragment"
    private val TAG = "BaseWebActivity"
    /**
     * Lazy so the manager is only created when onCreate asks for full screen.
     */
    private val statusBarManager: StatusBarManager by lazy { StatusBarManager().withActivity(this) }
    /**
     * Created on first use; prepareWebJsBridge registers it and fills its search paths, and
     * onDestroy destroys it.
     */
    val webResourceManager: WebResourceManager by lazy { WebResourceManager() }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the stop call in onDestroy.
        CoherenceHelper.senderWebToMain.start()
        UserManager.restoreUser()
        val user = UserManager.currentUser
        // The handler is created before jsBridge because WebJsBridge takes it in its constructor.
        handler = object : WebJsBridgeHandler(this, user) {
            override fun onPurchase(s: String?, jsonElement: JsonElement?,
                                    jsonElement2: JsonElement?, param: PurchaseExtraParam) {
                // Stores the purchase inputs that showGoodsInfo, onPay and the result callbacks
                // read later; s must be non-null for the goods request below.
                bundleUpc = s
                this@BaseWebActivity.extraParam = param
                if (jsonElement != null) {
                    payloadElement = jsonElement
                }
                if (jsonElement2 != null) {
                    extraElement = jsonElement2
                }
                // The presenter answers through WebPageView.showGoodsInfo or showGoodsError.
                presenter.loadGoodsInfo(s!!)
            }

            override fun configNavbar(text: String?, enable: Boolean,
                                      rightSideItem: WebJsBridge.RightSideItem?) {
                findViewById<TextView>(R.id.title_view).text = text
                // A null or empty title hides the title view instead of showing a blank bar.
                findViewById<TextView>(R.id.title_view).visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
                // With a right item, its image and text are each shown only when present; without
                // one, the whole right container is hidden.
                if (rightSideItem != null) {
                    if (rightSideItem.imgUrl != null) {
                        findViewById<ImageView>(R.id.right_size_image_view).visibility = View.VISIBLE
                        loadImage(findViewById<ImageView>(R.id.right_size_image_view), rightSideItem.imgUrl)
                    } else {
                        findViewById<ImageView>(R.id.right_size_image_view).visibility = View.GONE
                    }
                    if (rightSideItem.text != null) {
                        findViewById<TextView>(R.id.right_size_text_view).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.right_size_text_view).text = rightSideItem.text
                    } else {
                        findViewById<TextView>(R.id.right_size_text_view).visibility = View.GONE
                    }
                    findViewById<FrameLayout>(R.id.right_size_view).visibility = View.VISIBLE
                } else {
                    findViewById<FrameLayout>(R.id.right_size_view).visibility = View.GONE
                }
                // The back button is shown on every navbar config.
                findViewById<ImageView>(R.id.back_view).visibility = View.VISIBLE
                this@BaseWebActivity.closeOnBack = enable
            }

            override fun setRightSideClickListener(clickListener: View.OnClickListener?) {
                // The listener goes on the container, so it covers both the image and the text.
                findViewById<FrameLayout>(R.id.right_size_view).setOnClickListener(clickListener)
            }
        }
        jsBridge = WebJsBridge(this, handler)
        jsBridge.startScanResultListening()
        jsBridge.startUploadedPhotoListening()
        // Without a WebLaunchConfig extra onCreate ends here, leaving config uninitialized and
        // skipping orientation and full screen, while handler and jsBridge are already set up.
        config = intent.getSerializableExtra("config")
            as? WebActivityHelper.WebLaunchConfig ?: return
        if (config.isLandscape) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        if (config.isFullScreen) {
            statusBarManager.setBarState(StatusBarManager.BarState.Full)
        }
    }

    fun prepareWebJsBridge(overlayView: ViewGroup, url: String,
                           webViewController: JsBridge.WebViewController) {
        CocosWebEngineResourceManager.register(webResourceManager)
        val tempUrl = if (url.contains("?")) url.substring(0, url.indexOf("?")) else url
        val hash = HashUtils.MD5(tempUrl)
        // Gives a relative base of web_source/<md5>/, under which each resource kind gets its own
        // folder.
        val basePath = WEB_SOURCE_DIR + File.separator + hash + File.separator
        // Recorded audio goes under cacheDir; course, patch, theme and user data go under
        // filesDir.
        val recordAudioDir = File(cacheDir, basePath + "user_record_audio")
        if (!recordAudioDir.exists()) {
            recordAudioDir.mkdirs()
        }
        // Course, theme and user data are also added as search paths below; the patch folder is
        // only exposed through the path provider and the resolver.
        webResourceManager.addSearchPathDir(recordAudioDir)
        val courseDir = File(filesDir, basePath + "course")
        if (!courseDir.exists()) {
            courseDir.mkdirs()
        }
        webResourceManager.addSearchPathDir(courseDir)
        val patchAssetsDir = File(filesDir, basePath + "patch")
        if (!patchAssetsDir.exists()) {
            patchAssetsDir.mkdirs()
        }
        val themeDir = File(filesDir, basePath + "theme")
        if (!themeDir.exists()) {
            themeDir.mkdirs()
        }
        webResourceManager.addSearchPathDir(themeDir)
        val userDataDir = File(filesDir, basePath + "userData")
        if (!userDataDir.exists()) {
            userDataDir.mkdirs()
        }
        webResourceManager.addSearchPathDir(userDataDir)
        // The manager gets the page controller, the overlay, absolute folder paths, a
        // relative-path resolver and the two abstract callbacks for the error page and keep-light.
        webJsBridgeManager = WebJsBridgeManager(
            webViewController,
            this,
            overlayView,
            object : WebJsBridgeManager.PathProviderWebBridge {
                override fun getRecordAudioPath(): String = recordAudioDir.absolutePath

                override fun getCourseDir(): String = courseDir.absolutePath

                override fun getPatchAssetsDir(): String = patchAssetsDir.absolutePath

                override fun getThemeAssetsDir(): String = themeDir.absolutePath

                override fun getUserDataDir(): String = userDataDir.absolutePath
            },
            { _: Context, relativePath: String ->
                val file = File(recordAudioDir, relativePath)
                val filePath: String
                // Tries record audio, course, patch, theme and user data in that order; the first
                // existing file that stays inside its folder wins, otherwise the resolver returns
                // an empty string.
                if (file.exists() && isWithinDir(recordAudioDir, file)) {
                    filePath= file.absolutePath
                } else {
                    val courseFile = File(courseDir, relativePath)
                    if (courseFile.exists() && isWithinDir(courseDir, courseFile)) {
                        filePath = courseFile.absolutePath
                    } else {
                        val patchFile = File(patchAssetsDir, relativePath)
                        filePath = if (patchFile.exists() && isWithinDir(patchAssetsDir, patchFile)) {
                            patchFile.absolutePath
                        } else {
                            val themeFile = File(themeDir, relativePath)
                            if (themeFile.exists() && isWithinDir(themeDir, themeFile)) {
                                themeFile.absolutePath
                            } else {
                                val userDataFile = File(userDataDir, relativePath)
                                if (userDataFile.exists() && isWithinDir(userDataDir, userDataFile)) {
                                    userDataFile.absolutePath
                                } else {
                                    ""
                                }
                            }
                        }
                    }
                }
                // Holds either an absolute path or the empty string when no folder matched.
                filePath
            },
            this::enableErrorPage,
            this::setkeepLight)
    }

    /**
     * Compares canonical paths, so ".." parts and symlinks are resolved before the check.
     */
    private fun isWithinDir(dir: File, file: File): Boolean {
        return try {
            val base = dir.canonicalFile
            val target = file.canonicalFile
            // The separator suffix rejects sibling folders with a shared prefix, e.g. base
            // /d/course and target /d/course2/f; a target of "../x" canonicalizes outside base and
            // fails too.
            target == base || target.path.startsWith(base.path + File.separator)
        } catch (e: java.io.IOException) {
            // An IOException while canonicalizing counts as outside the folder.
            false
        }
    }

    override fun onResume() {
        super.onResume()
        // Requires prepareWebJsBridge to have run, since webJsBridgeManager is lateinit.
        webJsBridgeManager.onResume()
        // Coming back from the payment app without a result and without the payment dialog counts as a cancel
        if (payInProgress && supportFragmentManager.findFragmentByTag(modeOfPaymentTag) == null) {
            payInProgress = false
            this.onCancel()
        }
    }

    override fun onPause() {
        super.onPause()
        webJsBridgeManager.onPause()
    }

    /**
     * Sent when the user confirms leaving in the detention dialog: reports the tap, closes the
     * payment dialog and reports the payment as cancelled with code 104.
     */
    override fun onLeave() {
        JsonObject().run {
            this.addProperty("action", "click_leave")
            jsBridge.sendEvent(JSONObject(this.toString()))
        }
        ModeOfPaymentFragment.getInstance().dismissDialog()
        handler.notifyPayError(104, "支付取消", true)
    }

    /**
     * Staying only reports the tap; the payment dialog stays open.
     */
    override fun onStay() {
        JsonObject().apply {
            addProperty("action", "click_stay")
            jsBridge.sendEvent(JSONObject(toString()))
        }
    }

    /**
     * Reports that the detention dialog appeared.
     */
    override fun onShown2() {
        JsonObject().apply {
            addProperty("action", "detention_dialog_show")
            jsBridge.sendEvent(JSONObject(toString()))
        }
    }

    /**
     * Called by the payment dialog with the method chosen there; reports the tap, then asks the
     * presenter to sign the payment, which returns through showWeChatPay or showAliPay.
     */
    override fun onPay(isWeChat: Boolean) {
        JsonObject().apply {
            addProperty("action", "click_pay")
            jsBridge.sendEvent(JSONObject(toString()))
        }
        // The page's own order (ignoreCreateOrder) is paid as the page passed it, as the result
        // callbacks pick it; otherwise the order created here. bundle and bundleUpc are set by the
        // goods callback.
        val payOrderId = if (extraParam.ignoreCreateOrder) extraParam.orderId!!.toInt() else orderId!!.orderId
        // Both branches build the same request and differ only in the presenter call.
        if (isWeChat) {
            presenter.requestWeChatPay(
                WebApi.RequestParameter(
                    payOrderId,
                    bundle!!.name,
                    bundle!!.desc,
                    StringUtil.divide(bundle!!.price_cents, 100),
                    bundleUpc!!))
        } else {
            presenter.requestAliPay(
                WebApi.RequestParameter(
                    payOrderId,
                    bundle!!.name,
                    bundle!!.desc,
                    StringUtil.divide(bundle!!.price_cents, 100),
                    bundleUpc!!))
        }
    }

    /**
     * Closing the payment dialog opens the detention dialog, whose buttons come back as onStay or
     * onLeave.
     */
    override fun onClosed() {
        JsonObject().apply {
            addProperty("action", "click_close")
            jsBridge.sendEvent(JSONObject(toString()))
        }
        DetentionFragment.getInstance().withDialogInterface(this).showDialog(supportFragmentManager,
            "DetentionFragment")
    }

    override fun onShown() {
        JsonObject().apply {
            addProperty("action", "mode_of_payment_dialog_show")
            jsBridge.sendEvent(JSONObject(toString()))
        }
    }

    /**
     * Sends "0" for WeChat and "1" for Alipay.
     */
    override fun onPayWayChanged(isWeChat: Boolean) {
        JsonObject().apply {
            addProperty("action", "user_choose_mode_of_payment")
            addProperty("payment", if (isWeChat) "0" else "1")
            jsBridge.sendEvent(JSONObject(toString()))
        }
    }

    override fun onElectronicTransaction() {
        JsonObject().apply {
            addProperty("action", "click_agreement")
            jsBridge.sendEvent(JSONObject(toString()))
        }
    }

    /**
     * Clears the pending flag and reports success to the page at once; the rest runs after a 500
     * ms delay on the main looper.
     */
    override fun onSuccess() {
        payInProgress = false
        JsonObject().apply {
            addProperty("action", "pay_result_success")
            jsBridge.sendEvent(JSONObject(toString()))
        }
        Handler(mainLooper).postDelayed({
            ModeOfPaymentFragment.getInstance().dismissDialog()
            val price = getString(R.string.price, StringUtil.divide(bundle!!.price_cents, 100))
            // The oaid property is only added when a non-empty value is stored.
            val oaid = sharedPreferences().getString("oaid", "")
            SproutLog.d("normal_purchase_succeed", "normal_purchase_succeed, oaid = $oaid")
            jsBridge.sendEvent(JSONObject(JsonObject().apply {
                addProperty("action", "normal_purchase_succeed")
                addProperty("device_id", DeviceUtil.getDeviceId(this@BaseWebActivity))
                addProperty("order_price", price)
                if (!TextUtils.isEmpty(oaid)) {
                    addProperty("oaid", oaid)
                }
            }.toString()))
            // Also tracks an Alipay success when no app handles the Alipay scheme.
            if (paymentMode == PaymentMode.ALIPAY && !isAlipayInstalled) {
                SensorsEventHelper.createSensorEvent("AliPaySuccessWithNotInstall").track()
            }
            // The order id comes from the page's order when ignoreCreateOrder is set, otherwise
            // from the order created here; it may be null if neither exists.
            val success = if (extraParam.ignoreCreateOrder) {
                extraParam.orderId
            } else {
                this@BaseWebActivity.orderId?.orderId?.toString()
            }
            // The main-process sender gets an empty string when no order id is known.
            CoherenceHelper.senderWebToMain.sendPaySuccess(success ?: "")
            val orderNumber = if (extraParam.ignoreCreateOrder) {
                extraParam.orderNumber
            } else {
                this@BaseWebActivity.orderId?.orderNumber
            }
            // The page's success callback needs both id and number; otherwise the case is only
            // logged.
            if (success != null && orderNumber != null) {
                handler.notifyPaySuccess(success, orderNumber)
            } else {
                SproutLog.d(TAG, "pay success, orderId is "
                    + success + ", orderNumber is " + orderNumber + " can not callback to h5")
            }
            // Opens the post-payment group page unless the page asked to skip it and an order id
            // is known.
            if (!extraParam.ignoreJumpGroup && success != null) {
                openUrl(SproutAppConfig.Route.getGroupCodeAfterPayUrl(success, bundle?.name.toString(), bundleUpc.toString()))
            }
        }, 500)
    }

    /**
     * Reports a failed payment with reason "1"; showWeChatPay uses "0" when WeChat is missing.
     */
    override fun onFailed(reason: String?) {
        payInProgress = false
        JsonObject().apply {
            addProperty("action", "pay_result_failed")
            addProperty("reason", "1")
            jsBridge.sendEvent(JSONObject(toString()))
        }
        if (paymentMode == PaymentMode.ALIPAY && !isAlipayInstalled) {
            SensorsEventHelper.createSensorEvent("AliPayFailedWithNotInstall").track()
        }
        // The toast, page notification and dialog reopening run after a 200 ms delay.
        Handler(mainLooper).postDelayed({
            ToastUtil.showShort(this@BaseWebActivity, getString(R.string.failed_pay))
            val orderId = if (extraParam.ignoreCreateOrder) {
                extraParam.orderId
            } else {
                this@BaseWebActivity.orderId?.orderId.toString()
            }
            if (orderId != null) {
                // Code 105 with the SDK reason when given; the last argument is true only when the
                // page asked for WeChat.
                handler.notifyPayError(105, reason ?: "支付失败",
                    PaymentMode.WECHAT.value == extraParam.paymentMode)
            } else {
                SproutLog.d(TAG, "pay failed, orderId is null can not callback to h5")
            }

            // Orders created here reopen the payment dialog so another method can be tried;
            // page-supplied orders do not.
            if (!extraParam.ignoreCreateOrder) {
                ModeOfPaymentFragment.getInstance().withContext(this@BaseWebActivity)
                    .withPaymentInterface(this).withBundle(bundle!!)
                    .showDialog(supportFragmentManager, modeOfPaymentTag)
            }
        }, 200)
    }

    /**
     * Reached from the pay SDK or from onResume when the user returns without a result; it mirrors
     * onFailed with the cancel toast and code 104.
     */
    override fun onCancel() {
        payInProgress = false
        JsonObject().apply {
            addProperty("action", "pay_result_failed")
            addProperty("reason", "1")
            jsBridge.sendEvent(JSONObject(toString()))
        }
        if (paymentMode == PaymentMode.ALIPAY && !isAlipayInstalled) {
            SensorsEventHelper.createSensorEvent("AliPayCancelWithNotInstall").track()
        }
        Handler(mainLooper).postDelayed({
            ToastUtil.showShort(this@BaseWebActivity, getString(R.string.cancle_pay))
            val orderId = if (extraParam.ignoreCreateOrder) {
                extraParam.orderId
            } else {
                this@BaseWebActivity.orderId?.orderId.toString()
            }
            if (orderId != null) {
                handler.notifyPayError(104, "支付取消",
                    (PaymentMode.WECHAT.value == extraParam.paymentMode))
            } else {
                SproutLog.d(TAG, "pay cancel, orderId is null can not callback to h5")
            }

            // As in onFailed, only orders created here get the payment dialog again.
            if (!extraParam.ignoreCreateOrder) {
                ModeOfPaymentFragment.getInstance().withContext(this@BaseWebActivity)
                    .withPaymentInterface(this).withBundle(bundle!!)
                    .showDialog(supportFragmentManager, modeOfPaymentTag)
            }
        }, 200)
    }

    /**
     * Undoes what onCreate and prepareWebJsBridge started: bridge listeners, manager disposables,
     * the resource manager and the main-process sender.
     */
    override fun onDestroy() {
        super.onDestroy()
        jsBridge.stopScanResultListening()
        jsBridge.stopUploadedPhotoListening()
        webJsBridgeManager.runDisposables()
        webResourceManager.destroy()
        CoherenceHelper.senderWebToMain.stop()
    }

    /**
     * Passed to WebJsBridgeManager as a callback in prepareWebJsBridge.
     */
    abstract fun enableErrorPage(enable: Boolean)

    /**
     * Passed to WebJsBridgeManager as a callback in prepareWebJsBridge.
     */
    abstract fun setkeepLight(newKeepLight: Boolean)

    /**
     * Used for the group page after success and the order-status page before a regulatory payment.
     */
    abstract fun openUrl(url: String)

    /**
     * True when any installed activity can handle the Alipay scheme URI; evaluated again on each
     * read.
     */
    private val isAlipayInstalled: Boolean
        get() {
            val uri = Uri.parse("alipays://platformapi/startApp")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            return intent.resolveActivity(packageManager) != null
        }

    /**
     * Receives the presenter's results and moves the purchase from goods info through order
     * creation to the payment launch.
     */
    inner class WebPageView : WebContract.View {
        override lateinit var presenter: WebContract.Presenter

        /**
         * Stores the goods bundle, then creates an order only when the page sent neither an order
         * id nor an order number.
         */
        override fun showGoodsInfo(bundle: WebApi.Bundle?) {
            this@BaseWebActivity.bundle = bundle
            // If either is present the page's order is used, and its orderId must parse as an Int.
            if (extraParam.orderId.isNullOrEmpty() && extraParam.orderNumber.isNullOrEmpty()) {
                presenter.createOrder(
                    WebApi.OrderInput(this@BaseWebActivity.bundleUpc!!, this@BaseWebActivity.payloadElement,
                    this@BaseWebActivity.extraElement))
            } else {
                // getEnableRegulatoryPay is compared with true, so null counts as disabled.
                if (SproutAppConfig.getEnableRegulatoryPay() == true) {
                    presenter.requestNationalPay(
                        WebApi.OrderId(extraParam.orderId!!.toInt(), extraParam.orderNumber!!))
                } else {
                    startPayment()
                }
            }
            // Tracked whichever branch ran above, with fixed "default" values for most properties.
            SensorsEventHelper.createSensorEvent("CreateOrderSuccess")
                .addString("platform", "sprout")
                .addString("bundle_upc", defaultIfBlank(bundleUpc))
                .addNumber("payment_price", (bundle?.price_cents).numberOrDefault())
                .addString("category_code", "SPROUT")
                .addString("box_id", "default")
                .addString("resource_id", "default")
                .addString("strategy_id", "default")
                .addString("uri", "default")
                .addString("order_number", "default")
                .addString("applicant_user_id", "default")
                .addString("child_category_code", "default")
                .track()
        }

        /**
         * Pays the page's order using the method named in extraParam.paymentMode; any other value
         * opens the payment dialog for the user to choose.
         */
        private fun startPayment() {
            val price = StringUtil.divide(bundle!!.price_cents, 100)
            val paymentModeTemp = extraParam.paymentMode

            when {
                paymentModeTemp == PaymentMode.WECHAT.value -> {
                    presenter.requestWeChatPay(
                        WebApi.RequestParameter(
                            extraParam.orderId!!.toInt(),
                            bundle!!.name,
                            bundle!!.desc,
                            price,
                            bundleUpc!!))
                }
                paymentModeTemp == PaymentMode.ALIPAY.value -> {
                    presenter.requestAliPay(
                        WebApi.RequestParameter(
                            extraParam.orderId!!.toInt(),
                            bundle!!.name,
                            bundle!!.desc,
                            price,
                            bundleUpc!!))
                }
                else -> {
                    ModeOfPaymentFragment.getInstance().withContext(this@BaseWebActivity)
                        .withPaymentInterface(this@BaseWebActivity).withBundle(bundle!!)
                        .showDialog(supportFragmentManager, modeOfPaymentTag)
                }
            }
        }

        /**
         * Goods errors are shown and reported to the page with code 105.
         */
        override fun showGoodsError(msg: String) {
            ToastUtil.showShort(this@BaseWebActivity, msg)
            handler.notifyPayError(105, msg, true)
        }

        /**
         * A created order goes to regulatory pay when enabled, otherwise straight into
         * showOrderId.
         */
        override fun showOrderCreated(orderId: WebApi.OrderId) {
            if (SproutAppConfig.getEnableRegulatoryPay() == true) {
                presenter.requestNationalPay(orderId)
            } else {
                showOrderId(orderId)
            }
        }

        override fun showOrderError(msg: String) {
            ToastUtil.showShort(this@BaseWebActivity, msg)
            handler.notifyPayError(105, msg, true)
        }

        /**
         * Stores the created order, which onPay, onSuccess and the retry dialogs read, and
         * requests WeChat pay first; other methods come later from the dialog.
         */
        override fun showOrderId(orderId: WebApi.OrderId) {
            this@BaseWebActivity.orderId = orderId
            presenter.requestWeChatPay(
                WebApi.RequestParameter(
                    this@BaseWebActivity.orderId!!.orderId,
                    bundle!!.name, bundle!!.desc,
                    StringUtil.divide(bundle!!.price_cents, 100),
                    bundleUpc!!))
        }

        /**
         * Opens the order-status page through openUrl first, then hands the pay URL to an external
         * viewer, so the status page is waiting when the user comes back.
         */
        override fun showNationalPayUrl(orderId: WebApi.OrderId, nationalPayUrl: String) {
            openUrl(SproutAppConfig.Route.getCheckOrderStatusUrl(
                orderId.orderId.toString(), orderId.orderNumber, extraParam.ignoreJumpGroup.toString()))
            val uri = Uri.parse(nationalPayUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        override fun showAliPay(response: WebApi.AliPayResponse) {
            paymentMode = PaymentMode.ALIPAY
            if (!this@BaseWebActivity.isAlipayInstalled) {
                SensorsEventHelper.createSensorEvent("AliPayNotInstall").track()
            }
            // Set just before handing off to the SDK so onResume can treat a bare return as a
            // cancel.
            payInProgress = true
            PayUtil.create(this@BaseWebActivity).payWithAlipay(this@BaseWebActivity, response.signedString)
        }

        /**
         * Launches WeChat only when it is installed and supported; otherwise it reports failure
         * and may show the method dialog.
         */
        override fun showWeChatPay(response: WebApi.WeChatPayResponse) {
            paymentMode = PaymentMode.WECHAT
            if (ShareHelper.isWeChatInstalled(this@BaseWebActivity)
                && ShareHelper.isWeChatSupported(this@BaseWebActivity)) {
                // The window stops taking touches before WeChat opens, so taps cannot start a
                // second payment meanwhile.
                this@BaseWebActivity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                payInProgress = true
                PayUtil.create(this@BaseWebActivity).payWithWechat(this@BaseWebActivity, response)
                return
            }
            // Reason "0" marks the missing-client failure; the result callbacks use "1".
            jsBridge.sendEvent(JSONObject(JsonObject().apply {
                addProperty("action", "pay_result_failed")
                addProperty("reason", "0")
            }.toString()))
            ToastUtil.showShort(this@BaseWebActivity, getString(R.string.please_install_wechat_client))
            handler.notifyPayError(
                103,
                getString(R.string.please_install_wechat_client),
                PaymentMode.WECHAT.value == extraParam.paymentMode
            )
            // The method dialog is offered only when the page did not ask for WeChat.
            if (PaymentMode.WECHAT.value != extraParam.paymentMode) {
                ModeOfPaymentFragment.getInstance().withContext(this@BaseWebActivity)
                    .withPaymentInterface(this@BaseWebActivity).withBundle(bundle!!)
                    .showDialog(supportFragmentManager, modeOfPaymentTag)
            }
        }

        override fun showPayError(msg: String) {
            ToastUtil.showShort(this@BaseWebActivity, msg)
            handler.notifyPayError(105, msg, true)
        }

        /**
         * Shows the progress bar and blocks touches while the presenter works.
         */
        override fun setLoading(isLoading: Boolean) {
            when {
                isLoading -> {
                    (findViewById<View>(R.id.loadingDialog) as ProgressBar).visibility = View.VISIBLE
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
                !isLoading -> {
                    (findViewById<View>(R.id.loadingDialog) as ProgressBar).visibility = View.GONE
                    // Touches come back 1500 ms after the bar hides, so taps just after loading
                    // ends are ignored.
                    Handler(mainLooper).postDelayed({
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    }, 1500)
                }
            }
        }
    }

    companion object {
        /**
         * Top folder under cacheDir and filesDir for the per-page folders made in
         * prepareWebJsBridge.
         */
        const val WEB_SOURCE_DIR = "web_source"
    }
}
