/*
 * Downloads the Flutter libraries and assets listed by ParseUtils into app-private folders, then
 * uses reflection to make the Flutter runtime load them. The flow is init, then
 * startDownloadArchive or checkPrepared, which fill the item list once and pass it to
 * DownloadManager. When DownloadManager reports completion, the latch is released and finishHook
 * runs on the main thread. awaitPrepare can instead block a caller on that latch and run
 * finishHook itself. Both hooks and the success callbacks are guarded by the shared hooked flag,
 * so they run at most once.
 */
package com.liulishuo.flutter_dynamic_library

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import com.liulishuo.flutter_dynamic_library.log.DLogger
import com.liulishuo.flutter_dynamic_library.log.ILogger
import io.flutter.embedding.engine.loader.FlutterLoader
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object FlutterDynamicManager {
    const val TAG: String = "FlutterDynamicManager"

    private val archiveDirName: String = "flutterDynArchive"
    private lateinit var flutterArchiveDir: File

    private lateinit var mApplication: Application
    private var downloadCallback: DownloadCallback? = null
    private var prepareCallback: PrepareCallback? = null

    private var archiveEnabled: Boolean = true

    private var downloadItems = mutableListOf<DownloadItem>()

    private var initialized = false
    private var isComplete = false
    private var hookFailed = false
    private var hooked = false
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Has a count of one and is released by onComplete. It is never reset, so once released, every
     * later awaitPrepare returns immediately.
     */
    private val preparedLatch: CountDownLatch = CountDownLatch(1)

    private val downloaderCallback = object : DownloadManager.Callback {
        override fun onDownloading() {
            DLogger.d(TAG, "downloaderCallback onDownloading")
            prepareCallback?.onDownloading()
        }

        override fun onComplete() {
            DLogger.d(TAG, "downloaderCallback onComplete: $isComplete")
            preparedLatch.countDown()
            DLogger.d(TAG, "ensureSynPrepare ensureHook countDown")
            // Posted to the main looper, while awaitPrepare may already have called finishHook on
            // its own thread; hooked makes the second call do nothing.
            postMain { finishHook() }
        }

        override fun onError(code: PrepareCode, msg: String) {
            DLogger.d(TAG, "downloaderCallback onError")
            prepareCallback?.onError(code, msg)
            // Cleared so that a registered callback hears about an error only once.
            prepareCallback = null
        }
    }

    private val downloadManager: DownloadManager = DownloadManager(downloaderCallback)

    fun init(application: Application, archiveEnabled: Boolean, downloadCallback: DownloadCallback) {
        if (initialized) {
            throw Exception("FlutterDynamicManager has initialized already")
        }
        this.archiveEnabled = archiveEnabled
        // On this early return, initialized stays false and neither mApplication nor
        // flutterArchiveDir is assigned.
        if (!this.archiveEnabled || isComplete) {
            downloadCallback.onSuccess()
            return
        }
        downloadItems.clear()
        this.downloadCallback = downloadCallback
        mApplication = application
        flutterArchiveDir = application.getDir(archiveDirName, Context.MODE_PRIVATE)
        initialized = true
    }

    /**
     * Returns false on timeout or on any exception, including checkPrepared throwing because
     * startDownloadArchive was never called.
     */
    fun awaitPrepare(timeout: Long = 2, unit: TimeUnit = TimeUnit.SECONDS): Boolean {
        try {
            DLogger.d(TAG, "ensureSynPrepare ensureHook start")
            // checkPrepared replaces prepareCallback with the wrapper below, so the wrapper
            // forwards every event to the callback that was registered before.
            val previous = prepareCallback
            FlutterDynamicManager.checkPrepared(object : PrepareCallback {
                override fun onPrepared() {
                    DLogger.d(TAG, "ensureSynPrepare ensureHook onPrepared")
                    previous?.onPrepared()
                }

                override fun onDownloading() {
                    DLogger.d(TAG, "ensureSynPrepare ensureHook onDownloading")
                    previous?.onDownloading()
                }

                override fun onError(code: PrepareCode, msg: String) {
                    DLogger.d(TAG, "ensureSynPrepare ensureHook onError")
                    previous?.onError(code, msg)
                }
            })
            // In this case checkPrepared has already called onPrepared synchronously.
            if (!archiveEnabled) {
                return true
            }
            prepareItems()
            // Blocks the calling thread for at most the timeout, two seconds by default.
            val result = preparedLatch.await(timeout, unit)
            if (result) {
                finishHook()
            } else {
                DLogger.d(TAG, "ensureHook timeout")
            }
            return result
        } catch (e: Throwable) {
            // any failure counts as not prepared
        }
        return false
    }

    private fun postMain(block: () -> Unit) {
        mHandler.post {
            block()
        }
    }

    @Synchronized
    private fun finishHook() {
        DLogger.d(TAG, "ensureSynPrepare ensureHook hook $hooked")
        // hooked is set before the hooks run, so a hook that fails is not retried by later calls.
        if (!hooked) {
            hooked = true
            hookFlutterLoader()
            hookAssetManager()
            // Either hook may set hookFailed, and that hook has already called
            // downloadCallback.onFailure, so onSuccess and isComplete are skipped.
            if (hookFailed) {
                prepareCallback?.onError(PrepareCode.HOOK_ERROR, "flutter hook error")
                prepareCallback = null
                return
            }
            DLogger.d(TAG, "ensureSynPrepare ensureHook mDownloadCallback $downloadCallback")
            downloadCallback?.onSuccess()
            isComplete = true
            prepareCallback?.onPrepared()
            prepareCallback = null
            downloadCallback = null
        }
    }

    fun setLogger(logger: ILogger) {
        DLogger.setLogger(logger)
    }

    fun setDownloader(downloader: IDownloader) {
        this.downloadManager.setDownloader(downloader)
    }

    fun startDownloadArchive() {
        DLogger.d(TAG, "startDownloadArchive start")
        // If already complete or disabled, the init callback gets onSuccess again instead of a new
        // download.
        if (!archiveEnabled || isComplete) {
            downloadCallback?.onSuccess()
            return
        }
        if (!initialized) {
            throw Exception("You should call init() of FlutterDynamicManager first")
        }
        prepareItems()

        downloadManager.checkAndStart(downloadItems)
        DLogger.d(TAG, "startDownloadArchive end")
    }

    fun checkPrepared(prepareCallback: PrepareCallback) {
        DLogger.d(TAG, "checkPrepared start")
        if (!archiveEnabled || isComplete) {
            prepareCallback.onPrepared()
        } else {
            // 没有调用 startDownloadArchive 就调用 checkPrepared 的话，会抛出一个异常
            if (downloadCallback == null) {
                // downloadCallback is only set by init when the archive is enabled and not yet
                // complete.
                throw Exception("You should call startDownloadArchive() of FlutterDynamicManager first")
            }
            // Stored so finishHook or onError can notify it later.
            this.prepareCallback = prepareCallback
            // hookFailed is never cleared, so after one failure every call that reaches here
            // reports HOOK_ERROR at once.
            if (hookFailed) {
                prepareCallback.onError(PrepareCode.HOOK_ERROR, "flutter hook error")
                this.prepareCallback = null
                return
            }
            prepareItems()

            downloadManager.checkAndStart(downloadItems)
        }
    }

    private fun prepareItems() {
        // The list is built only once; later callers reuse the same items and paths.
        if (downloadItems.size != 0) return
        downloadItems.addAll(ParseUtils.getDownloadItems(mApplication))
        downloadItems.forEach { item ->
            // 设置目标文件的路径
            var path = flutterArchiveDir.path + '/' + item.md5
            var dir = File(path)
            dir.mkdir()
            item.targetDesPath = dir.path + '/' + item.name

            // 设置临时文件的路径
            path = flutterArchiveDir.path + '/' + item.md5 + "Temp"
            dir = File(path)
            dir.mkdir()
            item.targetTempPath = dir.path + '/' + item.name

        }

        // 清理旧文件版本
        deleteHistoryData()
    }


    fun getItemsSummary(): String {
        prepareItems()
        // Produces one line per item, in the form name followed by its md5.
        var summary = ""
        downloadItems.forEach { item ->
            summary += item.name + " md5: " + item.md5 + "\n"
        }
        return summary
    }

    private fun deleteHistoryData() {
        // Only top-level entries of the archive folder are checked.
        val files = flutterArchiveDir.listFiles()
        val deleteFiles = mutableListOf<File>()
        files.forEach { file ->
            var kept = false
            for (item in downloadItems) {
                // An entry is kept when its path is a substring of some item's target or temp
                // path, so <archiveDir>/abc survives for libapp.so above, while a folder from an
                // older md5 is removed.
                if (item.targetDesPath.contains(file.path) ||
                    item.targetTempPath.contains(file.path)
                ) {
                    kept = true
                    break
                }
            }
            if (!kept) {
                deleteFiles.add(file)
            }
        }
        deleteFiles.forEach { file ->
            file.deleteRecursively()
        }
    }

    fun clearPrepareCallback() {
        // After this, the dropped callback gets no prepared, downloading or error events.
        FlutterDynamicManager.prepareCallback = null
    }

    // Replaces the FlutterLoader singleton with one that loads the downloaded libraries
    private fun hookFlutterLoader() {
        try {
            DLogger.d(TAG, "hookFlutterLoader start")
            // Either path is null if the item list has no entry with that file name.
            val myFlutterLoader = MyFlutterLoader(getFlutterLibPath(), getAppLibPath())
            val flutterLoaderClass = FlutterLoader::class.java
            // Reflectively writes myFlutterLoader into FlutterLoader's declared field named
            // instance. Any exception sets hookFailed and is passed to onFailure.
            val instance = flutterLoaderClass.getDeclaredField("instance")
            instance.isAccessible = true
            val flutterLoader = FlutterLoader.getInstance()
            instance.set(flutterLoader, myFlutterLoader)
        } catch (e: Exception) {
            hookFailed = true
            downloadCallback?.onFailure(e)
        }
    }

    // Adds the downloaded assets zip to the application's AssetManager
    private fun hookAssetManager() {
        try {
            DLogger.d(TAG, "hookAssetManager start:${FlutterDynamicManager.getAssetsZipPath()}")
            val applicationContext = mApplication.applicationContext
            val assets = applicationContext.assets

            // addAssetPath is looked up and invoked reflectively on the application's
            // AssetManager. A result of 0 is turned into an IOException so that it takes the same
            // failure path as any other exception.
            val addAssetPath =
                AssetManager::class.java.getMethod("addAssetPath", String::class.java)
            addAssetPath.isAccessible = true
            val result = addAssetPath.invoke(assets, getAssetsZipPath())
            if (result == 0) {
                DLogger.d(TAG, "hookAssetManager result != 0")
                throw IOException("Failed to load asset path ${getAssetsZipPath()}")
            }
            DLogger.d(TAG, "hookAssetManager end")
        } catch (e: Exception) {
            DLogger.d(TAG, "hookAssetManager error:$e")
            hookFailed = true
            downloadCallback?.onFailure(e)
        }
    }

    fun getAppLibPath(): String? {
        return findItemPath("libapp.so")
    }

    fun getFlutterLibPath(): String? {
        return findItemPath("libflutter.so")
    }

    fun getAssetsZipPath(): String? {
        return findItemPath("flutter_assets.zip")
    }

    /**
     * Returns the target path of the first item whose name matches exactly. It returns null when
     * the archive is disabled, when the name is absent, or before prepareItems has filled the
     * list.
     */
    private fun findItemPath(name: String): String? {
        if (!archiveEnabled) {
            return null
        }
        downloadItems.forEach { item ->
            if (item.name == name) {
                return item.targetDesPath
            }
        }
        return null
    }
}
