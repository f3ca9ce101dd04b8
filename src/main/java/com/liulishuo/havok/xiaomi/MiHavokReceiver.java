package com.liulishuo.havok.xiaomi;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.liulishuo.havok.Havok;
import com.liulishuo.havok.HavokCallback;
import com.liulishuo.havok.HavokLog;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * Receives what Xiaomi push delivers for {@link MiHavokBridge} and hands it to Havok's callback:
 * the register id as a token, pass-through messages as events carrying the whole MiPushMessage,
 * and arrived notifications as results. Taps go through NotificationOpenActivity instead.
 */
public class MiHavokReceiver extends PushMessageReceiver {

  private final static String TAG = "MiHavokReceiver";

  /**
   * The extra of an event's Bundle that holds the MiPushMessage (read by the app's handler).
   */
  public final static String EXTRA_MESSAGE = "com.liulishuo.havok.mi.extra";

  /**
   * The method code passed to onResult for a notification that arrived.
   */
  public final static int METHOD_NOTIFICATION_ARRIVED = 0;

  /**
   * Messages without content are only logged.
   */
  @Override public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    HavokLog.debug(TAG, "onReceivePassThroughMessage " + message.getMessageId());
    HavokCallback callback = Havok.getInstance().getCallback();
    if (callback == null || TextUtils.isEmpty(message.getContent())) {
      return;
    }
    Bundle extras = new Bundle();
    extras.putSerializable(EXTRA_MESSAGE, message);
    callback.onEvent(message.getContent(), extras);
  }

  @Override public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    HavokLog.debug(TAG, "onNotificationMessageArrived " + message.getMessageId());
    HavokCallback callback = Havok.getInstance().getCallback();
    if (callback != null && message.getContent() != null) {
      callback.onResult(METHOD_NOTIFICATION_ARRIVED, message.getMessageId(), message.getTitle(),
          message.getContent());
    }
  }

  @Override public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    HavokLog.debug(TAG, "onNotificationMessageClicked " + message.getMessageId());
  }

  /**
   * Only a successful register result carries the register id, which becomes the token.
   */
  @Override public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    List<String> arguments = message.getCommandArguments();
    String registrationId = arguments != null && !arguments.isEmpty() ? arguments.get(0) : null;
    if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand()) && message.getResultCode() == 0
        && registrationId != null) {
      HavokLog.debug(TAG, "Mi push register success");
      HavokCallback callback = Havok.getInstance().getCallback();
      if (callback != null) callback.onNotificationArrived(registrationId);
    } else {
      HavokLog.debug(TAG, "Mi push register error : " + message.getReason());
    }
  }
}
