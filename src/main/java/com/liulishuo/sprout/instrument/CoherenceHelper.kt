/*
 * Connects the app's main, game and web view processes. init sends CoherenceLog output to
 * SproutLog, then sets up only the channel implementations for the process it runs in, chosen by
 * process name. Each implementation is one process's receiving side: main handles web's pay
 * orders, Flutter prepare checks and push/pop, while web and game handle main's results. The lazy
 * sender properties are the sending side, fetched by the peer's process name and interface type.
 * On the main side, each checkPrepared outcome is relayed to web through senderMainToWeb and
 * reaches whatever prepareCallback web has set at that moment.
 */
package com.liulishuo.sprout.instrument

import android.app.Activity
import android.content.Context
import com.liulishuo.coherence.base.CoherenceLog
import com.liulishuo.coherence.bus.Bus
import com.liulishuo.coherence.process.MultiProcessHelper
import com.liulishuo.flutter_dynamic_library.FlutterDynamicManager
import com.liulishuo.flutter_dynamic_library.PrepareCallback
import com.liulishuo.flutter_dynamic_library.PrepareCode
import com.liulishuo.lingopay.library.wechatpay.WechatPay
import com.liulishuo.share.util.ShareCallbackManager
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.flutter.channels.FlutterWebStatusBridge
import com.liulishuo.sprout.flutter.channels.WebStatus
import com.liulishuo.sprout.utils.AppUtil
import com.liulishuo.sprout.utils.SproutLog

object CoherenceHelper {

  /**
   * Each name is passed with the context during a process's own init and used again by the other
   * processes to fetch senders, so the two uses must match.
   */
  const val MAIN_PROCESS_NAME = "MAIN_PROCESS"
  const val GAME_PROCESS_NAME = "GAME_PROCESS"
  const val WEB_VIEW_PROCESS_NAME = "WEB_VIEW_PROCESS"

  /**
   * Stays null until the web side sets it; a prepare answer that arrives while it is null is
   * dropped by the safe calls below.
   */
  private var prepareCallback: PrepareCallback? = null

  /** The web process's listener for the main process's answers to a Flutter prepare check. */
  fun setPrepareCallback(callback: PrepareCallback?) {
    prepareCallback = callback
  }

  /** The web process's sender to the main process ([senderWebToMain]). */
  fun getSenderWebToMain(): WebToMainChannel = senderWebToMain

  /** Where the app's process-level events are counted (e.g. a notification tap). */
  fun getTracker(): Tracker = tracker

  /**
   * The object is a singleton, so each process keeps one Tracker of its own.
   */
  private val tracker = Tracker()

  /**
   * Each of the five proxy levels passes the tag and message straight to SproutLog, and error also
   * passes the throwable; channels are set up only after the proxy is in place.
   */
  fun init(context: Context) {
    CoherenceLog.a(object : CoherenceLog.LogProxy {
      override fun i(tag: String, msg: String) {
        SproutLog.i(tag, msg)
      }

      override fun w(tag: String, msg: String) {
        SproutLog.w(tag, msg)
      }

      override fun v(tag: String, msg: String) {
        SproutLog.v(tag, msg)
      }

      override fun e(tag: String, msg: String, tr: Throwable?) {
        SproutLog.e(tag, msg, tr)
      }

      override fun d(tag: String, msg: String) {
        SproutLog.d(tag, msg)
      }
    })
    initByProcessName(context)
  }

  // Registers the channels that belong to the process this code runs in.
  private fun initByProcessName(context: Context) {
    // For example, "com.liulishuo.sprout:game" selects the game channel, while a name that matches
    // no branch sets up no channel at all.
    when (AppUtil.getProcessName(context)) {
      "com.liulishuo.sprout" -> initMainChannel(context)
      "com.liulishuo.sprout:game" -> initGameChannel(context)
      "com.liulishuo.sprout:webview" -> initWebChannel(context)
    }
  }

  private fun initMainChannel(context: Context) {
    // This receiving side takes the child-command handler and the WebToMainChannel implementation,
    // keyed by the web view process name.
    MultiProcessHelper.a(context, MAIN_PROCESS_NAME) {
      MultiProcessHelper.a(ChildProcessCommand::class.java, BaseChildProcessCommand())
      MultiProcessHelper.a(
          WEB_VIEW_PROCESS_NAME,
          WebToMainChannel::class.java,
          object : WebToMainChannel {
            override fun onPayOrder(orderId: String) {
              // Every listener gets the same order id, in list order; if there are no listeners,
              // the order is ignored.
              PayEvent.listeners.forEach { it(orderId) }
            }

            override fun onCheckPrepared() {
              // The answer is not returned to the caller; each outcome goes back through
              // senderMainToWeb, which is fetched on its first use here.
              FlutterDynamicManager.checkPrepared(object : PrepareCallback {
                override fun onDownloading() {
                  senderMainToWeb.onDownloading()
                }

                override fun onError(
                  code: PrepareCode,
                  msg: String) {
                  senderMainToWeb.onError(code, msg)
                }

                override fun onPrepared() {
                  senderMainToWeb.onPrepared()
                }
              })
            }

            override fun onPush() {
              // Push and pop carry no data; each only becomes a WebStatus event on the Flutter
              // side.
              FlutterWebStatusBridge.sendWebStatusEvent(WebStatus.PUSH)
            }

            override fun onPop() {
              FlutterWebStatusBridge.sendWebStatusEvent(WebStatus.POP)
            }
          }
      )
    }
  }

  /**
   * Fetched on first access and reused afterwards; the value is whatever MultiProcessHelper.g
   * gives for this name and interface.
   */
  val senderMainToGame by lazy {
    MultiProcessHelper.g(GAME_PROCESS_NAME,
        GameAndMainChannel::class.java)
  }

  val senderMainToWeb by lazy {
    MultiProcessHelper.g(WEB_VIEW_PROCESS_NAME,
        WebAndMainChannel::class.java)
  }

  /**
   * Without the rename, this getter would compile to getSenderWebToMain and clash with the
   * explicit function of that name above.
   */
  @get:JvmName("senderWebToMainLazy")
  val senderWebToMain by lazy {
    MultiProcessHelper.g(MAIN_PROCESS_NAME,
        WebToMainChannel::class.java)
  }

  /**
   * Unlike the other senders, this one is built from the ChildProcessCommand type alone, with no
   * process name.
   */
  val broadcastSender by lazy {
    MultiProcessHelper.X(CoherenceHelper.ChildProcessCommand::class.java)
  }

  private fun initWebChannel(context: Context) {
    MultiProcessHelper.a(context, WEB_VIEW_PROCESS_NAME) {
      MultiProcessHelper.a(
          MAIN_PROCESS_NAME,
          WebAndMainChannel::class.java,
          object : WebAndMainChannel {
            override fun onPayResult(code: Int) {
              // WechatPay needs an Activity, so the context is wrapped in one
              WechatPay.c(object : Activity() {
                init {
                  attachBaseContext(context)
                }
              }, "YOUR_WECHAT_APP_ID").qt(code)
            }

            override fun onScanResult(success: String) {
              // The result string is set on the Bus under "scan_result", and the photo result
              // below under "uploaded_photo", for whatever code reads those keys.
              Bus.aeS().gU("scan_result").setValue(success)
            }

            override fun onUploadedPhoto(success: String) {
              Bus.aeS().gU("uploaded_photo").setValue(success)
            }

            override fun onDownloading() {
              // These three methods relay main's checkPrepared outcome, one to one, to the
              // callback set on this side.
              prepareCallback?.onDownloading()
            }

            override fun onError(
              code: PrepareCode,
              msg: String) {
              prepareCallback?.onError(code, msg)
            }

            override fun onPrepared() {
              prepareCallback?.onPrepared()
            }

            override fun onWxShareResult(code: Int) {
              ShareCallbackManager.i(context, code)
            }
          }
      )
      MultiProcessHelper.a(ChildProcessCommand::class.java, BaseChildProcessCommand())
    }
  }

  private fun initGameChannel(context: Context) {
    MultiProcessHelper.a(context, GAME_PROCESS_NAME) {
      MultiProcessHelper.a(
          MAIN_PROCESS_NAME,
          GameAndMainChannel::class.java,
          object : GameAndMainChannel {
            override fun onGameClose() {
              // The empty string carries no data; only the fact that the event happened matters.
              Bus.aeR().gU("game_close_tag").postValue("")
            }

            override fun onWxShareResult(code: Int) {
              ShareCallbackManager.i(context, code)
            }
          }
      )
      MultiProcessHelper.a(ChildProcessCommand::class.java, BaseChildProcessCommand())
    }
  }


  /**
   * 所有 child process (web, game) 需要执行的控制指令 （非双向）. 关于双向交互，分别又定义了 3 种 interface 来实现
   */
  interface ChildProcessCommand {
    fun logout()
  }

  /**
   * Each process gets its own instance, so logout clears the user in the process that receives the
   * command.
   */
  class BaseChildProcessCommand : ChildProcessCommand {

    override fun logout() {
      UserManager.logout()
    }
  }

  /**
   * 子进程（webview, game） 和 主进程交互的指令
   */
  interface WebAndMainChannel: PrepareCallback {
    /**
     * Because the interface extends PrepareCallback, main can forward onDownloading, onError and
     * onPrepared over the same channel.
     */
    fun onScanResult(success: String)
    fun onWxShareResult(code: Int)
    fun onUploadedPhoto(success: String)
    fun onPayResult(code: Int)
  }

  interface GameAndMainChannel {
    fun onGameClose()
    fun onWxShareResult(code: Int)
  }

  interface WebToMainChannel {
    fun onPush()
    fun onPop()

    fun onCheckPrepared()
    fun onPayOrder(id: String)

    /** A web page opened (tells the Flutter side that a web page is on top). */
    fun start() = onPush()

    /** The web page closed. */
    fun stop() = onPop()

    /** An order was paid in the web process; the main process tells its pay listeners. */
    fun sendPaySuccess(orderId: String) = onPayOrder(orderId)

    /** Asks the main process whether the Flutter resources are ready. */
    fun send() = onCheckPrepared()
  }

  /**
   * Counts the app-level events that other parts report through [getTracker]; so far a tap on a
   * push notification, which the launch then reads through [notificationClicks].
   */
  class Tracker {
    /**
     * Volatile makes each read see the latest write, even from another thread.
     */
    @Volatile
    var notificationClicks = 0
      private set

    fun onNotificationClicked() {
      // The count starts at 0, so the first tap logs "notification clicked (1)".
      notificationClicks++
      SproutLog.i("CoherenceHelper", "notification clicked ($notificationClicks)")
    }
  }


}
