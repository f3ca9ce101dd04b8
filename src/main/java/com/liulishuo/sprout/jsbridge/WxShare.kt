/*
 * Composes pictures from layer descriptions and shares images or web page links through
 * ShareHelper. shareToWechat resolves each image layer's file through searchPath and hands the
 * layers to GeneratePictureManager. It then records the saved picture in the shared lastImagePath
 * and copies it into the folder that dir returns. An image share whose name equals the last
 * segment of lastImagePath reuses that saved picture instead of looking it up again. The callback
 * and sharing fields track one share in flight, and finishShare settles it by reporting success if
 * it is still open.
 */
package com.liulishuo.sprout.jsbridge

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.liulishuo.brick.util.StorageUtils
import com.liulishuo.share.util.ShareListener
import com.liulishuo.sprout.creatsharepic.BitmapUtil
import com.liulishuo.sprout.creatsharepic.DynamicSharePicModel
import com.liulishuo.sprout.creatsharepic.GeneratePictureManager
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.utils.FileUtils
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.wxapi.ShareChannel
import com.liulishuo.sprout.wxapi.ShareHelper
import java.io.File
import java.util.UUID

/**
 * activity supplies the window for composition and the context for path lookup and sharing. dir
 * gives the folder that composed pictures are copied into. searchPath turns a file name into a
 * full path and returns an empty string when nothing is found.
 */
class WxShare(
    private var activity: Activity,
    private val dir: () -> String,
    private val searchPath: (context: Context, fileName: String) -> String
) : IWxShare {

    companion object {
        const val TAG = "WX_GAME_SHARE"
        /**
         * share handles only TYPE_IMAGE and TYPE_LINK; any other type value matches no branch,
         * shares nothing and calls no callback.
         */
        val TYPE_TEXT = 0
        val TYPE_IMAGE = 1
        val TYPE_VIDEO = 2
        val TYPE_MUSIC = 3
        val TYPE_LINK = 4

        /**
         * Lives in the companion, so every WxShare instance sees the same value; it stays empty
         * until a composition succeeds.
         */
        var lastImagePath: String = ""
    }

    /**
     * Held only while a share started by share is open, so that finishShare can report on it.
     */
    private var callback: IWxShare.WxShareCallback? = null
    /**
     * Set to true when a share is handed to ShareHelper, and set back to false by the listener's
     * finish, error or cancel paths or by finishShare.
     */
    private var sharing = false
    private var graphInfo: GraphInfo? = null

    /**
     * Clears sharing before invoking the callback, so a second call reports nothing. The callback
     * is dropped even when no share is open.
     */
    fun finishShare() {
        if (sharing) {
            sharing = false
            callback?.onShareSuccess()
        }
        callback = null
    }

    override fun shareToWechat(
        fileName: String,
        graphInfo: JsonObject,
        callback: IWxShare.WxShareCallback
    ) {
        // A parse failure and a null result are reported the same way, as InvalidParamsException.
        try {
            this.graphInfo = GsonCommonUtils.fromJsonElement(graphInfo, GraphInfo::class.java)
        } catch (e: Exception) {
            callback.onShareError(IWxShare.InvalidParamsException())
            SproutLog.e(TAG, "graphInfoParam to object exception", e)
            return
        }
        if (this.graphInfo == null) {
            callback.onShareError(IWxShare.InvalidParamsException())
            SproutLog.d(TAG, "Composite Image Invalid Params graphInfoParam is null")
            return
        }
        // The return calls inside this inline forEach leave shareToWechat itself. Layers checked
        // before a failing one keep their rewritten filePath in graphInfo.
        this.graphInfo!!.layers.forEach {
            if (it.type == "image") {
                if (it.filePath.isNullOrEmpty()) {
                    callback.onShareError(IWxShare.CompositeInvalidParamsException())
                    SproutLog.d(TAG, "Composite Image filePath is null or empty")
                    return
                } else {
                    // A suffix is added only when the name has no dot anywhere: "bg" becomes
                    // "bg.png", while "bg.jpg" is left unchanged.
                    val path =
                        if (!it.filePath!!.contains(".")) "${it.filePath!!}.png" else it.filePath!!

                    val filePath = searchPath.invoke(activity, path)
                    if (filePath.isEmpty()) {
                        callback.onShareError(IWxShare.FileNotExistException())
                        SproutLog.d(TAG, "Composite Image filePath is not exist")
                        return
                    }
                    // The layer now carries the resolved full path, so the composer reads from the
                    // real file rather than the bare name.
                    it.filePath = filePath
                }
            }
        }

        val rootView = activity.window.decorView as ViewGroup
        val picModel = DynamicSharePicModel(rootView)
        picModel.fileName = fileName
        picModel.graphInfo = this.graphInfo
        GeneratePictureManager.getInstance().generatePicture(picModel, object : GeneratePictureManager.OnGenerateListener {
            override fun onGenerated(throwable: Throwable?, bitmap: Bitmap?) {
                if (throwable == null && bitmap != null) {
                    // Set even when copying to dir fails, because the saved file at savePath is
                    // what later shares reuse.
                    lastImagePath = picModel.savePath
                    try {
                        // The copy is decoded again from savePath rather than taken from the
                        // listener's bitmap. The finally block recycles that listener bitmap on
                        // both success and failure, including after the return in the catch.
                        val generatedBitmap = BitmapFactory.decodeFile(picModel.savePath)
                        BitmapUtil.toTmpFile(
                            generatedBitmap,
                            File(dir.invoke()),
                            fileName
                        )
                    } catch (e: Exception) {
                        callback.onShareError(IWxShare.CompositeFailedException())
                        SproutLog.e(TAG, "Composite Failed Exception", e)
                        return
                    } finally {
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                    }
                    SproutLog.d(TAG, "Composite Image success")
                    callback.onShareCancel()

                } else {
                    callback.onShareError(IWxShare.CompositeFailedException())
                    SproutLog.e(TAG, "Composite Failed Exception", throwable)
                }
            }
        })
    }

    override fun share(scene: Int, type: Int, message: JsonObject, callback: IWxShare.WxShareCallback) {
        // scene 0 selects PL_FRIENDS and scene 1 selects PL_CIRCLE; any other value keeps the
        // PL_CIRCLE default.
        var shareChannel = ShareChannel.PL_CIRCLE // 默认朋友圈
        when (scene) {
            0 -> shareChannel = ShareChannel.PL_FRIENDS
            1 -> shareChannel = ShareChannel.PL_CIRCLE
        }
        SproutLog.i(TAG, "start share")
        if (!ShareHelper.isWechatInstalled(activity)) {
            SproutLog.i(TAG, "wechat not install")
            callback.onShareFail(IWxShare.WechatNoInstallException())
        }

        if (!ShareHelper.isWechatSupported(activity)) {
            SproutLog.i(TAG, "wechat not support")
            callback.onShareFail(IWxShare.WechatShareFiledException())
        }

        // Shares the file at path by way of a throwaway copy. The callback and the sharing flag
        // are stored before the copy is made.
        fun sharePicture(path: String) {
            this.callback = callback
            sharing = true
            SproutLog.i(TAG, "sharePicture  $path   ${File(path).length()}")
            SproutLog.i(TAG, "share init")
            ShareHelper.setShareChannel(activity, shareChannel)
            SproutLog.i(TAG, "sharePicture")

            // the image is shared from a uniquely named copy next to the original
            val tempImageFile: File
            try {
                val imageFile = File(path)
                // For an original at /a/b/pic.png, the copy is /a/b/shareToWXImgCopy, then a
                // random UUID, a dash, and the name that FileUtils.getFileNameFromPath returns for
                // the path, all in the same folder.
                tempImageFile =
                    File("${imageFile.parent}/shareToWXImgCopy${UUID.randomUUID()}-${FileUtils.getFileNameFromPath(path)}")
                tempImageFile.createNewFile()
                FileUtils.copyFile(imageFile, tempImageFile)
            } catch (e: Exception) {
                SproutLog.e(TAG, "copy file error ", e)
                callback.onShareFail(e)
                return
            }
            // The finish, cancel and error callbacks each delete the copy. Only finish and error
            // report to the caller and clear sharing.
            ShareHelper.shareImage(tempImageFile.path, "", object : ShareListener {
                override fun onShareSuccess(channel: Int) {
                    SproutLog.i(TAG, "sharePicture onShareSuccess")
                }

                override fun onShareFinish(channel: Int) {
                    SproutLog.i(TAG, "onShareSuccess")
                    tempImageFile.delete()
                    callback.onShareSuccess()
                    sharing = false
                }

                override fun onShareCancel(channel: Int) {
                    SproutLog.i(TAG, "sharePicture onShareCancel channel:$channel")
                    tempImageFile.delete()
                }

                override fun onShareError(channel: Int, error: Exception?) {
                    SproutLog.e(TAG, "onShareError", error)
                    tempImageFile.delete()
                    callback.onShareFail(error!!)
                    sharing = false
                }
            })
        }

        // Looks up the name through searchPath, decodes it, and writes it into the cache directory
        // through BitmapUtil.toTmpFile. An empty or null result from toTmpFile is reported as
        // failure; otherwise the written file goes on to sharePicture.
        fun sharePictureOnlyName(fileName: String) {
            SproutLog.i(TAG, "sharePictureOnlyName")
            val imagePath = searchPath(activity, fileName)
            val bitmap = BitmapFactory.decodeFile(imagePath)
            val cacheDir = StorageUtils.getCacheDirectory(activity)
            val tmpPath = BitmapUtil.toTmpFile(bitmap, cacheDir, fileName)
            SproutLog.i(TAG, "sharePictureOnlyName $tmpPath")
            if (tmpPath.isNullOrEmpty()) {
                callback.onShareFail(IllegalArgumentException("BitmapUtil.toTmpFile fail"))
            } else {
                sharePicture(tmpPath)
            }
        }

        when (type) {
            TYPE_IMAGE -> {
                val imagePath = message.get("imagePath").asString
                if (imagePath.isNullOrEmpty()) {
                    SproutLog.i(TAG, "image path is null or empty")
                    callback.onShareFail(IWxShare.InvalidParamsException())
                    return
                }
                // When lastImagePath is "/data/x/share.png", an imagePath of "share.png" matches
                // the last segment, so the saved picture is shared directly. Any other name goes
                // through the searchPath lookup.
                if (lastImagePath.isNotEmpty() && imagePath == lastImagePath.split("/").last()) {
                    sharePicture(lastImagePath)
                } else {
                    sharePictureOnlyName(imagePath)
                }
            }
            TYPE_LINK -> {
                // Each field is optional at this point; the checks below reject a missing one in
                // the order title, description, webPageUrl, thumbnailPath, and report only the
                // first that is missing.
                val title = message.get("title")?.asString
                val description = message.get("description")?.asString
                val webPageUrl = message.get("webPageUrl")?.asString
                val thumbnailPath = message.get("thumbnailPath")?.asString

                SproutLog.d(TAG, "title:$title")
                if (title == null) {
                    callback.onShareFail(Exception("title 不能为空"))
                    return
                }

                SproutLog.d(TAG, "description:$description")
                if (description == null) {
                    callback.onShareFail(Exception("description 不能为空"))
                    return
                }

                SproutLog.d(TAG, "webPageUrl:$webPageUrl")
                if (webPageUrl == null) {
                    callback.onShareFail(Exception("webPageUrl 不能为空"))
                    return
                }
                SproutLog.d(TAG, "thumbnailPath:$thumbnailPath")
                if (thumbnailPath == null) {
                    callback.onShareFail(Exception("thumbnailPath 不能为空"))
                    return
                }
                this.callback = callback
                sharing = true
                ShareHelper.setShareChannel(activity, shareChannel)
                ShareHelper.shareWebPage(
                    title,
                    description,
                    webPageUrl,
                    thumbnailPath,
                    object : ShareListener {
                        // The error is rewrapped, keeping only its message.
                        override fun onShareError(channel: Int, error: Exception?) {
                            SproutLog.d(TAG, "分享失败")
                            callback.onShareFail(Exception(error?.message))
                            sharing = false
                        }

                        // Success is reported here, but sharing is left true; the listener's
                        // finish callback does nothing.
                        override fun onShareSuccess(channel: Int) {
                            SproutLog.d(TAG, "分享成功")
                            callback.onShareSuccess()
                        }

                        override fun onShareFinish(channel: Int) {
                        }

                        // A cancel is reported to the caller as a failure, not as a cancel.
                        override fun onShareCancel(channel: Int) {
                            SproutLog.d(TAG, "分享取消")
                            callback.onShareFail(Exception("分享取消"))
                            sharing = false
                        }
                    })

            }
        }
    }
}
