/*
 * Keeps one splash advertisement set on disk, and picks which ad to show at launch.
 * requestSplashAdData fetches the remote resource and compares it with the JSON saved in shared
 * preferences. When it differs, or an image is missing, storeAdData clears the image folder, saves
 * the new JSON and queues downloads through downloadTaskList and downloadImages. getSplashAdData
 * reads the saved JSON back and rotates through its contents using a saved index. It returns an
 * item only inside its time window and only when its image file and the matching marker directory
 * both exist.
 */
package com.liulishuo.sprout.launcher

import android.content.Context
import android.text.TextUtils
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.sprout.utils.FileUtils
import com.liulishuo.sprout.utils.Md5FileNameGenerator
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object SplashADManager {

    private const val TAG = "SplashADManager"
    private const val splashPageId = 10076
    private const val adDataKey = "splash_ad_data_key"
    /**
     * Rotation position into the saved contents; it is reset to 0 whenever ad data is stored or
     * deleted.
     */
    private const val adCurrentIndexKey = "splash_ad_current_data_index_key"

    /**
     * With a null context, File takes the child name alone, giving the relative path
     * "SplashAdImages".
     */
    private val imageDir = File(SproutApplication.context?.filesDir, "SplashAdImages")

    /**
     * Filled by createDownloadTask and handed whole to downloadImages; storeAdData clears it
     * before refilling.
     */
    private val downloadTaskList = ArrayList<BaseDownloadTask>()

    /**
     * Parsed from each content's resourceContent JSON; only imageUrl and largeImageUrl are read in
     * this object.
     */
    data class SplashAdData(
            val buttonTitle: String,
            val canSkip: Boolean,
            val duration: Int,
            val imageUrl: String,
            val largeImageUrl: String,
            val showAdLogo: Boolean,
            val showLogo: Boolean,
            val targetUrl: String
    ) : SPKeepable {
        companion object {
            const val BTN_TITLE_MAX_LENGTH = 16
        }
    }

    fun requestSplashAdData(pageName: String) {
        // The JSONObject sends an offset of 60*60*24*3 = 259200 seconds, that is three days.
        DMPManager.getRemoteResource(listOf(splashPageId), pageName,
                JSONArray(),
                JSONObject().put("strategyStartTimeOffsetSec", 60 * 60 * 24 * 3), object : DMPDataCallback {
            override fun onSuccess(data: DMPManager.DMPResourceData?, successResult: SuccessResult) {
                SproutLog.d(TAG, "requestSplashAdData resourceData = $data")

                try {
                    if (data != null) {
                        val adDataString = getAdDataString()
                        if (!TextUtils.isEmpty(adDataString)) {
                            // Both checks must pass to skip work: identical serialized JSON and
                            // every image cached. Same JSON with one image missing still goes to
                            // storeAdData, which wipes and re-downloads everything.
                            if (adDataString == GsonCommonUtils.toJson(data) && hasAllImagesDownloaded(data)) {
                                SproutLog.d(TAG, "requestSplashAdData resourceData has exist！！")
                            } else {
                                SproutLog.d(TAG, "requestSplashAdData replace to saveAdData resourceData")
                                storeAdData(data)
                            }
                        } else {
                            SproutLog.d(TAG, "requestSplashAdData saveAdData resourceData")
                            storeAdData(data)
                        }
                    } else {
                        SproutLog.d(TAG, "requestSplashAdData deleteAdData resourceData")
                        // A null resource clears both the saved JSON and the images, so the next
                        // getSplashAdData returns null.
                        deleteAdData()
                    }
                } catch (e: Exception) {
                    SproutLog.e(TAG, "requestSplashAdData save AdData error", e)
                }
            }

            override fun onError(errorResult: ErrorResult) {
                SproutLog.i(TAG, "requestSplashAdData error: ${errorResult.msg}")
            }
        })
    }

    /**
     * With no queued tasks nothing starts, for example when every image is already cached.
     */
    private fun downloadImages() {
        if (downloadTaskList.size > 0) {
            SproutLog.d(TAG, "downLoadImage start, downloadTaskList size = ${downloadTaskList.size}")

            FileDownloadQueueSet(object : FileDownloadListener() {
                override fun e(task: BaseDownloadTask?) {
                }

                override fun a(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                }

                override fun d(task: BaseDownloadTask) {
                    SproutLog.d(TAG, "downLoadImage completed, file = ${task.filename}, " +
                            "path = ${task.path}")

                    // An empty directory named by the MD5 of the file name marks the download as complete
                    File(imageDir.absolutePath, Md5FileNameGenerator.md5(task.filename)).mkdirs()
                }

                override fun c(task: BaseDownloadTask) {
                }

                // A single failing task wipes the saved JSON and the whole image folder, including
                // files from other tasks. The next request therefore sees no saved string and
                // stores again.
                override fun a(task: BaseDownloadTask, e: Throwable?) {
                    SproutLog.d(TAG, "downLoadImage Image Loaded failed")

                    deleteAdData()
                }

                override fun c(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                }

                override fun b(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                }
            }).ahI().pJ(1).Y(downloadTaskList).start()
        }
    }

    private fun deleteImages() {
        SproutLog.d(TAG, "deleteImage")
        // Removes the image files and the completion markers together, so no stale marker can
        // outlive its file.
        FileUtils.deleteRecursively(imageDir)
    }

    private fun storeAdData(data: DMPManager.DMPResourceData) {
        SproutLog.d(TAG, "saveAdData")

        // Images are deleted before the new JSON is saved, so old markers cannot make new URLs
        // look cached.
        deleteImages()

        SproutApplication.context?.let { context ->
            context.sharedPreferences()?.edit()?.putInt(adCurrentIndexKey, 0)?.apply()
        }

        SproutApplication.context?.let { context ->
            context.sharedPreferences()?.edit()?.putString(adDataKey, GsonCommonUtils.toJson(data))?.apply()
        }

        downloadTaskList.clear()
        // Only the first resource's contents are used, as in getSplashAdData and
        // hasAllImagesDownloaded.
        data.get(0).contents.forEach { content ->
            SproutLog.d(TAG, "saveAdData forEach to save item")

            JsonHelper.fromJson<SplashAdData>(content.resourceContent, SplashAdData::class.java)?.let { item ->
                if (isLandscape(SproutApplication.context!!)) {
                    createDownloadTask(item.largeImageUrl)
                } else {
                    createDownloadTask(item.imageUrl)
                }
            }
        }

        downloadImages()
    }

    private fun createDownloadTask(image: String) {
        SproutLog.d(TAG, "createDownLoadList image = $image")

        // A URL without an http or https scheme is logged and skipped, with no task.
        if (!image.startsWith("http://") && !image.startsWith("https://")) {
            SproutLog.e(TAG, "createDownLoadList image url illegal", IllegalArgumentException())
        } else {
            // The empty let yields Unit, so run adds a task only when no cached file exists.
            getCachedImageFile(image)?.let {

            } ?: run {
                downloadTaskList.add(FileDownloader.ahK().hs(image)
                        .o(imageDir.absolutePath, true)
                        .pC(1))
            }
        }
    }

    /**
     * Writes an empty string instead of removing the key; getAdDataString treats empty and missing
     * alike.
     */
    fun deleteAdData() {
        SproutLog.d(TAG, "deleteAdData")

        deleteImages()

        SproutApplication.context?.let { context ->
            context.sharedPreferences()?.edit()?.putString(adDataKey, "")?.apply()
        }

        SproutApplication.context?.let { context ->
            context.sharedPreferences()?.edit()?.putInt(adCurrentIndexKey, 0)?.apply()
        }
    }

    private fun getAdData(): DMPManager.DMPResourceData? {
        val data = getAdDataString()
        SproutLog.d(TAG, "getAdData，data = $data")
        // An empty saved string means no data, so there is no Gson parse.
        return if (TextUtils.isEmpty(data)) null else GsonCommonUtils.fromJson(data, DMPManager.DMPResourceData::class.java)
    }

    private fun getAdDataString(): String {
        val data = SproutApplication.context?.let { context ->
            context.sharedPreferences()?.getString(adDataKey, "")
        }
        SproutLog.d(TAG, "getAdDataString from sp，data = $data")
        // Collapses a missing context, missing key or empty value to "".
        return if (TextUtils.isEmpty(data) || data == null) "" else data
    }

    private fun getCurrentDataIndex(): Int {
        var index = 0
        SproutApplication.context?.let { context ->
            index = context.sharedPreferences()?.getInt(adCurrentIndexKey, 0) ?: 0
        }
        return index
    }

    private fun setCurrentDataIndex(index: Int) {
        SproutApplication.context?.let { context ->
            context.sharedPreferences()?.edit()?.putInt(adCurrentIndexKey, index)?.apply()
        }
    }

    /**
     * Returns null for logged-in users, for an ad outside its time window, for an uncached image
     * or on any exception.
     */
    fun getSplashAdData(): DMPManager.WrapIdentifier<SplashAdData>? {

        if (UserManager.isLoggedIn()) {
            return null
        }

        try {
            getAdData()?.let { resourceData ->
                val contents = resourceData.get(0).contents

                // The modulo keeps a saved index valid if contents shrank. For example, 3 contents
                // and a saved 5 give index 2, then next 0. Empty contents throw
                // ArithmeticException, which the catch turns into null.
                val dataIndex = getCurrentDataIndex() % contents.size
                val nextDataIndex = (dataIndex + 1) % contents.size
                // The index advances before the time and cache checks, so an ad that cannot be
                // shown still uses up its turn.
                setCurrentDataIndex(nextDataIndex)

                SproutLog.d(TAG, "getSplashAdData resourceData size = ${contents.size}, " +
                        "current index = $dataIndex")

                val content = contents[dataIndex]
                val currentTimeSec = System.currentTimeMillis() / 1000
                SproutLog.d(TAG,
                        "getSplashAdData currentTimeSec = $currentTimeSec, " +
                                "strategyStartTimeSec = ${content.strategyStartTimeSec} , " +
                                "strategyEndTimeSec = ${content.strategyEndTimeSec}")

                // Inclusive range in epoch seconds on both ends.
                if (currentTimeSec in content.strategyStartTimeSec..content.strategyEndTimeSec) {
                    SproutLog.d(TAG, "getSplashAdData show time ok")

                    JsonHelper.fromJson<SplashAdData>(content.resourceContent, SplashAdData::class.java)?.let { item ->

                        val url = if (isLandscape(SproutApplication.context!!)) item.largeImageUrl else item.imageUrl
                        // Only a cached image returns early; every other path falls through to the
                        // final null.
                        getCachedImageFile(url)?.let {
                            return DMPManager.WrapIdentifier(item, content.identifiers)
                        }
                    }
                } else {
                    SproutLog.d(TAG, "getSplashAdData resource not show")
                }
            }
        } catch (e: Exception) {
            SproutLog.e(TAG, "getSplashAdData error", e)
        }

        return null
    }

    fun getCachedImageFile(imageUrl: String): File? {
        // Keys the cache by the last path segment: "x/y/b.png" becomes "b.png". Two URLs ending in
        // the same name share one file.
        val fileName = imageUrl.split("/").last()
        val file = File(imageDir.absolutePath, fileName)

        // Needs both the marker directory written on completion and the image itself.
        return if (!isImageCached(imageUrl) || !file.exists()) null else file
    }

    private fun isImageCached(imageUrl: String): Boolean {
        val fileName = imageUrl.split("/").last()
        // The marker is named by the MD5 of the file name, matching the directory created when a
        // download completes.
        val file = File(imageDir.absolutePath, Md5FileNameGenerator.md5(fileName))
        return file.exists()
    }

    private fun hasAllImagesDownloaded(data: DMPManager.DMPResourceData): Boolean {
        SproutLog.d(TAG, "isAllImageDownloadComplete")

        // Returns false at the first uncached image. Items whose JSON fails to parse are skipped,
        // and empty contents give true.
        data.get(0).contents.forEach { content ->
            JsonHelper.fromJson<SplashAdData>(content.resourceContent, SplashAdData::class.java)?.let { item ->
                val url = if (isLandscape(SproutApplication.context!!)) item.largeImageUrl else item.imageUrl
                if (getCachedImageFile(url) == null) {
                    return false
                }
            }
        }

        return true
    }
}

fun isLandscape(context: Context): Boolean {
    // A square screen counts as not landscape.
    return DensityUtil.getScreenWidth(context) > DensityUtil.getScreenHeight(context)
}

/**
 * A tablet: the screen is at least "large". Pads get the large splash images and fixed badge
 * sizes on the home cards.
 */
fun isPadDevice(context: Context): Boolean {
    val layout = context.resources.configuration.screenLayout and
            android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK
    return layout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE
}
