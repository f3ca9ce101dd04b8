/*
 * Builds one OpenSDK share message per kind of content, with a title, a description and a JPEG
 * thumbnail, and passes it to send, which sets the scene from the stored channel. The channel is
 * shared state: setShareChannel writes it and send reads it when each share happens, so it must be
 * set before the share call. Mini programs bypass it and always go to a chat. send registers the
 * listener before handing the request to WeChat, and passes a refusal at once to
 * ShareCallbackManager as ERR_SENT_FAILED.
 */
package com.liulishuo.sprout.wxapi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.liulishuo.share.LingoShare
import com.liulishuo.share.util.ShareCallbackManager
import com.liulishuo.share.util.ShareListener
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.utils.SproutLog
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The app's one way to WeChat: whether WeChat is there and new enough, and sharing a web page,
 * image, video, music or mini program to the channel chosen before ([setShareChannel] /
 * [shareToChannel]). A share is handed to WeChat through the OpenSDK; its outcome comes back
 * through [WXEntryActivity] and [ShareCallbackManager] to the listener given here. Callers spell
 * some names two ways (WeChat/Wechat, WebPage/Webpage); both are kept.
 */
object ShareHelper {

    private const val TAG = "ShareHelper"

    /** The OpenSDK refuses thumbnails above 32 KB. */
    private const val THUMB_MAX_BYTES = 32 * 1024

    /**
     * Volatile, so a channel chosen on one thread is seen by a share sent from another; it is
     * PL_FRIENDS until set.
     */
    @Volatile
    private var channel: ShareChannel = ShareChannel.PL_FRIENDS

    /**
     * Each check and share asks LingoShare for the API again; nothing is held here.
     */
    private fun api(context: Context): IWXAPI = LingoShare.getInstance().getWXApi(context)

    @JvmStatic
    fun isWechatInstalled(context: Context): Boolean = api(context).isWXAppInstalled

    /**
     * Same answer as isWechatInstalled; the aliases at the checks below likewise give
     * isWechatApiSupported's answer.
     */
    @JvmStatic
    fun isWeChatInstalled(context: Context): Boolean = isWechatInstalled(context)

    /** WeChat answers OpenSDK requests at all. */
    @JvmStatic
    fun isWechatApiSupported(context: Context): Boolean =
        api(context).wxAppSupportAPI >= Build.MIN_SDK_INT

    @JvmStatic
    fun isWechatSupported(context: Context): Boolean = isWechatApiSupported(context)

    @JvmStatic
    fun isWeChatSupported(context: Context): Boolean = isWechatApiSupported(context)

    /** WeChat can share to Moments. */
    @JvmStatic
    fun isWechatTimelineSupported(context: Context): Boolean =
        api(context).wxAppSupportAPI >= Build.TIMELINE_SUPPORTED_SDK_INT

    @JvmStatic
    fun setShareChannel(context: Context, channel: ShareChannel) {
        // The choice holds for every later share until it is changed, not only for the next one.
        this.channel = channel
    }

    @JvmStatic
    fun shareToChannel(context: Context, channel: ShareChannel) = setShareChannel(context, channel)

    @JvmStatic
    fun shareWebPage(title: String?, description: String?, url: String?, thumbPath: String?, listener: ShareListener?) {
        val message = WXMediaMessage(WXWebpageObject().apply { webpageUrl = url })
        // The kind is the prefix of the transaction id built in send.
        send("webpage", message.withText(title, description, thumbPath), listener)
    }

    @JvmStatic
    fun shareWebpage(title: String?, description: String?, url: String?, thumbPath: String?, listener: ShareListener?) =
        shareWebPage(title, description, url, thumbPath, listener)

    @JvmStatic
    fun shareImage(imagePath: String?, description: String?, listener: ShareListener?) {
        val message = WXMediaMessage(WXImageObject().apply { this.imagePath = imagePath })
        // The image file itself is scaled down to make the thumbnail.
        send("img", message.withText(null, description, imagePath), listener)
    }

    @JvmStatic
    fun shareVideo(thumbPath: String?, url: String?, description: String?, title: String?, listener: ShareListener?) {
        val message = WXMediaMessage(WXVideoObject().apply { videoUrl = url })
        send("video", message.withText(title, description, thumbPath), listener)
    }

    @JvmStatic
    fun shareMusic(title: String?, description: String?, url: String?, thumbPath: String?, musicUrl: String?, listener: ShareListener?) {
        val message = WXMediaMessage(WXMusicObject().apply {
            // The url argument fills musicUrl, and the musicUrl argument fills musicDataUrl.
            this.musicUrl = url
            musicDataUrl = musicUrl
        })
        send("music", message.withText(title, description, thumbPath), listener)
    }

    /** Mini programs open only from a chat, whatever channel was chosen. */
    @JvmStatic
    fun shareMiniProgram(
        userName: String?,
        path: String?,
        type: Int,
        title: String?,
        description: String?,
        coverImagePath: String?,
        defaultUrl: String?,
        listener: ShareListener?
    ) {
        val message = WXMediaMessage(WXMiniProgramObject().apply {
            this.userName = userName
            this.path = path
            miniprogramType = type
            webpageUrl = defaultUrl
        })
        // Passing PL_FRIENDS here overrides the stored channel.
        send("miniProgram", message.withText(title, description, coverImagePath), listener, ShareChannel.PL_FRIENDS)
    }

    private fun WXMediaMessage.withText(title: String?, description: String?, thumbPath: String?): WXMediaMessage {
        this.title = title
        this.description = description
        // When no thumbnail fits, thumbData is left unset and the message goes without one.
        thumbnail(thumbPath)?.let { thumbData = it }
        return this
    }

    /** A local image file scaled down until it fits WeChat's thumbnail limit; null otherwise. */
    private fun thumbnail(path: String?): ByteArray? {
        // A missing path, a missing file or an undecodable file gives no thumbnail.
        if (path.isNullOrEmpty() || !File(path).exists()) return null
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        // Widths tried are 150, 75 and 37; halving to 18 ends the loop, so at most three
        // encodings.
        var size = 150
        while (size >= 30) {
            // Height keeps the aspect ratio: a 300×600 image at width 150 becomes 150×300; maxOf
            // guards a zero width.
            val scaled = Bitmap.createScaledBitmap(bitmap, size, size * bitmap.height / maxOf(bitmap.width, 1), true)
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
            // Accepted at 32768 bytes or fewer.
            if (out.size() <= THUMB_MAX_BYTES) return out.toByteArray()
            size /= 2
        }
        // Reached when even the 37-pixel version is over the limit.
        return null
    }

    private fun send(kind: String, message: WXMediaMessage, listener: ShareListener?, to: ShareChannel = channel) {
        // Without an application context the share is dropped: the listener is neither registered
        // nor told.
        val context = SproutApplication.context ?: return
        val request = SendMessageToWX.Req().apply {
            // Kind plus the current milliseconds, e.g. "video" followed by the time, so two shares
            // in different milliseconds get different ids.
            transaction = kind + System.currentTimeMillis()
            this.message = message
            scene = to.scene
        }
        // Registered before sending, so the listener is in place whenever WeChat's answer is
        // routed back.
        ShareCallbackManager.register(listener)
        // sendReq returns false when WeChat does not take the request; the failure is reported at
        // once instead of waiting for a reply.
        if (!api(context).sendReq(request)) {
            SproutLog.d(TAG, "WeChat did not take the $kind share")
            ShareCallbackManager.i(context, com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_SENT_FAILED)
        }
    }
}
