/*
 * Hosts a slide document in a WebView and drives page and step navigation by calling JavaScript
 * functions on the loaded page. Navigation requests become PageStepAction entries in
 * pageStepActions. Each request also pushes a token into messages and wakes FlipHandler on the
 * main looper, which starts the head action through processAction once the load is complete and
 * nothing is in flight. The page reports progress through the JsBridge2 callbacks syncCurrentPage
 * and syncCurrentStep, which update currentPage and currentStep and finish the head action via
 * onFlipSucceeded; otherwise timeoutRunnable fails it. The load result goes to loadListener at
 * most once, through notifyLoadResult.
 */
package im.zego.zegodocs.layout

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.liulishuo.thanos.webview.WebViewPerformanceHandler
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop

import im.zego.zegodocs.IZegoDocsViewAnimationListener
import im.zego.zegodocs.IZegoDocsViewCurrentStepChangeListener
import im.zego.zegodocs.IZegoDocsViewLoadListener
import im.zego.zegodocs.IZegoDocsViewScrollCompleteListener
import im.zego.zegodocs.ZegoDocsViewManager
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.log.DocsLogger

import com.liulishuo.thanos.webview.ThanosValueCallBackImp

/**
 * The constructor listener becomes the initial loadListener in init; loadPage replaces it with its
 * own argument.
 */
class ZegoDocsWebView(
    context: Context,
    listener: IZegoDocsViewLoadListener?
) : WebView(context) {

    /**
     * 自定义实现的 WebViewClient
     */
    inner class PageWebViewClient : WebViewClient() {
        /**
         * Returning true stops every navigation request from loading in this view, so the page
         * changes only through loadPage.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return true
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            WebViewPerformanceHandler.onContentArriving()
            super.onLoadResource(view, url)
        }

        /**
         * This pre-M callback only reports to the performance handler; unlike the request-based
         * overload it never fails the load.
         */
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            WebViewPerformanceHandler.onPageError(errorCode, description)
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        /**
         * Collects performance timing, rescales the content to the view width, calls the page's
         * initPlatform with argument 1, and then schedules a fallback success report for 3000 ms
         * later.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The script yields a JSON string of resource entries, paint entries and timing
                // only when the Performance API exists; ThanosValueCallBackImp receives it
                // together with the page URL.
                view!!.evaluateJavascript(
                    "if(window.performance && window.performance.timing" +
                            " && window.performance.getEntriesByType){" +
                            "JSON.stringify([window.performance.getEntriesByType('resource'),window.performance.getEntriesByType('paint')," +
                            " window.performance.timing])}", ThanosValueCallBackImp(url)
                )
            }
            DocsLogger.info("KEY_DOCSVIEW", "onPageFinished()", 83, fileId, "view = $view, url = $url")

            resizeContent()

            executeJS("javascript:initPlatform(1)", null)

            // 延迟通知加载结果
            postDelayed({
                // notifyLoadResult clears loadListener after its first call, so this delayed
                // success fires only if no result, success or error, was reported during the 3
                // seconds.
                loadListener?.let {
                    DocsLogger.info("KEY_DOCSVIEW", "", 92, fileId, "delay post()")
                    notifyLoadResult(0)
                }
            }, 3000)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            WebViewPerformanceHandler.onPageStart(url)
            WebViewPerformanceHandler.setWebViewKernelDescription("Android WebKit WebView")
            DocsLogger.info(
                "KEY_DOCSVIEW", "onPageStarted()", 79, fileId,
                "view = $view, url = $url, favicon = $favicon"
            )
        }

        /**
         * Failing subresources are only logged; the load fails only when the failing request is
         * the URL given to loadPage.
         */
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WebViewPerformanceHandler.onPageError(error!!.errorCode, error.description.toString())
            }
            DocsLogger.error(
                "KEY_ERROR",
                "onReceivedError()",
                90,
                "",
                "request:${request?.url},error:${error?.toString()}"
            )
            // This is an exact string comparison between the request URL and the URL stored by
            // loadPage.
            if (currentUrl != null && request != null && currentUrl == request.url.toString()) {
                notifyLoadResult(2000003)
            }
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            // The performance handler gets the HTTP status code and reason phrase only on Lollipop
            // and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WebViewPerformanceHandler.onPageError(errorResponse!!.statusCode, errorResponse.reasonPhrase)
            }
            DocsLogger.error(
                "KEY_ERROR",
                "onReceivedHttpError()",
                95,
                "",
                "${errorResponse?.statusCode},${errorResponse?.reasonPhrase}"
            )
            // Only an HTTP error for the URL passed to loadPage fails the load. Subresource errors
            // are only logged.
            if (currentUrl != null && request != null && currentUrl == request.url.toString()) {
                notifyLoadResult(2000003)
            }
        }

        /**
         * Every SSL error cancels the request and fails the load with 2000003, whichever URL it
         * came from.
         */
        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            WebViewPerformanceHandler.onPageError(error!!.primaryError, error.toString())
            DocsLogger.error(
                "KEY_ERROR",
                "onReceivedSslError()",
                102,
                "",
                error.toString()
            )
            handler?.cancel()
            notifyLoadResult(2000003)
        }
    }

    /**
     * 自定义实现的 WebChromeClient
     */
    inner class PageChromeClient : WebChromeClient() {
        /**
         * Always returns true so the WebView does not log the message itself; only messages that
         * pass the filter reach DocsLogger.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // 过滤掉无需记录的控制台信息
            if (consoleMessage != null &&
                !consoleMessage.message().contains("can only be initiated by a user gesture") &&
                !consoleMessage.message().contains("Error: Method not found")
            ) {
                DocsLogger.info(
                    "KEY_DOCSVIEW",
                    "onConsoleMessage()",
                    119,
                    fileId,
                    consoleMessage.message() + "  -- From line " +
                            consoleMessage.lineNumber() + "  of " +
                            consoleMessage.sourceId()
                )
            }
            return true
        }

        /**
         * Confirms every alert at once and returns true, so JavaScript alert() never shows a
         * dialog or blocks the page.
         */
        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            DocsLogger.info(
                "KEY_DOCSVIEW", "onJsAlert()", 113, fileId,
                "view = $view, url = $url, message = $message, result = $result"
            )
            result.confirm()
            return true
        }
    }

    /**
     * 当前页码（从 0 开始）
     */
    @Volatile
    private var currentPage: Int = 0

    /**
     * 当前步数（从 0 开始）
     */
    @Volatile
    private var currentStep: Int = 0

    /**
     * 当前是否正在执行翻页/翻步操作
     */
    private var animating: Boolean = false

    /**
     * 作为 local 参数传入 JS 的翻页/翻步接口
     */
    var localAction: Boolean = false
        /**
         * Passed as the local argument of each JS navigation call, such as gotoPage and nextStep;
         * only this class can change it.
         */
        private set

    /**
     * 当前演示的文档 ID
     */
    private var fileId: String? = null

    /**
     * 当前文档总页数
     */
    private var pageCount: Int = 0

    /**
     * 当前 WebView 显示的 URL
     */
    private var currentUrl: String? = null

    /**
     * 是否加载完成
     */
    private var loadCompleted = false

    /**
     * Serialises navigation on the main thread. The handler ignores msg.what; the head of messages
     * decides what happens. The action itself stays at the head of pageStepActions until
     * onFlipSucceeded, onFlipFailed or timeoutRunnable dequeues it.
     */
    inner class FlipHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Tokens stay in messages while the load is incomplete; notifyLoadResult sets
            // loadCompleted and calls enqueueFlip to resume processing.
            if (!loadCompleted) {
                // 当前 WebView 未加载完成，直接返回
                return
            }
            val message = messages.peek()
            if (message != null) {
                // animating covers the wait for evaluateJavascript's result callback, and
                // animation covers the wait for the page's syncCurrentStep or the timeout. Either
                // one means an action is in flight.
                if (animating || animation) {
                    // 正在执行上一个操作：翻页消息出队，稍后再检查是否还有待执行的操作
                    if (FLIP_MESSAGE == message) {
                        messages.dequeue()
                        // A FLIP token that arrives while busy is consumed here; the action it
                        // announced is still queued and is started by the enqueueFlip inside
                        // onFlipSucceeded, onFlipFailed or the timeout.
                        if (!pageStepActions.isNotEmpty()) {
                            // pageStepActions is empty, return directly
                            return
                        }
                    } else {
                        if (!pageStepActions.isNotEmpty()) {
                            // pageStepActions is empty, return directly
                            return
                        }
                    }
                    // Re-polls after 100 ms. If messages is empty by then, the poll does nothing.
                    // Example: a nextPage arrives during a step, its token is dropped, and the
                    // flip waits for the step's onFlipSucceeded.
                    sendEmptyMessageDelayed(FLIP_MESSAGE, 100)
                } else {
                    // 当前没有正在执行的操作，执行队首操作
                    pageStepActions.peek()?.let {
                        // Set before the JS call starts and cleared when evaluateJavascript
                        // delivers its result on the main thread.
                        animating = true
                        processAction(it, ValueCallback<String> {
                            animating = false
                        })
                    }
                    // The token is consumed even when pageStepActions is empty, so a stray FLIP or
                    // SYNC token is simply discarded.
                    messages.dequeue()
                }
            }
        }
    }

    /**
     * 逐步演示模式
     */
    private val STEP_MODE: String = "1"

    /**
     * 整页演示模式
     */
    private val PAGE_MODE: String = "2"

    /**
     * 当前演示模式，逐步演示或者整页演示
     * 默认为逐步演示
     */
    private var currentStepMode = STEP_MODE

    /**
     * 文档加载/解析回调
     */
    private var loadListener: IZegoDocsViewLoadListener? = null

    /**
     * 进行文档播放操作（下一页/上一页/下一步/上一步）回调
     */
    private var scrollCompleteListener: IZegoDocsViewScrollCompleteListener? = null

    /**
     * 播放动画回调
     */
    private var animationListener: IZegoDocsViewAnimationListener? = null

    /**
     * 步数变化回调
     */
    private var stepChangeListener: IZegoDocsViewCurrentStepChangeListener? = null

    /**
     * 当前 WebView 大小信息，可由使用者指定
     */
    private var webViewSize: ZegoSize? = null

    /**
     * 配置当前 WebView
     * 主要进行基础配置、内置 JS-Android bridge 和支持与 WebView 页面内容交互的配置
     */
    init {
        webViewClient = PageWebViewClient()
        webChromeClient = PageChromeClient()

        settings.run {
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            loadsImagesAutomatically = true
            defaultTextEncodingName = "utf-8"
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Exposes JsBridge2 to the page as window.android; the sync callbacks and the resize
            // script's window.android.log call go through it.
            addJavascriptInterface(JsBridge2(), "android")
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            }
            mediaPlaybackRequiresUserGesture = false // 自动播放音频
        }

        loadListener = listener

        // A non-empty pptStepMode value from the manager replaces the STEP_MODE default;
        // notifyLoadResult pushes the chosen mode back to the page.
        val currentStepMode = ZegoDocsViewManager.getInstance().getCustomizedConfig("pptStepMode")
        if (currentStepMode != null && currentStepMode.isNotEmpty()) {
            this.currentStepMode = currentStepMode
        }
    }

    /**
     * 在消息队列中入队一个 FLIP_MESSAGE
     */
    private fun enqueueFlip() {
        // Every queued action is paired with one FLIP token plus one handler message, so the
        // handler wakes once per request.
        messages.enqueue(FLIP_MESSAGE)
        handler.sendEmptyMessage(FLIP_MESSAGE)
    }

    /**
     * 播放指定动画
     *
     * @param animation 动画 element ID
     */
    fun playAnimation(animation: String) {
        triggerElementClick(animation)
    }

    /**
     * 设置文档 ID
     */
    fun setFileID(fileID: String?) {
        this.fileId = fileID
    }

    /**
     * 设置播放动画回调接口
     */
    fun setAnimationListener(listener: IZegoDocsViewAnimationListener) {
        this.animationListener = listener
    }

    /**
     * 设置 WebView 组件大小，用于内容自适应
     */
    fun setSize(webViewSize: ZegoSize) {
        this.webViewSize = webViewSize
    }

    /**
     * 设置翻页/翻步回调接口
     */
    fun setScrollCompleteListener(listener: IZegoDocsViewScrollCompleteListener) {
        this.scrollCompleteListener = listener
    }

    /**
     * 设置当前动画步数变化回调接口
     */
    fun setStepChangeListener(listener: IZegoDocsViewCurrentStepChangeListener) {
        this.stepChangeListener = listener
    }

    /**
     * 设置当前文档总页数
     */
    fun setPageCount(count: Int) {
        this.pageCount = count
    }

    /**
     * 跳转到指定页码指定步数
     */
    @Synchronized
    fun gotoPageWithStep(pageNumber: Int, stepCount: Int, listener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.info(
            "KEY_DOCSVIEW", "gotoPageWithStep()", 162, fileId,
            "pageIndex = $pageNumber, stepIndex = $stepCount, actionQueue.size = ${pageStepActions.size()}"
        )
        // pageNumber is 1-based and must lie in 1..pageCount; while pageCount is still 0 every
        // page is rejected.
        if (!isValidPage(pageNumber)) {
            DocsLogger.error(
                "KEY_ERROR", "gotoPageWithStep()", 164, fileId,
                "invalid page number : $pageNumber, mPageCount = $pageCount"
            )
            // Rejected requests report false synchronously and never enter the queue.
            listener?.onScrollComplete(false)
            return
        }

        // 不允许跳转到第0步
        if (stepCount <= 0) {
            DocsLogger.error(
                "KEY_ERROR", "gotoPageWithStep()", 169, fileId,
                "invalid stepIdx : $stepCount"
            )
            listener?.onScrollComplete(false)
            return
        }

        val pageStepAction = PageStepAction()
        // Stores zero-based targets; for example page 3, step 2 becomes pageIndex 2 and stepIndex
        // 1, which processAction compares with currentPage and currentStep.
        pageStepAction.pageIndex = pageNumber - 1
        pageStepAction.stepIndex = stepCount - 1
        pageStepAction.listener = listener

        DocsLogger.info(
            "KEY_DOCSVIEW", "gotoPageWithStep()", 183, fileId,
            "actionQueue.peek():${pageStepActions.peek()}"
        )

        pageStepActions.enqueue(pageStepAction)
        enqueueFlip()
    }

    /**
     * 跳转到下一页
     */
    fun nextPage(scrollCompleteListener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.info(
            "KEY_DOCSVIEW", "nextPage()", 322, fileId,
            "flipListener = $scrollCompleteListener"
        )

        /* 最大 pageIndex 为 pageCount - 1 */
        if (currentPage >= pageCount - 1) {
            scrollCompleteListener?.onScrollComplete(false)
            return
        }

        val pageStepAction = PageStepAction()
        pageStepAction.nextPage = true
        pageStepAction.pageIndex = Math.min(currentPage + 1, pageCount - 1)
        pageStepAction.listener = scrollCompleteListener
        this.pageStepActions.enqueue(pageStepAction)
        enqueueFlip()
    }

    /**
     * 跳转到上一页
     */
    fun previousPage(scrollCompleteListener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.info(
            "KEY_DOCSVIEW", "previousPage()", 341, fileId,
            "flipListener = $scrollCompleteListener"
        )

        /* 在第一页点击”上一页“ */
        if (currentPage == 0) {
            scrollCompleteListener?.onScrollComplete(false)
            return
        }

        val pageStepAction = PageStepAction()
        pageStepAction.prevPage = true
        pageStepAction.pageIndex = Math.max(currentPage - 1, 0)
        pageStepAction.listener = scrollCompleteListener
        this.pageStepActions.enqueue(pageStepAction)
        enqueueFlip()
    }

    /**
     * 跳转到下一步
     */
    fun nextStep(scrollCompleteListener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.info(
            "KEY_DOCSVIEW", "nextStep()", 362, fileId,
            "actionQueue.size = ${pageStepActions.size()}"
        )

        // Only a page whose transition state is idle accepts a new step. evaluateJavascript
        // returns JSON, so the string "idle" arrives as \"idle\" and the quotes are stripped. The
        // listener may be called later, on the main thread.
        queryTransitionState(ValueCallback<String> { value ->
            if ("idle" == value.replace("\"", "")) {
                val pageStepAction = PageStepAction()
                pageStepAction.nextStep = true
                pageStepAction.listener = scrollCompleteListener
                DocsLogger.info(
                    "KEY_DOCSVIEW", "nextStep()", 376, fileId,
                    "actionQueue.peek():${this.pageStepActions.peek()}"
                )
                this.pageStepActions.enqueue(pageStepAction)
                enqueueFlip()
            } else {
                scrollCompleteListener?.onScrollComplete(false)
            }
        })
    }

    /**
     * 跳转到上一步
     */
    fun previousStep(scrollCompleteListener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.info(
            "KEY_DOCSVIEW", "previousStep()", 388, fileId,
            "actionQueue.size = ${pageStepActions.size()}"
        )

        // Same idle gate as nextStep; any other state reports false without queueing.
        queryTransitionState(ValueCallback<String> { value ->
            if ("idle" == value.replace("\"", "")) {
                val pageStepAction = PageStepAction()
                pageStepAction.prevStep = true
                pageStepAction.listener = scrollCompleteListener
                DocsLogger.info(
                    "KEY_DOCSVIEW", "previousStep()", 403, fileId,
                    "actionQueue.peek():${this.pageStepActions.peek()}"
                )
                this.pageStepActions.enqueue(pageStepAction)
                enqueueFlip()
            } else {
                scrollCompleteListener?.onScrollComplete(false)
            }
        })
    }

    /**
     * 停止指定页码动画播放
     */
    fun stopPlayAt(pageNumber: Int) {
        // pageNumber goes to the JS stopPlay unchanged, without the 1-based to zero-based
        // conversion that gotoPageWithStep applies.
        stopPlay(pageNumber, null)
    }

    /**
     * 返回当前页码
     */
    fun getCurrentPageNumber(): Int {
        // currentPage is zero-based, so this returns 1 for the first page.
        return currentPage + 1
    }

    /**
     * 返回当前页动画步数
     */
    fun getCurrentStepNumber(): Int {
        return currentStep + 1
    }

    /**
     * 进行文档加载
     */
    fun loadPage(url: String?, loadListener: IZegoDocsViewLoadListener?) {
        JSHookAop.loadUrl(this, url)
        super.loadUrl(url)
        DocsLogger.info(
            "KEY_DOCSVIEW", "loadUrl()", 148, fileId,
            "url:$url,visible = ${this.visibility == View.VISIBLE}"
        )
        // currentUrl is what the error callbacks compare against, and this loadListener is the one
        // notifyLoadResult will call once.
        this.currentUrl = url
        this.loadListener = loadListener
    }

    /**
     * 移除待处理消息，清空步数记录并销毁 WebView
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Removes pending flip and sync messages and any armed timeoutRunnable, so no navigation
        // or timeout runs after detach.
        handler.removeCallbacksAndMessages(null)
        stepCounts.clear()

        // The WebView is destroyed on every detach, so an instance cannot be attached again and
        // reused.
        destroy()
    }

    /**
     * 待执行的翻页/翻步操作队列
     */
    private val pageStepActions = ActionQueue<PageStepAction>()

    /**
     * 翻页消息队列
     */
    private val messages = ActionQueue<Int>()

    /**
     * 主线程翻页消息处理
     */
    private val handler = FlipHandler(Looper.getMainLooper())

    /**
     * 超时时间（单位：毫秒）
     */
    private val timeout: Long = 15_000

    /**
     * 是否正在等待 JS 翻页/翻步操作完成
     */
    private var animation = false

    /**
     * 翻步超时时间（单位：毫秒）
     */
    private val stepDelay: Long = 1000

    /**
     * 每页动画步数
     */
    private val stepCounts = mutableMapOf<Int, Int>()

    /**
     * 触发指定元素的点击事件
     *
     * @param elementId 元素 ID
     */
    private fun triggerElementClick(elementId: String) {
        // elementId is inserted into the script unquoted, so it must already be a valid JavaScript
        // expression, such as a quoted string.
        executeJS("javascript:triggerElementsClick($elementId)", null)
    }

    /**
     * 翻页消息
     */
    private val FLIP_MESSAGE = 1

    /**
     * 步数同步消息
     */
    private val SYNC_MESSAGE = 2

    /**
     * log 输出 tag
     */
    private val logTag = "ZegoWebView"

    /**
     * 执行 JS 代码，返回 String 结果
     */
    private fun executeJS(jsFunction: String, resultCallback: ValueCallback<String>?) {

        // Every script and, when a callback is given, its result are logged.
        DocsLogger.info(
            "KEY_DOCSVIEW", "executeJS()", 496, fileId,
            "jsFunction = $jsFunction, resultCallback = $resultCallback"
        )

        if (null == resultCallback) {
            evaluateJavascript(jsFunction, null)
        } else {
            // evaluateJavascript delivers the result on the main thread as JSON text: a JS number
            // 5 arrives as "5", a string arrives with its quotes, and undefined arrives as "null".
            evaluateJavascript(jsFunction, object : ValueCallback<String> {
                override fun onReceiveValue(result: String?) {
                    DocsLogger.info(
                        "KEY_DOCSVIEW",
                        "executeJS()",
                        502,
                        fileId,
                        "executeJS  $jsFunction, result: $result"
                    )
                    resultCallback.onReceiveValue(result)
                }
            })
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            DocsLogger.info(
                "KEY_DOCSVIEW", "dispatchTouchEvent()", 388, fileId,
                "actionQueue.size = ${pageStepActions.size()}"
            )
        }

        // While any navigation action is queued or running, every touch is refused without calling
        // super, so the page cannot be tapped mid-flip.
        if (pageStepActions.isEmpty()) {
            return super.dispatchTouchEvent(ev)
        } else {
            return false//不响应
        }
    }

    /**
     * pageIndex and stepIndex are zero-based targets for gotoPageWithStep. The four flags mark
     * relative moves. listener receives the final true or false.
     */
    data class PageStepAction(var pageIndex: Int = 0, var stepIndex: Int = 0, var timestamp: Long = 0, var nextStep: Boolean = false,
                              var prevStep: Boolean = false, var nextPage: Boolean = false, var prevPage: Boolean = false,
                              var listener: IZegoDocsViewScrollCompleteListener? = null)

    /**
     * 遍历所有页码获取页码、页码对应步数
     */
    fun calculateStepCounts(calcFinished: () -> Unit) {

        /**
         * Asks the page for its page count, then issues one getPageStepCount query per page, all
         * at once. Replies arrive one by one on the main thread, so finish needs no locking. A
         * reply that is not an integer leaves that page without an entry but still counts toward
         * finish. Example: "3" queries pages 0, 1 and 2, and the third reply runs calcFinished. A
         * page count that is not a positive integer means calcFinished is never called.
         */
        queryPageCount(ValueCallback<String> { result ->

            result?.toIntOrNull()?.let {
                pageCount = it
                var finish = 0
                for (i in 0 until it) {
                    queryStepCount(i, ValueCallback<String> { stepCount ->
                        stepCount?.toIntOrNull()?.let { count ->
                            stepCounts[i] = count
                        }
                        ++finish
                        if (finish == pageCount) {
                            calcFinished()
                        }
                    })
                }
            }
        })
    }

    /**
     * Starts or continues the head action. For a goto action, each call moves at most one step or
     * one page jump. When syncCurrentStep sees a non-relative head action, it queues SYNC_MESSAGE,
     * and the handler calls this again until page and step match. Example: from step 0 toward step
     * 2, nextStep runs, sync reports 1, nextStep runs again, sync reports 2, and the equal branch
     * succeeds.
     */
    private fun processAction(pageStepAction: PageStepAction, onResultBack: ValueCallback<String>?) {
        DocsLogger.info(
            "KEY_DOCSVIEW", "processActionQueue()", 189, fileId,
            "actionQueue.size=${pageStepActions.size()},currentPageIdx =$currentPage,currentStepIdx:$currentStep"
        )

        DocsLogger.info("KEY_DOCSVIEW", "processActionQueue()", 189, fileId, "pageStepAction=$pageStepAction")

        /* 不区分逐步播放或者整页播放的翻页指令，仅执行翻到指定页的操作 */
        if (pageStepAction.nextPage) {
            executeNextPage(onResultBack)
        } else if (pageStepAction.prevPage) {
            executePreviousPage(onResultBack)
        } else {

            /* 下一步/上一步操作执行 */
            if (pageStepAction.nextStep) {
                processNextStep(pageStepAction, onResultBack)
                return
            } else if (pageStepAction.prevStep) {
                processPreviousStep(pageStepAction, onResultBack)
                return
            }

            /* 对比当前页码/步数和目标页码/步数，决策应采取的操作 */
            val currentPage = currentPage
            val currentStep = currentStep
            val targetPage = pageStepAction.pageIndex
            val targetStep = pageStepAction.stepIndex

            if (currentPage == targetPage) {
                when {
                    currentStep < targetStep -> processNextStep(pageStepAction, onResultBack)
                    currentStep > targetStep -> processPreviousStep(pageStepAction, onResultBack)
                    else -> {
                        /* 目标页码/步数和当前相同，直接通知成功 */
                        onFlipSucceeded(pageStepAction)
                        // onFlipSucceeded's enqueueFlip only posts a message, and this call clears
                        // animating before that message is handled, so the next action can start.
                        onResultBack?.onReceiveValue("")
                    }
                }
                return
            } else {
                /* 目标页不同，进行跳转操作 */
                gotoPage(targetPage, onResultBack)
            }
        }

        // Page changes get the 15 s timeout; the step paths arm their own timeouts and return
        // before reaching this point.
        animation = true
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, timeout)
    }

    /**
     * Fires only while animation is still set. It fails the head action, clears both busy flags
     * and restarts the queue, so one unanswered JS call cannot stall navigation.
     */
    private val timeoutRunnable = Runnable {
        if (animation) { // 超时认为失败
            pageStepActions.dequeue()?.let {
                DocsLogger.error(
                    "KEY_ERROR", "timeoutRunnable()", 310, fileId,
                    "-------timeout------- : $it"
                )
                it.listener?.onScrollComplete(false)
            }
            animation = false
            animating = false
            enqueueFlip()
        }
    }

    /**
     * 播放上一步
     *
     * @param pageStepAction 操作
     * @param listener 结果
     */
    private fun processPreviousStep(pageStepAction: PageStepAction, listener: ValueCallback<String>?) {
        // currentStep 为 0 时无法再上一步：第一页时操作失败，否则进入上一页
        if (currentStep <= 0) {
            if (currentPage == 0) {
                onFlipFailed(pageStepAction)
                listener?.onReceiveValue("")
                return
            }
            // In page mode, stepping back from step 0 counts as success and stays on the current
            // page.
            if (currentStepMode == PAGE_MODE) {
                onFlipSucceeded(pageStepAction)
                listener?.onReceiveValue("")
                return
            }
            // In step mode, stepping back from step 0 jumps to the previous page; syncCurrentPage
            // then resets currentStep to 0.
            gotoPage(currentPage - 1, listener)
            animation = true
            handler.removeCallbacks(timeoutRunnable)
            handler.postDelayed(timeoutRunnable, timeout)
            return
        }

        executePreviousStep(listener)
        animation = true
        handler.removeCallbacks(timeoutRunnable)
        // A single step gets only stepDelay (1 s) before timeoutRunnable fails it; page jumps get
        // the full timeout.
        handler.postDelayed(timeoutRunnable, stepDelay)
    }

    /**
     * 播放下一步
     *
     * @param pageStepAction 操作
     * @param listener 结果
     */
    private fun processNextStep(pageStepAction: PageStepAction,
        listener: ValueCallback<String>?
    ) {
        /**
         * 先在本地获取当前页的步数进行判断
         */
        val stepCount = stepCounts[currentPage]
        DocsLogger.info("KEY_DOCSVIEW", "processNextStep()", 292, fileId,
            "stepCount = $stepCount,it = $pageStepAction")
        if (null != stepCount) {
            // Uses the cached count. Example: with 4 steps, currentStep 2 advances because 2 < 3.
            // At currentStep 3 the action fails on the last page, succeeds without moving in page
            // mode, and otherwise jumps to the next page.
            if (currentStep < stepCount - 1) {
                executeNextStep(listener)
                animation = true
                handler.removeCallbacks(timeoutRunnable)
                handler.postDelayed(timeoutRunnable, stepDelay)
                return
            } else {
                if (currentPage == pageCount - 1) {
                    onFlipFailed(pageStepAction)
                    listener?.onReceiveValue("")
                    return
                } else {
                    if (currentStepMode == PAGE_MODE) {
                        onFlipSucceeded(pageStepAction)
                        listener?.onReceiveValue("")
                        return
                    }
                    gotoPage(currentPage + 1, listener)
                }
            }
        } else {
            /* 本地没有当前页步数时，直接执行 JS 下一步 */
            executeNextStep(listener)
        }
        animation = true
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, timeout)
    }

    /**
     * 判断当前页码是否有效
     */
    private fun isValidPage(pageNumber: Int): Boolean {
        // Inclusive range: with pageCount 10, page numbers 1 through 10 are valid.
        return pageNumber in 1..pageCount
    }

    /**
     * 更新界面，进行页面适应
     */
    private fun resizeContent() {
        /* 调整网页 scale，让网页全部内容填充 View */
        /* 计算公式：scale = | 当前 View 宽度 | / | 当前网页宽度（px）| */
        val width = if (webViewSize != null) {
            // webViewSize is in pixels and is converted to dp. Otherwise the view's own width is
            // converted the same way.
            pxToDp(webViewSize!!.width.toFloat())
        } else {
            // Before layout this.width is 0, which passes a view width of 0 to the script.
            pxToDp(this.width.toFloat())
        }

        DocsLogger.info(
            "KEY_DOCSVIEW", "resize()", 510, fileId,
            "width:$width"
        )

        // The script reads the slidesBackground element's inline pixel width and scales the body
        // by viewWidth / contentWidth. Example: a 1080 px view at density 3 gives 360, and a
        // content width of 960 px gives scale 0.375.
        val jsFunction = "javascript:(function (viewWidth) {\n" +
                "\tvar contentWidth = document.getElementById('slidesBackground').style.width;\n" +
                "\tcontentWidth = contentWidth.replace('px','');\n" +
                "\tvar scale = viewWidth / parseFloat(contentWidth);\n" +
                "\twindow.android.log('contentWidth: ' + contentWidth + ', viewWidth: ' + viewWidth + ', rescale: ' + scale);\t\n" +
                "\tdocument.body.style.transform = 'scale(' + scale + ')';\n" +
                "})(${width})"
        JSHookAop.loadUrl(this, jsFunction)
        // The script runs as a javascript: URL through loadUrl rather than through executeJS.
        loadUrl(jsFunction)
    }

    /**
     * 提供 js 调用 java 方式
     */
    inner class JsBridge2 {

        /**
         * JS 日志输出
         *
         * @param content
         */
        @JavascriptInterface
        fun log(content: String) {
            DocsLogger.info(
                "KEY_DOCSVIEW", "log()", 433, fileId,
                "jsLog -> $content"
            )
        }

        /**
         * 指定页面动画播放
         *
         * @param targetInfo 动画元素信息
         */
        @JavascriptInterface
        fun syncCurrentElement(targetInfo: String) {
            DocsLogger.info(
                "KEY_DOCSVIEW", "syncCurrentElement()", 497, "",
                "targetInfo = $targetInfo"
            )
            // targetInfo is passed unchanged to the animation listener.
            animationListener?.onPlayAnimation(targetInfo)
        }

        /**
         * 页码同步
         *
         * @param pageIndex
         */
        @JavascriptInterface
        fun syncCurrentPage(pageIndex: String) {
        }

        /**
         * 页码同步
         *
         * @param pageIndex
         * @param local
         */
        @JavascriptInterface
        fun syncCurrentPage(pageIndex: String, local: Boolean) {
            // Runs on the JavaScript bridge thread; currentPage and currentStep are volatile so
            // the main thread sees the new values.
            DocsLogger.info(
                "KEY_DOCSVIEW", "syncCurrentPage()", 416, fileId,
                "pageIndex = $pageIndex, local = $local "
            )
            try {
                // A page change always resets the step to 0. A non-integer index leaves both
                // values unchanged.
                currentPage = pageIndex.toInt()
                currentStep = 0
            } catch (e: Exception) {
                // 页码不是整数时忽略
            }

            // Step counts are computed only once; later page syncs return here. If every per-page
            // reply failed to parse, the map stays empty and the next sync tries again.
            if (stepCounts.isNotEmpty()) {
                return
            }

            // Moves to the main thread because evaluateJavascript must run there. When counting
            // finishes, the load is reported as successful.
            post {
                calculateStepCounts {
                    loadListener?.let {
                        post {
                            DocsLogger.info(
                                "KEY_DOCSVIEW",
                                "",
                                468,
                                fileId,
                                "ZegoDocsViewSuccess"
                            )
                            notifyLoadResult(0)
                        }
                    }
                }
            }

        }

        /**
         * 步数同步
         *
         * @param stepIndex
         */
        @JavascriptInterface
        fun syncCurrentStep(stepIndex: String) {
        }

        /**
         * 步数同步
         *
         * @param stepIndex
         * @param local
         */
        @JavascriptInterface
        fun syncCurrentStep(stepIndex: String, local: Boolean) {
            DocsLogger.info(
                "KEY_DOCSVIEW", "syncCurrentStep()", 439, fileId,
                "stepIndex = $stepIndex, local = $local"
            )
            // Negative and non-integer step indexes are ignored entirely, including the listener
            // notifications below.
            try {
                val stepIdx = stepIndex.toInt()
                // 忽略无效的步数
                if (stepIdx >= 0) {
                    currentStep = stepIdx
                    // Queue and handler work is posted to the main thread, where FlipHandler and
                    // the queue are otherwise driven.
                    post {
                        animation = false
                        // local 为 true 时表示由页面点击触发
                        if (local) {
                            // A step caused by a click on the page has no queued action to finish;
                            // the listener is told and the queue is kicked.
                            stepChangeListener?.onStepChangeForClick()
                            enqueueFlip()
                        } else {
                            pageStepActions.peek()?.let { action ->
                                if (action.nextPage or action.prevPage or action.nextStep or action.prevStep) {
                                    onFlipSucceeded(action)
                                } else {
                                    // 跳转到指定页/步的操作，通过同步消息继续处理
                                    messages.enqueue(SYNC_MESSAGE)
                                    handler.sendEmptyMessage(SYNC_MESSAGE)
                                }
                            }
                        }
                    }
                    // onChanged is posted for every valid step index, local or not, after the
                    // block above.
                    post {
                        stepChangeListener?.onChanged()
                    }
                }
            } catch (e: Exception) {
                // 步数不是整数时忽略
            }
        }
    }

    /**
     * Only the first call with a listener present takes effect. It marks the load complete,
     * restarts queued navigation, reports errorCode and drops the listener. Later calls, such as
     * the 3 s fallback or an error after success, only log.
     */
    private fun notifyLoadResult(errorCode: Int) {
        loadListener?.let {
            DocsLogger.info(
                "KEY_DOCSVIEW",
                "notifyLoadResult()",
                126,
                fileId,
                "errorCode:$errorCode"
            )
            loadCompleted = true
            enqueueFlip()
            it.onLoadFile(errorCode)
            loadListener = null
        } ?: kotlin.run {
            DocsLogger.info(
                "KEY_DOCSVIEW", "", 130, fileId, "errorCode:$errorCode,try notify,but docLoadListener = null"
            )
        }

        // The step mode is pushed to the page on every call, even when the listener is already
        // gone.
        setCustomizedConfig("pptStepMode", currentStepMode, null)
    }

    /**
     * px转dp
     */
    private fun pxToDp(pxVal: Float): Int {
        // Uses the system display density. The Nougat branch only logs the stable device density
        // for comparison.
        val scale = Resources.getSystem().displayMetrics.density
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val deviceDensity = DisplayMetrics.DENSITY_DEVICE_STABLE.toFloat() / DisplayMetrics.DENSITY_DEFAULT
            DocsLogger.info("KEY_DOCSVIEW", "px2dp()", 670, fileId, "system density:$scale, app density:$deviceDensity")
        }
        // Adding 0.5 before truncating rounds to the nearest dp: 1080 px at density 2.75 gives
        // 392.7 + 0.5, which truncates to 393.
        return (pxVal / scale + 0.5f).toInt()
    }

    private fun onFlipFailed(pageStepAction: PageStepAction) {
        DocsLogger.info(
            "KEY_DOCSVIEW",
            "flipFail()",
            296,
            fileId,
            "action = ${pageStepAction}"
        )
        DocsLogger.error(
            "KEY_ERROR",
            "flipFail()",
            297,
            fileId,
            ""
        )

        // Assumes pageStepAction is the head action. The head is removed and the timeout cancelled
        // before the listener runs, so anything the listener enqueues goes after the remaining
        // actions. enqueueFlip then starts the next one.
        pageStepActions.dequeue()
        animation = false
        handler.removeCallbacks(timeoutRunnable)

        pageStepAction.listener?.onScrollComplete(false)
        enqueueFlip()
    }

    private fun onFlipSucceeded(pageStepAction: PageStepAction) {
        DocsLogger.info(
            "KEY_DOCSVIEW",
            "flipSuccess()",
            286,
            fileId,
            "action = ${pageStepAction}"
        )

        // Same order as onFlipFailed: dequeue, clear the timeout, report true, then start the next
        // action.
        pageStepActions.dequeue()
        animation = false
        handler.removeCallbacks(timeoutRunnable)

        pageStepAction.listener?.onScrollComplete(true)
        enqueueFlip()
    }

    private fun queryCurrentPage(callback: ValueCallback<String>?) {
        executeJS("javascript:currentPage()", callback)
    }

    private fun queryCurrentStep(callback: ValueCallback<String>?) {
        executeJS("javascript:currentStep()", callback)
    }

    private fun queryTransitionState(callback: ValueCallback<String>?) {
        executeJS("javascript:transitionState()", callback)
    }

    private fun queryStepCount(pageIndex: Int, callback: ValueCallback<String>?) {
        executeJS("javascript:getPageStepCount($pageIndex)", callback)
    }

    private fun queryPageCount(callback: ValueCallback<String>?) {
        executeJS("javascript:pageCount()", callback)
    }

    private fun stopPlay(pageIndex: Int, callback: ValueCallback<String>?) {
        executeJS("javascript:stopPlay($pageIndex)", callback)
    }

    /**
     * 跳转到指定页码
     */
    private fun gotoPage(pageIndex: Int, callback: ValueCallback<String>?) {
        // pageIndex is zero-based, as produced by processAction and the step paths.
        executeJS("javascript:gotoPage($pageIndex,$localAction)", callback)
    }

    private fun executePreviousPage(callback: ValueCallback<String>?) {
        executeJS("javascript:previousPage($localAction)", callback)
    }

    private fun executeNextPage(callback: ValueCallback<String>?) {
        executeJS("javascript:nextPage($localAction)", callback)
    }

    private fun executePreviousStep(callback: ValueCallback<String>?) {
        executeJS("javascript:previousStep($localAction)", callback)
    }

    private fun executeNextStep(callback: ValueCallback<String>?) {
        executeJS("javascript:nextStep($localAction)", callback)
    }

    private fun setCustomizedConfig(name: String, value: String, callback: ValueCallback<String>?) {
        // name and value go inside double quotes without escaping, so they must not contain double
        // quotes or backslashes.
        executeJS("javascript:setCustomizedConfig(\"$name\",\"$value\")", callback)
    }

    /**
     * A minimal FIFO backed by an ArrayList, with no locking of its own.
     */
    class ActionQueue<T> {
        private val items: ArrayList<T> = ArrayList()

        fun size(): Int {
            return items.size
        }

        fun enqueue(element: T): Boolean {
            return items.add(element)
        }

        fun dequeue(): T? {
            // Returns null on an empty queue instead of throwing; removing index 0 shifts the
            // remaining elements.
            return if (!isEmpty()) items.removeAt(0) else null
        }

        fun isEmpty(): Boolean {
            return items.isEmpty()
        }

        fun isNotEmpty(): Boolean {
            return items.isNotEmpty()
        }

        fun peek(): T? {
            // Returns the head without removing it; actions stay at the head while they run.
            return if (!isEmpty()) items[0] else null
        }

        override fun toString(): String {
            return items.toString()
        }
    }
}
