package com.liulishuo.havok.xiaomi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.havok.Havok;
import com.liulishuo.havok.HavokBridge;
import com.liulishuo.havok.HavokCallback;
import com.liulishuo.havok.HavokLog;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Push bridge backed by Xiaomi push (also the channel for vivo and for newer Huawei systems).
 * Registration is asynchronous: the register id and the messages arrive through
 * {@link MiHavokReceiver}, which hands them to Havok's callback.
 */
public class MiHavokBridge implements HavokBridge {

  private final static String TAG = "MiHavokBridge";

  private final static String APP_ID = "MI_APP_ID";
  private final static String APP_KEY = "MI_APP_KEY";

  public MiHavokBridge() {

  }

  @Override public void setDebugMode(boolean enabled) {

  }

  /**
   * Throws if either meta-data key is missing, as the OPPO bridge does. The callback is not stored;
   * the receiver reaches it through Havok.getInstance().getCallback().
   */
  @Override public void setup(@NonNull Application application, @NonNull HavokCallback callback) {
    String appId = readMetaData(application, APP_ID);
    if (null == appId) {
      throw new RuntimeException("Please define Xiaomi " + APP_ID);
    }
    String appKey = readMetaData(application, APP_KEY);
    if (null == appKey) {
      throw new RuntimeException("Please define Xiaomi " + APP_KEY);
    }
    MiPushClient.registerPush(application, appId, appKey);
  }

  @Override public void teardown(@NonNull Context context) {
    MiPushClient.unregisterPush(context);
  }

  /**
   * Reports the register id when registration has already completed; otherwise the receiver
   * reports it once the register result arrives.
   */
  @Override public void register(@NonNull Context context) {
    String registrationId = MiPushClient.getRegId(context);
    if (registrationId != null) {
      HavokCallback callback = Havok.getInstance().getCallback();
      if (callback != null) callback.onNotificationArrived(registrationId);
    } else {
      HavokLog.debug(TAG, "Mi push not registered yet, the register id comes with the register result");
    }
  }

  @Override public void connect(@NonNull Activity activity) {

  }

  @Override public void bindAlias(@NonNull String userId, @NonNull Context context) {

  }

  @Override public void setAlias(@NonNull Context context, @NonNull String alias) {
    MiPushClient.setAlias(context, alias, null);
  }

  /**
   * Sets the alias and returns true; the SDK keeps the request until registration completes.
   */
  @Override public boolean isAliasSet(@NonNull Context context, String alias) {
    MiPushClient.setAlias(context, alias, null);
    return true;
  }

  /**
   * Subscribes to the tag as a topic and returns true, like isAliasSet.
   */
  @Override public boolean isTagSet(@NonNull Context context, String tag) {
    MiPushClient.subscribe(context, tag, null);
    return true;
  }

  @Override public void setPushEnabled(boolean allowed, @NonNull Context context) {
    if (allowed) {
      MiPushClient.enablePush(context);
    } else {
      MiPushClient.disablePush(context);
    }
  }

  @Override public
  @NonNull
  String getName() {
    return "xiaomi";
  }

  @Override public void reportEvent(@NonNull String token, @Nullable String notificationType, @NonNull Context context) {

  }

  /**
   * A numeric value in the manifest is read as a number, so any value type is turned into text.
   */
  @Nullable
  private static String readMetaData(Context context, String name) {
    try {
      ApplicationInfo info = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      if (info.metaData == null) {
        return null;
      }
      Object result = info.metaData.get(name);
      return result != null ? String.valueOf(result).trim() : null;
    } catch (PackageManager.NameNotFoundException ignored) {
      return null;
    }
  }
}
