/*
 * Adapts the Havok bridge contract to the HMS push library. setup enables automatic
 * initialisation, and setPushEnabled turns delivery on or off and logs the task outcome; teardown
 * reuses it with false. Token work runs off the calling thread through the shared ThreadUtil
 * executor: setAlias fetches a token and hands it to the global Havok callback, while reportEvent
 * deletes it and reports the caller's token back. Several contract methods have empty bodies, and
 * both status queries return false.
 */
package com.liulishuo.havok.huawei;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.liulishuo.havok.Havok;
import com.liulishuo.havok.HavokBridge;
import com.liulishuo.havok.HavokCallback;
import com.liulishuo.havok.HavokLog;

public class HWHavokBridge implements HavokBridge {

  private final static String TAG = "HWHavokBridge";


  @Override public void setDebugMode(boolean enabled) {

  }

  @Override public void setup(@NonNull Application application, @NonNull HavokCallback callback) {
    // The callback argument is not stored. Later token results go to whatever callback
    // Havok.getInstance() holds at that moment.
    HmsMessaging.getInstance(application).setAutoInitEnabled(true);
  }

  @Override public void teardown(@NonNull Context context) {
    setPushEnabled(false, context);
  }

  @Override public void register(@NonNull Context context) {

  }


  @Override public void connect(@NonNull Activity activity) {

  }

  @Override public void bindAlias(@NonNull String userId, @NonNull Context context) {

  }

  @Override public void setAlias(@NonNull final Context context,@NonNull final String notificationType) {
    // getToken blocks, so it runs on a worker thread. The caller returns at once and gets the
    // result only through the Havok callback, not a return value.
    ThreadUtil.instance.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // notificationType is passed as the first argument to getToken, and "HCM" is the fixed
          // second argument.
          String token = HmsInstanceId.getInstance(context).getToken(notificationType, "HCM");
          HavokCallback callback = Havok.getInstance().getCallback();
          // A null token is logged but not forwarded, so the callback only ever receives a
          // non-null token.
          if (callback != null && token != null) {
            callback.onNotificationArrived(token);
          }
          HavokLog.debug(TAG, "requireToken result: " + token);
        } catch (ApiException e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override public void setPushEnabled(boolean allowed, @NonNull Context context) {
    if (allowed) {
      Task<Void> enable = HmsMessaging.getInstance(context).turnOnPush();
      // Completion is asynchronous, so the method returns before the outcome is known; success and
      // failure both end in a debug log only.
      enable.addOnCompleteListener(new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
          if (task.isSuccessful()) {
            HavokLog.debug(TAG, "turnOnPush Complete");
          } else {
            HavokLog.debug(TAG, "turnOnPush failed: cause=" + task.getException().getMessage() );
          }
        }
      });
    } else {
      Task<Void> enable = HmsMessaging.getInstance(context).turnOffPush();
      enable.addOnCompleteListener(new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
          if (task.isSuccessful()) {
            HavokLog.debug(TAG, "turnOffPush Complete");
          } else {
            HavokLog.debug(TAG, "turnOffPush failed: cause=" + task.getException().getMessage() );
          }
        }
      });
    }
  }

  @Override public boolean isAliasSet(@NonNull Context context, String notificationType) {
    // Fixed answer, whatever context or type is passed.
    return false;
  }

  @Override public boolean isTagSet(@NonNull Context context, String notificationType) {
    return false;
  }

  @Override public
  @NonNull
  String getName() {
    return "huawei";
  }

  @Override public void reportEvent(@NonNull final String token, @Nullable final String notificationType, @NonNull final Context context) {
    ThreadUtil.instance.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // The callback fires with the caller's token only after deleteToken returns without
          // throwing.
          HmsInstanceId.getInstance(context).deleteToken(notificationType, "HCM");
          HavokCallback callback = Havok.getInstance().getCallback();
          if (callback != null) {
            callback.onNotificationDismissed(token);
          }
          HavokLog.debug(TAG, "destroyToken success: ");
        } catch (Exception e) {
          HavokLog.error(TAG, "deleteToken failed:" + e.getMessage(), e);
        }
      }
    });
  }
}
