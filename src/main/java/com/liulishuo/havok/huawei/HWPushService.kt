/*
 * Receives Huawei HMS push callbacks and passes them to the Havok callback, skipping the call when
 * no callback is set. A new token goes to onNotificationArrived, and a message is handled by
 * whether it carries a notification.
 */
package com.liulishuo.havok.huawei

import android.os.Bundle
import android.text.TextUtils
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.liulishuo.havok.Havok
import com.liulishuo.havok.HavokLog

/**
 * 华为离线推送
 */
class HWPushService : HmsMessageService() {

  override fun onNewToken(token: String?) {
    if (token != null) {
      HavokLog.d(TAG, "onToken on Huawei: $token")
      Havok.getImpl().callback?.onNotificationArrived(token)
    }
  }

  override fun onMessageReceived(message: RemoteMessage?) {
    HavokLog.d(TAG, "onMessageReceived is called")
    if (message == null) {
      HavokLog.e(TAG, "Received message entity is null!",
          RuntimeException("Received message entity is null!"))
      return
    }

    val data = message.data
    val notification = message.notification
    if (notification != null) {
      HavokLog.d(TAG, "onPushMsg on Huawei: title = ${notification.title} body= ${notification.body}")
    } else if (!TextUtils.isEmpty(data)) {
      HavokLog.d(TAG, "onPushMsg on Huawei: $data")
      Havok.getImpl().callback?.onEvent(data, Bundle())
    }
  }

  companion object {
    private const val TAG = "HWPushService"
  }
}
