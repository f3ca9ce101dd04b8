/*
 * Bridges Flutter method-channel calls to WeChat sharing and to opening WeChat mini programs. A
 * share call arrives as a Data argument. Its scene picks a ShareChannel and its type picks a
 * ShareType. The work then runs on the IO dispatcher, where a suspend helper turns a
 * listener-based ShareHelper call into one ShareResult. Back on the main dispatcher, that result
 * becomes either onSuccess or a FlutterChannelError. Each helper first checks that WeChat is
 * installed and its API supported, and otherwise resumes with NotInstall without sharing.
 */
package com.liulishuo.sprout.flutter.channels

import android.content.Context
import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.share.LingoShare
import com.liulishuo.share.util.ShareListener
import com.liulishuo.share.wechat.WechatMiniProgramManager
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.wxapi.ShareChannel
import com.liulishuo.sprout.wxapi.ShareHelper
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@FlutterBridge(name = "com.liulishuo.sprout.wechat_share")
class FlutterShareBridge : BaseFlutterBridge() {
  companion object {
    const val TAG = "FlutterShareBridge"
    /**
     * NOT_INSTALLED_ERROR_CODE is sent for a NotInstall result, and DEFAULT_ERROR_CODE for every
     * other result that is not Success.
     */
    const val DEFAULT_ERROR_CODE = "-1"
    const val NOT_INSTALLED_ERROR_CODE = "1512"
  }

  /**
   * The single outcome each share helper resumes with; the listeners below report a user cancel as
   * Success, not Failed.
   */
  enum class ShareResult {
    Success, Failed, NotInstall
  }

  /**
   * What Flutter shares, by the ordinal it sends as "type".
   */
  enum class ShareType {
    /**
     * Order matters because Flutter's integer type is used as an index into values(): type 4
     * selects webPage and 5 selects miniProgram, so reordering entries changes which share runs.
     */
    text, image, video, music, webPage, miniProgram
  }

  /**
   * Flat payload shared by all share types; each type reads only the fields marked for it beside
   * them and ignores the rest.
   */
  data class ShareData(
    // 图片
    val imagePath: String,
    // 网页、小程序
    val title: String,
    val description: String,
    // 网页
    val webPageUrl: String,
    // 网页、小程序
    val thumbnailPath: String,
    // 视频
    val videoUrl: String,
    // 音乐
    val audioUrl: String,
    // 小程序
    val miniProgramId: String,
    val miniProgramPath: String,
    // 小程序类型 0 正式版, 1 测试版, 2 体验版
    val miniProgramType: Int
  ) : SPKeepable

  data class Data(
    // 0 聊天界面, 1 朋友圈
    val scene: Int,
    // 分享内容类型
    val type: Int,
    val message: ShareData
  ) : SPKeepable

  @FlutterMethod(name = "call_share_method")
  fun onCall(argument: Data, callback: FlutterMethodCallback) {
    val application = FlutterBoost.instance().currentActivity().application
    // Scene 0 goes to friends chat; 1 and any other value fall through to PL_CIRCLE, so scene 7
    // also posts to the circle.
    val shareChannel: ShareChannel =
      when (argument.scene) {
        0 -> ShareChannel.PL_FRIENDS
        1 -> ShareChannel.PL_CIRCLE
        else -> ShareChannel.PL_CIRCLE
      }
    // type must be within 0..5; any other value throws here, before the coroutine is launched and
    // before the callback is ever called.
    val shareType = ShareType.values()[argument.type]
    // The share work runs on IO, but the callback is only invoked after control returns to the
    // main dispatcher.
    GlobalScope.launch(Dispatchers.Main) {
      val result =
        withContext(Dispatchers.IO) {
          // The channel is set inside the same IO block and before the share call, so the share
          // goes to the scene chosen above.
          ShareHelper.setShareChannel(application, shareChannel)
          when (shareType) {
            ShareType.text -> {
              TODO()
            }
            ShareType.image -> {
              shareImage(application, argument.message.imagePath)
            }
            ShareType.video -> {
              TODO()
            }
            ShareType.music -> {
              TODO()
            }
            ShareType.webPage -> {
              shareWebPage(
                application,
                argument.message.title,
                argument.message.description,
                argument.message.webPageUrl,
                argument.message.thumbnailPath
              )
            }
            ShareType.miniProgram -> {
              shareMiniProgram(
                application,
                argument.message.miniProgramId,
                argument.message.miniProgramPath,
                when (argument.message.miniProgramType) {
                  0 -> 0
                  1 -> 1
                  else -> 2
                },
                argument.message.title,
                argument.message.description,
                argument.message.thumbnailPath,
                argument.message.webPageUrl
              )
            }
          }
        }
      // Only Success reaches onSuccess; Failed falls into the generic else branch with
      // DEFAULT_ERROR_CODE.
      when (result) {
        ShareResult.Success -> callback.onSuccess(result)
        ShareResult.NotInstall ->
          callback.onError(
            FlutterChannelError(
              NOT_INSTALLED_ERROR_CODE,
              "Wechat not install!",
              "Wechat not install!!"
            )
          )
        else ->
          callback.onError(
            FlutterChannelError(DEFAULT_ERROR_CODE, "share error!", "share error!")
          )
      }
    }
  }

  private suspend fun shareImage(context: Context, imagePath: String) = suspendCoroutine<ShareResult> {
    cont ->
    if (!ShareHelper.isWechatInstalled(context) || !ShareHelper.isWechatApiSupported(context)) {
      cont.resume(ShareResult.NotInstall)
      return@suspendCoroutine
    }
    ShareHelper.shareImage(
      imagePath,
      "",
      object :
        ShareListener {
        override fun onShareSuccess(code: Int) {
          SproutLog.d(TAG, "onShareSuccess")
          cont.resume(ShareResult.Success)
        }

        override fun onShareCancel(code: Int) {
          SproutLog.d(TAG, "onShareCancel")
          // A cancel resumes with Success, so Flutter gets onSuccess even though nothing was
          // shared.
          cont.resume(ShareResult.Success)
        }

        override fun onShareError(code: Int, ex: Exception) {
          SproutLog.e(TAG, "onShareError", ex)
          cont.resume(ShareResult.Failed)
        }

        // onSendShare only logs; the coroutine keeps waiting for a success, cancel or error
        // callback.
        override fun onSendShare(code: Int) {
          SproutLog.d(TAG, "onSendShare")
        }
      }
    )
  }

  private suspend fun shareWebPage(
    context: Context,
    title: String,
    deprecation: String,
    url: String,
    picturePath: String
  ) = suspendCoroutine<ShareResult> { cont ->
    if (!ShareHelper.isWechatInstalled(context) || !ShareHelper.isWechatApiSupported(context)) {
      cont.resume(ShareResult.NotInstall)
      return@suspendCoroutine
    }
    ShareHelper.shareWebPage(
      title,
      deprecation,
      url,
      picturePath,
      object :
        ShareListener {
        // A continuation may be resumed only once; resuming it again throws IllegalStateException.
        // After the first success, cancel or error, any later callback therefore only logs.
        var completed = false
        override fun onShareSuccess(code: Int) {
          SproutLog.d(TAG, "onShareSuccess")
          if (completed) {
            return
          }
          cont.resume(ShareResult.Success)
          completed = true
        }

        override fun onShareCancel(code: Int) {
          SproutLog.d(TAG, "onShareCancel")
          if (completed) {
            return
          }
          cont.resume(ShareResult.Success)
          completed = true
        }

        override fun onShareError(code: Int, ex: Exception) {
          SproutLog.e(TAG, "onShareError", ex)
          if (completed) {
            return
          }
          cont.resume(ShareResult.Failed)
          completed = true
        }

        override fun onSendShare(code: Int) {
          SproutLog.d(TAG, "onSendShare")
        }
      }
    )
  }

  /**
   * Works like shareWebPage. coverImageUrl receives Flutter's thumbnailPath, and defaultUrl
   * receives its webPageUrl.
   */
  private suspend fun shareMiniProgram(
    context: Context,
    id: String,
    path: String,
    type: Int,
    title: String,
    content: String,
    coverImageUrl: String,
    defaultUrl: String
  ) = suspendCoroutine<ShareResult> { cont ->
    if (!ShareHelper.isWechatInstalled(context) || !ShareHelper.isWechatApiSupported(context)) {
      cont.resume(ShareResult.NotInstall)
      return@suspendCoroutine
    }
    ShareHelper.shareMiniProgram(
      id,
      path,
      type,
      title,
      content,
      coverImageUrl,
      defaultUrl,
      object :
        ShareListener {
        var completed = false
        override fun onShareSuccess(code: Int) {
          SproutLog.d(TAG, "onShareSuccess")
          if (completed) {
            return
          }
          cont.resume(ShareResult.Success)
          completed = true
        }

        override fun onShareCancel(code: Int) {
          SproutLog.d(TAG, "onShareCancel")
          if (completed) {
            return
          }
          cont.resume(ShareResult.Success)
          completed = true
        }

        override fun onShareError(code: Int, ex: Exception) {
          SproutLog.e(TAG, "onShareError", ex)
          if (completed) {
            return
          }
          cont.resume(ShareResult.Failed)
          completed = true
        }

        override fun onSendShare(code: Int) {
          SproutLog.d(TAG, "onSendShare")
        }
      }
    )
  }

  /**
   * Both fields are nullable. A null userName is replaced with an empty string when opening, while
   * path is passed through as is.
   */
  data class OpenMiniProgramParam(var userName: String?, var path: String?) :
    SPKeepable

  @FlutterMethod(name = "open_wx_mini_program")
  fun openMiniProgram(miniProgramParam: OpenMiniProgramParam, callback: FlutterMethodCallback) {
    SproutLog.i("GotoWxMiniProgram", "start go to wx mini program")
    // A current FlutterBoost activity is required here, though only its application context is
    // used afterwards.
    val activity = FlutterBoost.instance().currentActivity()
    val application: Context = activity.application
    // Unlike the share helpers, this only checks that WeChat is installed, not that its API is
    // supported.
    if (!ShareHelper.isWechatInstalled(application)) {
      callback.onError(
          FlutterChannelError(
            "2000",
            "微信未安装",
            "微信未安装"
          )
        )
      return
    }
    // A new manager is built for every call, wrapping the WeChat API obtained from LingoShare.
    val manager =
      WechatMiniProgramManager(
        application,
        LingoShare.getInstance().getWechatApi(application)
      )
    // 正式环境打开正式版小程序, 其余打开体验版
    manager.openMiniProgram(
      miniProgramParam.userName ?: "",
      miniProgramParam.path,
      if (Config.isProduction) {
        0
      } else {
        2
      },
      null
    )
    // Success is reported once the open request has been made; nothing waits for WeChat to confirm
    // the mini program opened.
    callback.onSuccess(true)
  }
}
