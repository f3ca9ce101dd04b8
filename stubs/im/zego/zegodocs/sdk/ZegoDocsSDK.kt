// Stand-in for the Zego Docs SDK's ZegoDocsSDK: the vendor's native SDK is served by no registry.
// Written from the app's callers, not from the vendor's code. There is no document service behind
// it: init succeeds, and loading, uploading and page images report ERROR_NO_SERVICE.
package im.zego.zegodocs.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import im.zego.zegodocs.sdk.callback.IZegoDocsConvertStatusCallback
import im.zego.zegodocs.sdk.callback.IZegoDocsGetPageImageCallback
import im.zego.zegodocs.sdk.callback.IZegoDocsInitCallback
import im.zego.zegodocs.sdk.callback.IZegoDocsLoadCallback
import im.zego.zegodocs.sdk.callback.IZegoDocsUploadingCallback
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile
import java.util.concurrent.atomic.AtomicInteger

/**
 * The document engine under the app's docs view: it converts uploaded files and serves their pages
 * as images. The stand-in keeps the settings the app makes (folders, view size, customized config,
 * per-file listeners) and answers each request on the main looper; with no document service, a
 * file cannot be loaded, uploaded or rendered, so those answers carry [ERROR_NO_SERVICE].
 */
class ZegoDocsSDK private constructor() {

    /** Writes the docs library's log lines; levels 1 information, 2 error, 3 warning, 4 debug. */
    class Logger internal constructor() {
        fun log(level: Int, message: String) {
            val priority = when (level) {
                1 -> Log.INFO
                2 -> Log.ERROR
                3 -> Log.WARN
                else -> Log.DEBUG
            }
            Log.println(priority, TAG, message)
        }
    }

    private val seq = AtomicInteger(0)
    private var appID = 0L
    private var initialized = false
    private var cacheFolder: String? = null
    private var logFolder: String? = null
    private var logLevel = 0
    private var testEnv = false
    private var viewWidth = 0
    private var viewHeight = 0
    private val customizedConfig = HashMap<String, String?>()
    private val fileCallbacks = HashMap<String, MutableList<Any>>()

    fun writeLog(message: String) {
        Log.i(TAG, message)
    }

    fun setCacheFolder(folder: String) {
        cacheFolder = folder
    }

    fun setLogConfig(folder: String, level: Int) {
        logFolder = folder
        logLevel = level
    }

    fun setTestEnv(testEnv: Boolean) {
        this.testEnv = testEnv
    }

    /**
     * Starts the engine for [appID]. Returns a positive session id and tells [callback] 0 with it.
     */
    fun init(appID: Long, appSign: ByteArray, dataFolder: String, callback: IZegoDocsInitCallback?): Int {
        this.appID = appID
        initialized = true
        val session = seq.incrementAndGet()
        post { callback?.onInit(session, 0) }
        return session
    }

    fun uninit() {
        initialized = false
        synchronized(fileCallbacks) { fileCallbacks.clear() }
    }

    fun getAppID(): Long = appID

    fun setCustomizedConfig(key: String?, value: String?): Boolean {
        if (key == null) return false
        synchronized(customizedConfig) { customizedConfig[key] = value }
        return true
    }

    fun getCustomizedConfig(key: String?): String? =
        synchronized(customizedConfig) { customizedConfig[key] }

    /** Size of the docs view in pixels, as last set. */
    fun getViewSize(): ZegoSize = ZegoSize(viewWidth, viewHeight)

    fun setViewSize(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
    }

    /**
     * Keeps a listener for events of [fileId]. The app's own listener type is handed over; the
     * stand-in loads no file, so it has no event to send it.
     */
    fun addFileCallback(fileId: String, callback: Any) {
        synchronized(fileCallbacks) { fileCallbacks.getOrPut(fileId) { mutableListOf() }.add(callback) }
    }

    fun removeFileCallback(fileId: String, callback: Any) {
        synchronized(fileCallbacks) {
            val list = fileCallbacks[fileId] ?: return
            list.remove(callback)
            if (list.isEmpty()) fileCallbacks.remove(fileId)
        }
    }

    /** Loads [fileId]; answered with [ERROR_NO_SERVICE] and no sub file. */
    fun loadFile(fileId: String, authKey: String, callback: IZegoDocsLoadCallback?): Int {
        val n = seq.incrementAndGet()
        post { callback?.onLoad(n, ERROR_NO_SERVICE, 0, fileId, emptyArray<ZegoDocsSubFile>()) }
        return n
    }

    fun closeFile(fileId: String) {
    }

    /**
     * Asks for the image of a page at [rate]; answered with [ERROR_NO_SERVICE], no image and the
     * request's [userData].
     */
    fun getPageImage(fileId: String, virtualPageNumber: Int, rate: Float, userData: Any?, callback: IZegoDocsGetPageImageCallback?): Int {
        val n = seq.incrementAndGet()
        post { callback?.onGetPageImage(n, ERROR_NO_SERVICE, 0, 0, null, userData) }
        return n
    }

    /** Uploads a file for conversion; the upload callback is told [ERROR_NO_SERVICE]. */
    fun uploadFile(
        filePath: String,
        renderType: Int,
        extra: String,
        uploadingCallback: IZegoDocsUploadingCallback?,
        convertStatusCallback: IZegoDocsConvertStatusCallback?
    ): Int {
        val n = seq.incrementAndGet()
        post { uploadingCallback?.onUploading(n, ERROR_NO_SERVICE, null, null) }
        return n
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        private const val TAG = "ZegoDocs"

        /** Error code of the stand-in: there is no document service to load, upload or render. */
        private const val ERROR_NO_SERVICE = -1

        private val instance = ZegoDocsSDK()
        private val logger = Logger()

        @JvmStatic
        fun getInstance(): ZegoDocsSDK = instance

        @JvmStatic
        fun getLogger(): Logger = logger
    }
}
