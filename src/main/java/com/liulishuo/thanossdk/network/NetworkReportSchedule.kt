/*
 * Schedules network reports inside a start/end time window on its own HandlerThread.
 * scheduleReport replaces any pending message of the same what, stores the end time in the message
 * bundle, and posts it delayed until the start. handleMessage drops the message once the window
 * has passed, postpones it while API calls or another report are running, and otherwise has
 * NetworkReportHelper make the report.
 */
package com.liulishuo.thanossdk.network

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.liulishuo.thanossdk.ApiCallCounter
import com.liulishuo.thanossdk.ThanosConfig
import com.liulishuo.thanossdk.network.report.NetworkReportHelper
import com.liulishuo.thanossdk.endTimeKey
import com.liulishuo.thanossdk.putValue
import com.liulishuo.thanossdk.startTimeKey
import com.liulishuo.thanossdk.utils.ThanosSelfLog

//创建用于调度上报的 Handler
//handler.sendMessageDelayed，定时执行上报网络数据，防止和其他请求冲突
//handleMessage 根据 what 执行
internal class NetworkReportSchedule(private val config: ThanosConfig) : Handler.Callback {

  companion object {
    const val MSG_TYPE_REPORT = 1000
    const val MSG_TYPE_RETRY = 1001

    private const val END_TIME_KEY = "end_time"
    var reportCallback : ((Int) -> Unit)?  = null
  }

  private val reportHelper = NetworkReportHelper()
  private val mHandlerThread = HandlerThread("thanos-${this.hashCode()}").apply { start() }

  private val handlerLazy = lazy { Handler(mHandlerThread.looper, this) }

  // 主要调度方法
  fun scheduleReport(what: Int, startTime: Long, endTime: Long): Boolean {
    getHandler().removeMessages(what)
    val currentTime = System.currentTimeMillis()
    // The pending message is removed before validation, so an invalid window still cancels an
    // earlier schedule.
    if (startTime <= 0 || endTime <= 0 || endTime <= startTime || currentTime > endTime) {
      return false
    }
    val msg = Message.obtain(getHandler(), what)
    msg.data.putLong(END_TIME_KEY, endTime)
    // Example: start = now + 60000 and end = now + 120000 give a 60000 ms delay.
    val delay = if (currentTime < startTime) startTime - currentTime else 0L
    getHandler().sendMessageDelayed(msg, delay)
    return true
  }

  // handle 回调消息
  override fun handleMessage(msg: Message?): Boolean {
    if (msg?.what == MSG_TYPE_REPORT || msg?.what == MSG_TYPE_RETRY) {
      val endTime = msg.data.getLong(END_TIME_KEY)
      // Retries copy the message with Message.obtain(msg), which keeps the end-time bundle,
      // because the dispatched message is recycled. The copies keep the same what, so a later
      // scheduleReport cancels them too.
      if (System.currentTimeMillis() > endTime) {
        ThanosSelfLog.i("NetworkReport") { "time is miss, not need make report" }
      } else if (!ApiCallCounter.isIdle()) {
        // 需要在待发送消息在跑完后才开始执行
        getHandler().sendMessageDelayed(Message.obtain(msg), 5000) // 延迟 5s后重试
        ThanosSelfLog.i("NetworkReport") { "has request running, delay 5 millis" }
      } else if (reportHelper.isBusy()) {
        // 900 * 1000 ms is 15 minutes.
        getHandler().sendMessageDelayed(Message.obtain(msg), 900 * 1000) // 延迟 1/2 个gap时间
        ThanosSelfLog.i("NetworkReport") { "has report make running, delay 1/2 gap time" }
      } else {
        ThanosSelfLog.i("NetworkReport") { "begin auto make report" }
        // On success, only MSG_TYPE_REPORT clears the stored window; a MSG_TYPE_RETRY run leaves
        // it in place.
        reportHelper.makeReport(reportCallback, onFinished = {
          ThanosSelfLog.i("NetworkReport") { "make report success" }
          // 清空上报的起止时间
          if (msg.what == MSG_TYPE_REPORT) {
            config.edit {
              putValue(startTimeKey, 0L)
              putValue(endTimeKey, 0L)
            }
          }
        }, checkCoolDown = true)
      }
      return false
    }
    return false
  }

  private fun getHandler(): Handler {
    return handlerLazy.value
  }

}
