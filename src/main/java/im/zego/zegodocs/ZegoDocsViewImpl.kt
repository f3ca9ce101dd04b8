/*
 * Shows a loaded document inside a FrameLayout that holds two ZoomLayout containers: one wraps a
 * ZegoDocsWebView for the file type isDynamicPPT accepts, and one wraps a PageRecyclerView for
 * every other type. detachViews empties both containers, and only the chosen one is attached again
 * and made visible. loadFile sets up a PageBitmapLoader and asks the docs SDK for the file;
 * LoadCallback stores the type and sub files and calls switchSubFile(0, true), which builds a
 * PageLayout2 and wires either the WebView or the RecyclerView's layout manager, adapter and
 * SwitchCallback to it. Size and visibility changes go through reloadFile, whose queued requests
 * ReloadHandler merges into one reloadFileInner on the main looper; it switches to the same sub
 * file again and restores the scroll fraction. Paging, step and scroll calls are routed by
 * isDynamicPPT, and unloadFile drops the file, loader, layout and queued reloads.
 */
package im.zego.zegodocs

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import im.zego.zegodocs.layout.LayoutUtils
import im.zego.zegodocs.layout.MemoryImageCache
import im.zego.zegodocs.layout.PageBitmapLoader
import im.zego.zegodocs.layout.PageLayout2
import im.zego.zegodocs.layout.PageRecyclerView
import im.zego.zegodocs.layout.VPAdapter
import im.zego.zegodocs.layout.VPLayoutManager
import im.zego.zegodocs.layout.ZegoDocsWebView
import im.zego.zegodocs.layout.ZoomLayout
import im.zego.zegodocs.sdk.ErrorCodeMapper
import im.zego.zegodocs.sdk.ZegoDocsSDK
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.log.DocsLogger
import im.zego.zegodocs.sdk.callback.IZegoDocsLoadCallback
import im.zego.zegodocs.sdk.model.ZegoDocsPageInfo
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlin.math.ceil

/**
 * 文档展示View, 用于显示文档页面
 *
 * 封装两个 View 实现：PPT 动态文档→WebView，其他文档→RecyclerView(自定义 LayoutManager)
 *
 */
class ZegoDocsViewImpl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), IZegoDocsView {

    /**
     * Bitmap cache interface for page images.
     * If not set, MemoryImageCache is used by default.
     */
    interface ImageCache {
        fun get(key: String): Bitmap?
        fun put(key: String, bitmap: Bitmap)
        fun remove(key: String)
        fun removeByPrefix(keyPrefix: String)
    }

    /**
     * 文档内容加载事件监听器
     */
    internal interface DocContentListener {
        /**
         * Called in this class only when the PageBitmapLoader reports low memory.
         */
        fun onLoadStart()

        /**
         * Receives 1 when loadFile sends its request and 100 when LoadCallback gets a successful
         * answer.
         */
        fun onLoadProgress(progress: Int)

        /**
         * Called at the end of every switchSubFile that reaches a wired view, including reloads
         * and sheet switches.
         */
        fun onLoadComplete()

        /**
         * Called only after a switch made with isFirstSwitch set, that is, the one LoadCallback
         * starts.
         */
        fun onPageRendered()

        /**
         * Called by LoadCallback when the SDK reports an error or returns no sub files.
         */
        fun onLoadError()
    }

    // region Fields

    @Suppress("UNCHECKED_CAST")
    private var lastRetryTime = 0L

    /**
     * Optional; when null, the load events above are dropped.
     */
    internal var docContentListener: DocContentListener? = null
    /**
     * Only stored and returned; nothing else in this class reads it.
     */
    private var whiteboardId = 0L                        // 白板id

    private var scrollCompleteListener: IZegoDocsViewScrollCompleteListener? = null
    private var stepChangeListener: IZegoDocsViewCurrentStepChangeListener? = null
    private var docsViewListener: IZegoDocsViewListener? = null
    private var animationListener: IZegoDocsViewAnimationListener? = null
    /**
     * Handed to each new PageBitmapLoader in loadFile; when it is null, the loader builds its own
     * cache with ensureCache instead. unloadFile sets it to null, so a later load uses ensureCache
     * unless setImageCacheInterface is called again.
     */
    private var imageCache: ImageCache? = MemoryImageCache.obtain(context.applicationContext)


    /**
     * Null means no file is loaded. LoadCallback and SwitchRunnable check it to drop answers that
     * arrive after unloadFile.
     */
    private var fileId: String? = null
    /**
     * Set by LoadCallback from the SDK's answer; the sheet names and thumbnails are read from it.
     */
    internal var subFileList: Array<ZegoDocsSubFile>? = null
    /**
     * The SDK's status value from LoadCallback; isDynamicPPT and getPPTNotes compare it against
     * fixed values.
     */
    private var fileType = 0
    private var fileName: String? = null
    /**
     * Stays -1 until a switch gets a valid index. reloadFileInner refuses to run while it is
     * negative, and getPPTNotes and getThumbnailUrlList index subFileList with it.
     */
    private var curSubFileIdx = -1
    /**
     * Cleared whenever switchSubFile accepts an index.
     */
    internal var isSwitchPending = false


    /**
     * The only message kind ReloadHandler acts on; any other what is ignored.
     */
    internal val MSG_RELOAD = 1
    private val MSG_UNUSED = 2

    /**
     * Bound to the main looper, so reloads run on the UI thread whichever thread calls reloadFile.
     */
    private val handler: ReloadHandler = ReloadHandler(this, Looper.getMainLooper())


    private val zegoDocsSdk: ZegoDocsSDK = ZegoDocsSDK.getInstance()
    /**
     * The layout of the sub file on screen. Each switch replaces it, and SwitchRunnable replaces
     * it again; SwitchCallback compares identity with it to tell whether its adapter is still
     * current.
     */
    private var layoutSubFile: PageLayout2? = null
    private var webView: ZegoDocsWebView? = null
    private var recyclerView: PageRecyclerView? = null
    /**
     * Both containers are added once in initViews and never removed; scaleDocsView applies the
     * same transform to both.
     */
    private val recyclerParent: ZoomLayout = ZoomLayout(context)
    private val webViewParent: ZoomLayout = ZoomLayout(context)
    /**
     * A new loader is created by each loadFile; switchSubFile and the page callbacks dereference
     * it, so a switch needs a prior loadFile.
     */
    internal var imageProxy: PageBitmapLoader? = null
    /**
     * Set once the page list is wired. Until then retryFailedPosition and
     * notifyVisibleItemsChanged return at once; unloadFile clears it.
     */
    private var isLayoutReady = false

    private val fileCallback: FileCallback = FileCallback(this)

    /**
     * The fixed WebView size, which is 80% of the first page's size. resizeWebView scales the
     * WebView relative to it, and getOuterSize uses its aspect ratio.
     */
    private var splitSize: ZegoSize = ZegoSize.empty

    // 缓存当前外观尺寸（View size）
    private var cachedOuterSize: ZegoSize = ZegoSize.empty
    /**
     * Gate for scaleDocsView; turning it off leaves any transform already applied in place.
     */
    private var scaleEnable = true
    /**
     * Applied to the current VPLayoutManager by setManualScrollEnable and to each new one built by
     * switchSubFile.
     */
    private var manualScrollEnable = true


    /**
     * Filled by reloadFile and emptied by ReloadHandler, which answers all of them with one
     * result; null entries are allowed and skipped.
     */
    internal val loadListeners: MutableList<IZegoDocsViewLoadListener?> = ArrayList()



    private val TAG = "ZegoDocsViewImpl"

    /**
     * Runs after the properties declared above it are set, so both containers and the handler
     * exist when initViews adds and wires the views.
     */
    init {
        initViews()
    }




    /** 屏幕坐标点转换为文档坐标（百分比） */
    private fun convertOffset(offsetY: Int): Float {
        // Returns 0 while no sub file has been laid out.
        layoutSubFile?.let { return it.toPageFraction(offsetY) }
        return 0f
    }



    /**
     * Fits a box with aspect ratio orgRate inside outerSize. With outer 1000x800 (ratio 1.25) and
     * orgRate 1.778, the content is wider, so the result is 1000x562. With outer 1000x400 (ratio
     * 2.5), the height fills and the width is ceil(711.2) = 712.
     */
    private fun fitSize(outerSize: ZegoSize, orgRate: Float): ZegoSize {
        // 内容比外框更宽, 宽度填满
        if (orgRate > outerSize.width.toFloat() / outerSize.height) {
            val width = outerSize.width
            // toInt truncates, so the derived height rounds down, while the derived width below
            // rounds up.
            val height = (width / orgRate).toInt()
            return ZegoSize(width, height)
        }

        // 高度填满, 需向上取整
        val height = outerSize.height
        val width = ceil((height * orgRate).toDouble()).toInt()
        return ZegoSize(width, height)
    }

    // px 转 dp
    private fun px2dp(pxVal: Float): Int {
        // Uses the system's current density, not this view's context.
        val density = Resources.getSystem().displayMetrics.density
        // On API N and later this only logs the stable default density next to the current one;
        // the result does not use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val defaultDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
            val defaultDensityScale = defaultDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
            DocsLogger.info("KEY_DOCSVIEW", "px2dp()", 670, "", " currentDensityScale:$density, defaultDensityScale:$defaultDensityScale")
        }
        // Adding 0.5 before truncating rounds to the nearest dp: 301 px at density 2.0 gives 150.5
        // + 0.5 = 151.
        val dp = pxVal / density + 0.5f
        return dp.toInt()
    }

    private fun initViews() {
        // recyclerParent is added first, so webViewParent is drawn above it.
        addView(recyclerParent, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER })
        addView(webViewParent,LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ).apply { gravity = Gravity.CENTER })
        // The one RecyclerView this view keeps; unloadFile only clears its adapter and layout
        // manager, so it is reused by the next load.
        val rv = PageRecyclerView(context)
        setRecyclerView(rv)// 设置rv
        // Attached with WRAP_CONTENT here, because width and height are still 0 during
        // construction.
        resetRecyclerView()
        rv.attachScrollListener()// 启动监听列表
        // The default scroll-end callback: it forwards the end to docsViewListener. Once the list
        // has a non-zero offset, it also drops the pending scrollTo target, so a later reload
        // keeps the offset it measures. setScrollDefaultCallback replaces this callback, and then
        // neither happens.
        rv.docScrollDefaultCallback = (object : PageRecyclerView.ScrollFinishCallback {
            override fun onFinish(isScrollFinish: Boolean) {
                docsViewListener?.onScroll(isScrollFinish)
                if (rv.verticalScrollOffset != 0f) {
                    scrollTargetPercent = 0f
                }
            }
        })
    }

    // 切换子文件：动态PPT通过WebView显示，其他文档通过RecyclerView显示
    internal fun switchSubFile(idxNew: Int, isFirstSwitch: Boolean, loadListener: IZegoDocsViewLoadListener?) {
        // Lays out sub file idxNew and shows it either in the WebView or in the page list,
        // reporting to loadListener. Every rejected input (no sub files, bad index, no pages, zero
        // show width) is reported through loadListener with an error code and shows nothing new.
        DocsLogger.info("KEY_DOCSVIEW", "switchSubFile()", 506, getFileID(), "idxNew = $idxNew, isFirstSwitch = $isFirstSwitch, loadListener = $loadListener,this:${hashCode()}")

        // Before LoadCallback has stored an answer, or after unloadFile, there is nothing to
        // switch to.
        val arraySubFile = subFileList ?: run {
            DocsLogger.debug("KEY_ERROR", "switchSubFile()", 508, getFileID(), "mSubFileList == null")
            loadListener?.onLoadFile(2000001)
            return
        }
        if (idxNew in arraySubFile.indices) {
            // The index becomes current before the pages are checked, so a sub file without pages
            // still becomes current even though nothing is laid out.
            curSubFileIdx = idxNew
            isSwitchPending = false

            val subFileInfo = arraySubFile[idxNew]
            val pageInfos = subFileInfo.pageInfos
            if (pageInfos == null || pageInfos.isEmpty()) {
                DocsLogger.debug("KEY_ERROR", "switchSubFile()", 556, getFileID(), "pageInfos wrong")
                loadListener?.onLoadFile(2000001)
                return
            } else {
                DocsLogger.info("KEY_DOCSVIEW", "switchSubFile()", 559, getFileID(), "pageInfos:${subFileInfo.fileName},${subFileInfo.pageInfos}")
            }

            // Global index of this sub file's first page, which is the page count of all earlier
            // sub files. With sub files of 3 and 5 pages, idxNew 2 starts at 8. It is wrapped in
            // an IntRef so SwitchRunnable and SwitchCallback share the value.
            val startPageIndex = Ref.IntRef()
            startPageIndex.element = 0
            for (i in 0 until idxNew) {
                startPageIndex.element += arraySubFile[i].pageInfos?.size ?: 0
            }
            // Requires a file loaded by loadFile; the !! throws if fileId is null.
            val fileId = this.fileId!!
            val fileType = this.fileType
            // Cached; loadFile, reloadFileInner and SwitchRunnable clear the cache so that this
            // call measures again.
            val outerSize = getOuterSize()
            var subFile: PageLayout2 =
                PageLayout2(
                    fileId, fileType,
                    outerSize,
                    subFileInfo.fileName
                )
            // Replaced before any view is wired, so the SwitchCallback of the previous layout
            // already returns no bitmaps.
            this.layoutSubFile = subFile
            subFile.calcPagesBasicInfo(pageInfos)
            // Runs after calcPagesBasicInfo and passes the layout's own pageSize back in.
            subFile.rebuildItemDisplayInfos(startPageIndex.element, pageInfos, subFile.pageSize)

            // 设置背景颜色
            if (subFile.fillMode != 1) {
                if (!isDynamicPPT()) {
                    setBackgroundColor(Color.BLACK)
                }
            } else {
                setBackgroundColor(Color.WHITE)
            }

            // 动态PPT通过加载HTML 显示
            if (this.isDynamicPPT()) {
                // Only the first switch rebuilds and reloads the WebView. Reloads and sheet
                // switches only rescale it and report success.
                if (isFirstSwitch) {
                    detachViews()

                    // Used when the first page reports a width of 0.
                    var originSize = ZegoSize(960, 540)

                    if (pageInfos[0].size.width != 0) {// dynamic ppt size
                        originSize = pageInfos[0].size
                    }

                    // 80% of the source size: 960x540 becomes a 768x432 WebView.
                    val width = (originSize.width * 0.8f).toInt()
                    val height = (originSize.height * 0.8f).toInt()
                    splitSize = ZegoSize(width, height)

                    // Creates the WebView only if none exists; the listener given here is bound
                    // only at creation.
                    initWebView(loadListener)
                    webView!!.setSize(splitSize)
                    webView!!.setFileID(this.getFileID())
                    DocsLogger.info("KEY_DOCSVIEW", "switchSubFile()", 581, getFileID(),
                        "webViewSize = $splitSize,mWebViewParent:${webViewParent.width},${webViewParent.height},getOuterSize():${
                            subFile.contentSize
                        },file original size:$originSize"
                    )
                        // Attached at splitSize; the posted SwitchRunnable then scales it to the
                        // parent.
                        webViewParent.setVisibility(View.VISIBLE)
                        webViewParent.addView(webView, LayoutParams(width, height).apply { gravity = Gravity.CENTER })

                    // Posted so it runs after this pass, when the WebView has been added and can
                    // be measured.
                    post(SwitchRunnable(pageInfos, startPageIndex, subFileInfo, this, idxNew, loadListener, isFirstSwitch))

                    // 开启异步加载网页
                    val url = subFileInfo.fileUrl
                    // A missing URL is reported as an error, but the WebView stays attached and
                    // the switch continues.
                    if (url.isNullOrEmpty()) {
                        DocsLogger.debug("KEY_ERROR", "switchSubFile()", 572, getFileID(), "url.isNullOrEmpty")
                        loadListener?.onLoadFile(2010001)
                    } else {
                        getWebView()?.loadPage(url, loadListener)
                    }
                } else {
                    // Same sub file or sheet switch: no page load, only a new scale for the
                    // current parent size.
                    resizeWebView()
                    loadListener?.onLoadFile(0)
                }

                // Runs on both branches, so the WebView always gets this layout's page count.
                webView?.setPageCount(subFile.pageCount)
            } else {
                // Detaches both containers and attaches the list sized to the layout's showSize,
                // centered.
                posCenterRecyclerView(subFile.showSize)// 居中RV
                recyclerView?.let { rv ->
                    rv.setLayoutSubFile(subFile)
                    // A zero show width is reported as an error. The return also skips
                    // onLoadComplete, but the list stays attached with the new layout set.
                    if (subFile.showSize.width == 0) {
                        loadListener?.onLoadFile(2030004)
                        return
                    }
                    // A new layout manager and adapter are built on every switch, so the state of
                    // the previous sub file does not carry over.
                    rv.layoutManager = VPLayoutManager(rv.context, subFile.showSize.width, subFile.itemDisplayInfos, subFile.fillMode)
                    // The adapter is told whether the new layout manager scrolls vertically.
                    val canScrollVertically = rv.layoutManager!!.canScrollVertically()
                    rv.adapter = VPAdapter(subFile.itemDisplayInfos, canScrollVertically)
                    (rv.layoutManager as VPLayoutManager).setScrollEnabled(this.manualScrollEnable)
                    // The offset starts at 0; reloadFileInner scrolls back to the saved fraction
                    // after this switch.
                    rv.mVerticalScrollOffset = 0f
                    // Requires imageProxy from loadFile; the !! throws otherwise.
                    imageProxy!!.bindAdapter(rv.adapter as VPAdapter)
                    (rv.adapter as VPAdapter).bitmapLoader = SwitchCallback(subFile, pageInfos, startPageIndex, subFileInfo, this, idxNew, loadListener, isFirstSwitch)
                    // From here on, retries and rebinds of visible items are allowed.
                    isLayoutReady = true
                }
                // Success is reported as soon as the list is wired, before any page image has
                // loaded.
                loadListener?.onLoadFile(0)
            }

            if (isFirstSwitch) {
                docContentListener?.onPageRendered()
            }
            docContentListener?.onLoadComplete()
        } else {
            DocsLogger.debug("KEY_ERROR", "switchSubFile()", 515, getFileID(), "size:" + arraySubFile.size + ",idxNew wrong")
            loadListener?.onLoadFile(2000001)
        }
    }

    /**
     * The step and animation listeners forward to whichever listener fields are set when an event
     * fires, so later setter calls still take effect.
     */
    private fun initWebView(listener: IZegoDocsViewLoadListener?) {
        if (null == this.webView) {
            this.webView = ZegoDocsWebView(context, listener)
            this.webView!!.setStepChangeListener(object : IZegoDocsViewCurrentStepChangeListener {
                override fun onChanged() {
                    stepChangeListener?.onChanged()
                }

                override fun onStepChangeForClick() {
                    stepChangeListener?.onStepChangeForClick()
                }
            })

            this.webView!!.setAnimationListener(object : IZegoDocsViewAnimationListener {
                override fun onPlayAnimation(status: String?) {
                    animationListener?.onPlayAnimation(status)
                }
            })
        }
    }

    private fun setScrollListener(listener: IZegoDocsViewScrollCompleteListener) {
        // Delegates to scrollToTop on the list with the listener; nothing happens without a
        // RecyclerView.
        getRecyclerView()?.scrollToTop(listener)
    }

    // 把列表居中
    private fun posCenterRecyclerView(showSize: ZegoSize) {
        // Unlike resetRecyclerView, this sizes the list to the sub file's showSize rather than to
        // this view.
        DocsLogger.info("KEY_DOCSVIEW", "posCenterRecyclerView()", 629, getFileID(), "showsize:${showSize.width},${showSize.height}")
        detachViews()// recycleView 父容器 解绑
        recyclerParent.setVisibility(View.VISIBLE)
        recyclerParent.addView(recyclerView, LayoutParams(showSize.width, showSize.height).apply { gravity = Gravity.CENTER })
    }

    @Suppress("UNCHECKED_CAST")
    private fun retryFailedPosition(position: Int) {
        DocsLogger.info("KEY_DOCSVIEW", "retryFailedPosition()", 395, getFileID(), "position = $position")
        // Retries that arrive before any list layout, or after unloadFile, are dropped.
        if (!isLayoutReady) return
        val curTime = System.currentTimeMillis()
        if (curTime - lastRetryTime <= 1000L) {   // 降低重试频率
            postDelayed({ retryFailedPosition(position) }, 1000L)
            return
        }
        getRecyclerView()?.adapter?.notifyItemChanged(position, 1)
        lastRetryTime = curTime
    }

    // 重新加载文件
    private fun reloadFileInner(listener: IZegoDocsViewLoadListener?) {
        // Rebuilds the current sub file at the current size. It is refused with an error code when
        // no file is loaded, while the list is scrolling, or before any sub file has been switched
        // to.
        DocsLogger.info("KEY_DOCSVIEW", "reloadFileInner()", 720, getFileID(), "isScrolling():" + isScrolling() + ",listener = " + listener)
        if (getFileID() == null) {
            listener?.onLoadFile(2000002)
            return
        }
        if (isScrolling()) {
            listener?.onLoadFile(2000002)
            return
        }
        val savedIdx = getCurSubFileIdx()
        if (savedIdx < 0) {
            listener?.onLoadFile(2000002)
            return
        }
        // Forces switchSubFile to measure the outer size again.
        cachedOuterSize = ZegoSize.empty
        // WebView path: a non-first switch only rescales the WebView and reports success.
        if (isWebViewVisible()) {
            post {
                switchSubFile(savedIdx, false, listener)
            }
        } else {
            // Saved as a fraction of the content height before the layout changes. An offset of
            // 600 in 2400 gives 0.25; if the new content is 3000 high, the list returns to 750.
            val oldPercent = getVerticalOffset() / getContentSize().height
            // Re-attaches the list at this view's full size. The switch is posted so it runs after
            // this re-attach, when getOuterSize reads the list's own width and height.
            resetRecyclerView()
            post({
                switchSubFile(savedIdx, false, listener)
                // A target from scrollTo that is still pending wins over the offset saved before
                // the reload.
                val percent = if (scrollTargetPercent != 0f) scrollTargetPercent else oldPercent
                DocsLogger.info("KEY_DOCSVIEW", "reloadFileInner()", 720, getFileID(), "scrollToOffsetY(),oldPercent:" + oldPercent + ",scrollTargetPercent:" + scrollTargetPercent + ",percent\uff1a" + percent)
                // Jumps without a listener; the reload's listener has already been answered inside
                // switchSubFile.
                getRecyclerView()?.scrollToOffset((percent * getContentSize().height).toInt(), false, null)
            })
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun isScrolling(): Boolean {
        // False when there is no list.
        return getRecyclerView()?.isScrolling() ?: false
    }

    // 切换子文件（静默：不回调）
    private fun switchSubFileQuiet(idx: Int) {
        // Passes no listener, so errors and success go unreported.
        switchSubFile(idx, false, null)
    }

    private fun isWebViewVisible(): Boolean {
        // Which path is active is read from the container's visibility, which detachViews and the
        // switch keep in step.
        return webViewParent.getVisibility() == View.VISIBLE
    }

    // 重新显示recyclerview
    private fun resetRecyclerView() {
        // Attaches the list at this view's size, or WRAP_CONTENT for a dimension not yet measured.
        detachViews()
        recyclerParent.setVisibility(View.VISIBLE)
        recyclerParent.addView(recyclerView,  LayoutParams(
            if (width <= 0) LayoutParams.WRAP_CONTENT else width,
            if (height <= 0) LayoutParams.WRAP_CONTENT else height
        ))
    }

    // 移除两个段view
    private fun detachViews() {
        // Leaves both containers empty and GONE; every caller then attaches and shows exactly one
        // of them.
        webViewParent.removeView(webView)
        webViewParent.setVisibility(View.GONE)
        recyclerParent.removeView(recyclerView)
        recyclerParent.setVisibility(View.GONE)
    }

    internal fun resizeWebView() {
        // Falls back to the SDK's view size while the parent has not been laid out.
        var parentSize = ZegoSize(webViewParent.width, webViewParent.height)
        if (parentSize.width == 0 && parentSize.height == 0) {
            parentSize = zegoDocsSdk.getViewSize()
        }

        // Example: splitSize 768x432 in a 1080x1920 parent. The content is wider, so the fit is
        // 1080x607 and the scale is 1080/768 = 1.406, applied to both axes so the aspect ratio
        // holds.
        val fitSize = fitSize(parentSize, splitSize.width.toFloat() / splitSize.height)
        val scale = fitSize.width.toFloat() / splitSize.width
        DocsLogger.info("KEY_DOCSVIEW", "resizeWebView()", 704, getFileID(), "parentSize:" + parentSize + ",webViewSize:" + splitSize + "scale:" + scale)

        getWebView()?.scaleX = scale
        getWebView()?.scaleY = scale
    }

    private fun isLayoutPaged(): Boolean {
        // False when no sub file is laid out.
        return layoutSubFile?.isFlipLayout ?: false
    }

    private fun getCurSubFileIdx(): Int {
        return curSubFileIdx
    }

    private fun getDocFileId(): String? {
        return this.fileId
    }

    @Suppress("UNCHECKED_CAST")
    private fun getHorizontalScrollOffset(): Float {
        return getRecyclerView()?.mHorizontalScrollOffset ?: 0f
    }

    private fun getOuterSize(): ZegoSize {
        // Computed once and cached until loadFile, reloadFileInner or SwitchRunnable clears it. A
        // dynamic PPT uses this view's size fitted to the WebView's aspect ratio once the WebView
        // has been measured; other files use the list's size once it has an adapter. In both cases
        // the SDK's view size is the fallback.
        if (cachedOuterSize == ZegoSize.empty) {
            val size =
                if (isDynamicPPT()) {
                    val webView = this.webView
                    if (webView != null && webView.width != 0 && webView.height != 0) {
                        // Fits this view's size, not the WebView's, to splitSize's aspect ratio.
                        val fitSize = fitSize(ZegoSize(this.width, this.height), splitSize.width.toFloat() / splitSize.height)
                        DocsLogger.info("KEY_DOCSVIEW", "getOuterSize()", 793, getFileID(), " " + fitSize + ",use webview w/h")
                        ZegoSize(fitSize.width, fitSize.height)
                    } else {
                        val zegoSize: ZegoSize = zegoDocsSdk.getViewSize()
                        DocsLogger.info("KEY_DOCSVIEW", "getOuterSize()", 789, getFileID(), "$zegoSize,use sdk viewsize")
                        zegoSize
                    }
                } else {
                    val rv = getRecyclerView()
                    if (rv != null && rv.adapter != null) {
                        DocsLogger.info("KEY_DOCSVIEW", "getOuterSize()", 801, getFileID(), "rv use RV w/h")
                        ZegoSize(rv.width, rv.height)
                    } else {
                        DocsLogger.info(
                            "KEY_DOCSVIEW", "getOuterSize()", 798, getFileID(), "rv " + zegoDocsSdk.getViewSize() + ",use sdk viewsize"
                        )
                        zegoDocsSdk.getViewSize()
                    }
                }
            cachedOuterSize = size
        }
        return cachedOuterSize
    }

    private fun getRecyclerView(): PageRecyclerView? {
        return recyclerView
    }

    private fun getSubFileNameList(): ArrayList<String> {
        // Empty when no file is loaded; otherwise one name per sub file, in order.
        val list = ArrayList<String>(0)
        val arraySubFile = subFileList
        if (arraySubFile != null) {
            for (i in arraySubFile.indices) {
                list.add(arraySubFile[i].fileName)
            }
        }
        return list
    }

    private fun getVerticalOffset(): Float {
        return getRecyclerView()?.mVerticalScrollOffset ?: 0f
    }

    @Suppress("UNCHECKED_CAST")
    private fun getWebView(): ZegoDocsWebView? {
        return this.webView
    }

    @Suppress("UNCHECKED_CAST")
    private fun isRecyclerScrollable(): Boolean {
        // False when no layout manager is set.
        val layoutManager = recyclerView?.layoutManager
        return layoutManager?.canScrollVertically() ?: false
    }

    @Suppress("UNCHECKED_CAST")
    private fun notifyVisibleItemsChanged() {
        // Rebinds every visible page item with payload 1, under the same one-second throttle and
        // the same lastRetryTime as retryFailedPosition. Casting to VPLayoutManager needs a wired
        // list, which isLayoutReady guarantees.
        if (!isLayoutReady) return
        val curTime = System.currentTimeMillis()
        if (curTime - lastRetryTime <= 1000L) {
            postDelayed({ notifyVisibleItemsChanged() }, 1000L)
            return
        }
        getRecyclerView()?.let { rv ->
            val first = (rv.layoutManager as VPLayoutManager).findFirstVisibleItemPosition()
            val last = (rv.layoutManager as VPLayoutManager).findLastVisibleItemPosition()
            for (pos in first..last) {
                rv.adapter?.notifyItemChanged(pos, 1)
            }
        }
        lastRetryTime = curTime
    }

    private fun setContentMaxScaleFactor(factor: Float) {
        // Stored on LayoutUtils itself rather than on this view, so every user of LayoutUtils sees
        // it.
        LayoutUtils.scaleFactor = factor
    }

    private fun setImageCacheInterface(callback: ImageCache?) {
        // Takes effect at the next loadFile, which hands the cache to the new loader.
        imageCache = callback
    }

    private fun setOutsideScale(zoom: Float) {
        // Visible items are rebound so they are requested again at the new scale.
        imageProxy?.outerScale = zoom
        notifyVisibleItemsChanged()
    }

    /**
     * Passing null keeps the same RecyclerView but strips its adapter, layout manager and layout,
     * so the next switch can wire it again.
     */
    private fun setRecyclerView(rv: PageRecyclerView?) {
        if (rv != null) {
            recyclerView = rv
        } else {
            recyclerView?.adapter = null
            recyclerView?.layoutManager = null
            recyclerView?.setLayoutSubFile(null)
        }
    }

    // 清除缓存
    override fun clearCache() {
        DocsLogger.info("KEY_DOCSVIEW", "clearCache()", 749, getFileID(), "")
        // Evicts the current file's images and also clears the WebView's cache, including disk
        // files.
        imageProxy?.evictFileCache()
        webView?.clearCache(true)
    }

    // 翻页到目标位置
    override fun flipPage(targetPage: Int, targetStep: Int, flipListener: IZegoDocsViewScrollCompleteListener?) {
        // For a dynamic PPT without a WebView nothing happens and flipListener is not called.
        // Other files ignore targetStep and scroll the list to the page.
        DocsLogger.info("KEY_DOCSVIEW", "flipPage()", 197, getFileID(), "targetPage = $targetPage, targetStep = $targetStep, flipListener = $flipListener")

        if (isDynamicPPT()) {
            if (getWebView() != null) {
                getWebView()!!.gotoPageWithStep(targetPage,targetStep, flipListener)
            }
        } else {
            getRecyclerView()?.scrollToPage(targetPage, false, flipListener)
        }
    }

    override fun flipPage(targetPage: Int, flipListener: IZegoDocsViewScrollCompleteListener?) {
        // Going to the page already shown completes at once with false; any other page opens at
        // step 1.
        DocsLogger.info("KEY_DOCSVIEW", "flipPage()", 175, getFileID(), "targetPage = $targetPage, flipListener = $flipListener")
        if (isDynamicPPT()) {
            webView?.let { wv ->
                val delta = targetPage - wv.getCurrentPageNumber()
                if (delta != 0) {
                    wv.gotoPageWithStep(targetPage, 1, flipListener)
                } else {
                    flipListener?.onScrollComplete(false)
                }
            }
        } else {
            getRecyclerView()?.scrollToPage(targetPage, false, flipListener)
        }
    }

    override fun getAspectRadio(): Float {
        // Uses the laid-out show size, or the outer size before any switch: 1600x900 gives 1.778.
        val size = layoutSubFile?.showSize ?: getOuterSize()
        return size.width.toFloat() / size.height
    }

    override fun getAssociatedWhiteboardID(): Long {
        return whiteboardId
    }

    override fun getContentSize(): Size {
        // Empty before the first switch.
        val size = layoutSubFile?.contentSize ?: ZegoSize.empty
        return Size(size.width, size.height)
    }

    override fun getCurrentPage(): Int {
        // Dynamic PPT: the WebView's page, or 1 without one. Otherwise it is the page under the
        // vertical middle of this view: an offset of 1000 in an 800-high view looks up 1400.
        return if (isDynamicPPT()) {
            webView?.getCurrentPageNumber() ?: 1
        } else {
            getPageIndex(
                (getVerticalOffset() + height / 2).toInt()
            )
        }
    }

    override fun getCurrentPageAtTop(): Int {
        return if (isDynamicPPT()) {
            // Unlike getCurrentPage, this returns 0 when there is no WebView.
            webView?.getCurrentPageNumber() ?: 0
        } else {
            getPageIndex(getVerticalOffset().toInt())
        }
    }

    override fun getCurrentStep(): Int {
        // Only a dynamic PPT with a WebView has steps; everything else reports step 1.
        return if (isDynamicPPT() && null != getWebView()) {
            getWebView()!!.getCurrentStepNumber()
        } else {
            1
        }
    }

    override fun getFileID(): String? {
        return this.fileId
    }

    override fun getFileName(): String? {
        return this.fileName
    }

    override fun getFileType(): Int {
        return this.fileType
    }

    override fun getPPTNotes(page: Int): String? {
        // Notes exist only for the two file types checked here. page is 1-based, so page 1 reads
        // pageInfos[0] of the current sub file.
        if (this.fileType != 512 &&
            this.fileType != 1) {
            return null
        }
        val arraySubFile = subFileList
        return if (arraySubFile != null && curSubFileIdx >= 0 && page >= 1 && page <= arraySubFile[curSubFileIdx].pageInfos!!.size) {
             arraySubFile[curSubFileIdx].pageInfos!![page - 1].pageData
        } else {
            null
        }
    }

    override fun getPageCount(): Int {
        // 0 before any switch.
        return layoutSubFile?.pageCount ?: 0
    }

    override fun getPageIndex(verticalOffset: Int): Int {
        // Maps an offset to a page through the current layout, or 0 without one.
        return layoutSubFile?.pageIndexAt(verticalOffset) ?: 0
    }

    override fun getSheetNameList(): ArrayList<String> {
        return getSubFileNameList()
    }

    override fun getThumbnailUrlList(): ArrayList<String> {
        // Only the current sub file's thumbnails are listed, in page order.
        val list = ArrayList<String>()
        subFileList?.let { arr ->
            if (curSubFileIdx >= 0) {
                arr[curSubFileIdx].pageInfos?.forEach { info ->
                    list.add(info.thumbnailUrl)
                }
            }
        }
        return list
    }

    override fun getVerticalPercent(): Float {
        // Dynamic PPT: the start of the current page as a share of the pages, so page 3 of 10
        // gives 0.2. Otherwise it is the list offset over the content height.
        return if (isDynamicPPT()) {
            (getCurrentPage() - 1).toFloat() / getPageCount()
        } else {
            (getVerticalOffset() / getContentSize().getHeight())
        }
    }

    override fun getVisibleSize(): Size {
        // Empty before the first switch.
        val size = this.layoutSubFile?.showSize ?: ZegoSize.empty
        return Size(size.width, size.height)
    }

    internal fun isDynamicPPT(): Boolean {
        // The only file type sent to the WebView path.
        return this.fileType == 512
    }

    override fun isScaleEnable(): Boolean {
        return this.scaleEnable
    }

    /**
     * @param authKey 为空时使用默认值 "123"
     */
    override fun loadFile(fileId: String, authKey: String, listener: IZegoDocsViewLoadListener) {
        // The key is masked in the log.
        DocsLogger.info("KEY_DOCSVIEW", "loadFile()", 419, getFileID(), "fileId = $fileId, authKey = ***,visible = ${visibility == View.VISIBLE},listener = $listener")

        // Cleared so the first switch measures again.
        cachedOuterSize = ZegoSize.empty

        // Check docsView visible size
        val viewSize: ZegoSize = zegoDocsSdk.getViewSize()
        // A measured view overrides the SDK's stored view size. If this view is not laid out yet,
        // a positive size must already have come from setEstimatedSize, or the load fails.
        if (width > 0 && height > 0) {
            zegoDocsSdk.setViewSize(width, height)
        } else if (viewSize.width <= 0 || viewSize.height <= 0) {
            DocsLogger.debug("KEY_ERROR", "loadFile()", 424, "", "load fail:splitSize = 0")
            listener.onLoadFile(2030004)
            return
        }

        // Set before the request so LoadCallback accepts the answer.
        this.fileId = fileId
        // A blank key is replaced by the fixed default.
        val key = if (authKey.isBlank()) "123" else authKey

        imageProxy = PageBitmapLoader(fileId, key, zegoDocsSdk.getAppID())
        // Uses the cache from setImageCacheInterface or the shared memory cache, or else lets the
        // loader create one.
        imageCache?.let { imageProxy!!.setImageCache(it) } ?: imageProxy!!.ensureCache()
        imageProxy!!.listener = (object : PageBitmapLoader.PageLoadListener {
            override fun onPageEvicted(position: Int) {
                // Posted to the UI thread and throttled by retryFailedPosition.
                post { retryFailedPosition(position) }
            }

            override fun onMemoryLow() {
                // Low memory is reported through onLoadStart.
                docContentListener?.onLoadStart()
            }
        })
        // Registered per fileId; unloadFile removes it again.
        zegoDocsSdk.addFileCallback(fileId, this.fileCallback) // 监听文档加载信息并同步到 FileCallback 接口
        docContentListener?.onLoadProgress(1)
        // The answer arrives in LoadCallback, which performs the first switch.
        zegoDocsSdk.loadFile(fileId, key, LoadCallback( this, listener))// 加载文件
    }

    override fun nextStep(flipListener: IZegoDocsViewScrollCompleteListener?) {
        // Only a dynamic PPT with a WebView moves; otherwise flipListener is not called.
        DocsLogger.info("KEY_DOCSVIEW", "nextStep()", 206, getFileID(), "flipListener = $flipListener")
        if (isDynamicPPT() && (null != getWebView())) {
            getWebView()!!.nextStep(flipListener)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Every size change queues a reload with a listener that ignores the result; ReloadHandler
        // merges bursts, and reloadFileInner refuses while no file is loaded.
        DocsLogger.info("KEY_DOCSVIEW", "onSizeChanged()", 676, getFileID(), "w = $w, h = $h, oldw = $oldw, oldh = $oldh")
        super.onSizeChanged(w, h, oldw, oldh)
        reloadFile(object : IZegoDocsViewLoadListener {
            override fun onLoadFile(errorCode: Int) {
            }
        })
    }

    /**
     * Reloads only when the view, or an ancestor passed as changedView, becomes visible.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        DocsLogger.info("KEY_DOCSVIEW", "onVisibilityChanged()", 676, getFileID(), "visibility = $visibility")

        if (visibility == View.VISIBLE) {
            reloadFile(object : IZegoDocsViewLoadListener {
                override fun onLoadFile(errorCode: Int) {
                }
            })
        }
    }

    override fun playAnimation(animationInfo: String) {
        // Forwarded whenever a WebView exists, whatever the file type.
        webView?.let { wv ->
            wv.playAnimation(animationInfo)
        }
    }

    override fun previousStep(flipListener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.info("KEY_DOCSVIEW", "previousStep()", 213, getFileID(), "flipListener = $flipListener")
        if (isDynamicPPT() && (null != getWebView())) {
            getWebView()!!.previousStep(flipListener)
        }
    }

    override fun reloadFile(listener: IZegoDocsViewLoadListener?) {
        DocsLogger.info("KEY_DOCSVIEW", "reloadFile()", 763, getFileID(), "listener = $listener")
        // The listener is queued before the message, so the handler's snapshot includes it.
        loadListeners.add(listener)
        // One message per call; the first one handled removes the rest.
        handler.sendEmptyMessage(MSG_RELOAD)
    }

    override fun scaleDocsView(scaleFactor: Float, scaleOffsetX: Float, scaleOffsetY: Float) {
        DocsLogger.info("KEY_DOCSVIEW", "scaleDocsView()", 104, getFileID(), "scaleFactor = $scaleFactor, transX = $scaleOffsetX, transY = $scaleOffsetY")
        // Both containers get the transform, so it survives a switch between the WebView and the
        // list.
        if (scaleEnable) {
            recyclerParent.applyTransform(scaleFactor, scaleOffsetX, scaleOffsetY)
            webViewParent.applyTransform(scaleFactor, scaleOffsetX, scaleOffsetY)
        }
    }

    /**
     * The last scrollTo target for the page list. The default scroll callback clears it once the
     * list has a non-zero offset, and reloadFileInner prefers it over the saved offset.
     */
    private var scrollTargetPercent = 0f
    override fun scrollTo(verticalPercent: Float, scrollListener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.info("KEY_DOCSVIEW", "scrollTo()", 160, getFileID(), "verticalPercent = $verticalPercent, scrollListener = $scrollListener")
        // Values outside 0..1 complete at once with false.
        if (verticalPercent < 0 || verticalPercent > 1) {
            scrollListener?.onScrollComplete(false)// 超出范围立即回调
            return
        }

        if (isDynamicPPT()) {
            // Rounds to the nearest page boundary, with halves going to even: 0.25 of 10 pages is
            // 2.5, rint gives 2, and the target is page 3.
            val targetPage = Math.rint((verticalPercent * getPageCount()).toDouble()).toInt() + 1
            flipPage(targetPage, scrollListener)
        } else {
            scrollTargetPercent = verticalPercent
            // Absolute offset from the fraction: 0.5 of 3000 is 1500.
            getRecyclerView()?.scrollToOffset((verticalPercent * getContentSize().height).toInt(), false, scrollListener)
        }
    }

    override fun setAnimationListener(listener: IZegoDocsViewAnimationListener) {
        animationListener = listener
    }

    override fun setAssociatedWhiteboardID(whiteboardID: Long) {
        DocsLogger.info("KEY_DOCSVIEW", "setAssociatedWhiteboardID()", 112, getFileID(), "whiteboardID = $whiteboardID")
        whiteboardId = whiteboardID
    }

    override fun setDocsViewListener(listener: IZegoDocsViewListener?) {
        DocsLogger.info("KEY_DOCSVIEW", "setDocsViewListener()", 808, getFileID(), "listener = $listener")
        docsViewListener = listener
    }

    override fun setEstimatedSize(width: Int, height: Int) {
        DocsLogger.info("KEY_DOCSVIEW", "setEstimatedSize()", 412, getFileID(), "width = $width, height = $height")
        // Stored in the SDK; loadFile uses it while this view is unmeasured, and getOuterSize and
        // resizeWebView use it as a fallback.
        zegoDocsSdk.setViewSize(width, height)
    }

    override fun setManualScrollEnable(enable: Boolean) {
        DocsLogger.info("KEY_DOCSVIEW", "setManualScrollEnable()", 145, getFileID(), "enable = $enable")
        manualScrollEnable = enable
        // Updates the current layout manager now; later ones read the field in switchSubFile.
        val rv = getRecyclerView()
        if (rv?.layoutManager != null) {
            (rv.layoutManager as VPLayoutManager).setScrollEnabled(manualScrollEnable)
        }
    }

    override fun setScaleEnable(enable: Boolean) {
        // Only blocks later scaleDocsView calls.
        scaleEnable = enable
    }

    override fun setScrollCompleteListener(listener: IZegoDocsViewScrollCompleteListener) {
        scrollCompleteListener = listener
    }

    fun setScrollDefaultCallback(callback: PageRecyclerView.ScrollFinishCallback?) {
        DocsLogger.info("KEY_DOCSVIEW", "setScrollDefaultCallback()", 131, getFileID(), "callback = $callback")
        // Replaces the callback set in initViews, which stops both the scroll forwarding and the
        // clearing of scrollTargetPercent.
        getRecyclerView()?.docScrollDefaultCallback = callback
    }

    override fun setStepChangeListener(listener: IZegoDocsViewCurrentStepChangeListener?) {
        DocsLogger.info("KEY_DOCSVIEW", "setStepChangeListener()", 813, getFileID(), "listener = $listener")
        stepChangeListener = listener
    }

    override fun stopPlay(pageNumber: Int) {
        // Does nothing without a WebView.
        getWebView()?.stopPlayAt(pageNumber)
    }

    override fun switchSheet(sheetIndex: Int, loadListener: IZegoDocsViewLoadListener?) {
        DocsLogger.info("KEY_DOCSVIEW", "switchSheet()", 496, getFileID(), "sheetIndex = $sheetIndex, loadListener = $loadListener")
        // Not a first switch, so for a dynamic PPT this only rescales the WebView.
        switchSubFile(sheetIndex, false, loadListener)
    }

    override fun unloadFile() {
        DocsLogger.info("KEY_DOCSVIEW", "unloadFile()", 755, getFileID(), "")

        // Clears the list's adapter, layout manager and layout first, then empties both
        // containers.
        setRecyclerView(null)
        detachViews()

        // close doc
        fileId?.let { id ->
            zegoDocsSdk.closeFile(id)
            // Undoes the registration made in loadFile for this file.
            zegoDocsSdk.removeFileCallback(id,fileCallback)
        }

        // The loader evicts its images and loses its listener, cache and region decoder before it
        // is dropped.
        imageProxy?.evictFileCache()
        imageProxy?.listener = null
        imageProxy?.setImageCache(null)
        imageProxy?.clearRegionDecoder()
        imageProxy = null
        layoutSubFile = null
        subFileList = null
        // A later loadFile falls back to ensureCache unless a cache is set again.
        imageCache = null
        // With the id gone, a late LoadCallback answer and a pending SwitchRunnable both return
        // early.
        fileId = null
        // Further reloads are refused until a new load switches to a sub file.
        curSubFileIdx = -1
        isLayoutReady = false
        // The next dynamic PPT load creates a fresh WebView with that load's listener.
        webView = null
        loadListeners.clear()
        // Drops reload messages still queued on ReloadHandler.
        handler.removeCallbacksAndMessages(null)
    }
    // endregion

    // region Helpers

    /**
     * The listener the docs SDK keeps for the loaded file (ZegoDocsSDK.addFileCallback, removed
     * again by unloadFile). The SDK sends this view no file events of its own yet, so it only
     * names the view it belongs to.
     */
    private class FileCallback(view: ZegoDocsViewImpl) {
        /**
         * Weak, so the SDK's hold on this callback does not keep the view alive.
         */
        private val viewRef = WeakReference(view)

        /**
         * Shows null once the view is gone or unloaded.
         */
        override fun toString(): String = "FileCallback(${viewRef.get()?.getFileID()})"
    }

    /**
     * The answer to loadFile: on success the file's type and sub files are kept and the first sub
     * file is shown, which reports to [listener]; a failure goes to [listener] with the public
     * error code. An answer that arrives after unloadFile is dropped.
     */
    private class LoadCallback(
        private val view: ZegoDocsViewImpl,
        private val listener: IZegoDocsViewLoadListener
    ) : IZegoDocsLoadCallback {
        override fun onLoad(seq: Int, errorCode: Int, status: Int, fileId: String?, subFiles: Array<ZegoDocsSubFile>?) {
            DocsLogger.info("KEY_DOCSVIEW", "onLoad()", 0, fileId, "seq = $seq, errorCode = $errorCode, fileType = $status, subFiles = ${subFiles?.size}")
            // An answer arriving after unloadFile is ignored and no listener is called.
            if (view.fileId == null) {
                return
            }
            // A non-zero SDK code is mapped to the public code; success without sub files gets the
            // generic load error.
            if (errorCode != 0 || subFiles.isNullOrEmpty()) {
                DocsLogger.debug("KEY_ERROR", "onLoad()", 0, fileId, "load failed:$errorCode")
                view.docContentListener?.onLoadError()
                listener.onLoadFile(if (errorCode != 0) ErrorCodeMapper.mapCode(errorCode) else 2000001)
                return
            }
            // The third argument of the SDK's answer is the type of the loaded file.
            view.fileType = status
            // The file name is taken from the first sub file.
            view.fileName = subFiles[0].fileName
            view.subFileList = subFiles
            view.docContentListener?.onLoadProgress(100)
            // The first switch, which also builds the WebView when the file is a dynamic PPT.
            view.switchSubFile(0, true, listener)
        }
    }

    /**
     * Runs the reloads that reloadFile queued, on the main looper. Requests that piled up before
     * it ran are served by one reload, whose result goes to each of their listeners.
     */
    private class ReloadHandler(view: ZegoDocsViewImpl, looper: Looper) : Handler(looper) {
        private val viewRef = WeakReference(view)

        override fun handleMessage(msg: Message) {
            // Nothing runs once the view has been collected.
            val view = viewRef.get() ?: return
            if (msg.what != view.MSG_RELOAD) {
                return
            }
            // Merges a burst: three reloadFile calls before this runs leave three messages, and
            // the first one handled removes the other two, so a single reload answers all three
            // listeners.
            removeMessages(view.MSG_RELOAD)
            // Copied before clearing, so listeners added while this reload runs wait for the next
            // message.
            val listeners = ArrayList(view.loadListeners)
            view.loadListeners.clear()
            view.reloadFileInner(object : IZegoDocsViewLoadListener {
                override fun onLoadFile(errorCode: Int) {
                    listeners.forEach { it?.onLoadFile(errorCode) }
                }
            })
        }
    }

    /**
     * Posted by the first switch to a dynamic PPT, once the WebView has been added: now that it is
     * laid out, the outer size is measured again, the pages are laid out for it and the WebView is
     * scaled to its parent. Does nothing when another sub file or file has been switched to since.
     */
    private class SwitchRunnable(
        private val pageInfos: Array<ZegoDocsPageInfo>,
        private val startPageIndex: Ref.IntRef,
        private val subFileInfo: ZegoDocsSubFile,
        private val view: ZegoDocsViewImpl,
        private val idxNew: Int,
        private val loadListener: IZegoDocsViewLoadListener?,
        private val isFirstSwitch: Boolean
    ) : Runnable {
        override fun run() {
            // Returns without a file, after a switch to another sub file, or when the file is no
            // longer a dynamic PPT.
            val fileId = view.fileId ?: return
            if (view.curSubFileIdx != idxNew || !view.isDynamicPPT()) {
                return
            }
            DocsLogger.info("KEY_DOCSVIEW", "SwitchRunnable.run()", 0, fileId, "idx = $idxNew, isFirstSwitch = $isFirstSwitch, loadListener = $loadListener")
            // Clears the cache so getOuterSize now measures the laid-out WebView instead of the
            // SDK size used during the switch.
            view.cachedOuterSize = ZegoSize.empty
            // Builds a second layout that replaces the one switchSubFile made from the earlier
            // size.
            val layout = PageLayout2(fileId, view.fileType, view.getOuterSize(), subFileInfo.fileName)
            layout.calcPagesBasicInfo(pageInfos)
            layout.rebuildItemDisplayInfos(startPageIndex.element, pageInfos, layout.pageSize)
            view.layoutSubFile = layout
            view.webView?.setPageCount(layout.pageCount)
            // Scales the WebView to the parent it now has.
            view.resizeWebView()
        }
    }

    /**
     * The page list's source of page images for one switch: each page item asks the file's
     * PageBitmapLoader, which answers from its cache or fetches the image from the docs SDK and
     * rebinds the item. The adapter of a layout that has since been replaced gets nothing.
     */
    private class SwitchCallback(
        private val subFile: PageLayout2,
        private val pageInfos: Array<ZegoDocsPageInfo>,
        private val startPageIndex: Ref.IntRef,
        private val subFileInfo: ZegoDocsSubFile,
        private val view: ZegoDocsViewImpl,
        private val idxNew: Int,
        private val loadListener: IZegoDocsViewLoadListener?,
        private val isFirstSwitch: Boolean
    ) : VPAdapter.BitmapLoader {
        /**
         * Limits the log to the first image bound for this switch.
         */
        private var firstImageShown = false

        override fun loadBitmap(position: Int, vPageNumber: Int, rate: Float): Bitmap? {
            // Identity check: once another switch or SwitchRunnable has replaced the layout, this
            // adapter gets no more images.
            if (view.layoutSubFile !== subFile) {
                return null
            }
            // Null without a loader, for example after unloadFile.
            return view.imageProxy?.requestImage(position, vPageNumber, rate)
        }

        /**
         * Only logs, and only the first time.
         */
        override fun onBitmapBound() {
            if (!firstImageShown) {
                firstImageShown = true
                DocsLogger.info(
                    "KEY_DOCSVIEW", "onBitmapBound()", 0, view.getFileID(),
                    "first page image of ${subFileInfo.fileName} (sub file $idxNew, ${pageInfos.size} pages from ${startPageIndex.element}), isFirstSwitch = $isFirstSwitch, loadListener = $loadListener"
                )
            }
        }
    }
    // endregion
}
