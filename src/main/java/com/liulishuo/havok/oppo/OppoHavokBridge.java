/*
 * Reads an app key and secret from manifest metadata, starts the push SDK through PushManager.vL()
 * and tracks whether registration has succeeded. Calls to register, isTagSet and isAliasSet that
 * arrive before success are parked in atomic fields and replayed from the success callback, so
 * callers may invoke them before or after setup completes. Each pending slot holds a single value,
 * so only the latest parked tag and alias survive.
 */
package com.liulishuo.havok.oppo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.coloros.mcssdk.PushManager;
import com.liulishuo.havok.Havok;
import com.liulishuo.havok.HavokBridge;
import com.liulishuo.havok.HavokCallback;
import com.liulishuo.havok.HavokLog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class OppoHavokBridge implements HavokBridge {

  private final static String TAG = "OppoHavokBridge";

  private final static String APP_KEY = "OPPO_APP_KEY";
  private final static String APP_SECRET = "OPPO_APP_SECRET";


  /**
   * volatile so that the write made in the registration callback is visible to whichever thread
   * later calls register, isTagSet, isAliasSet or teardown.
   */
  private volatile boolean registered = false;
  // Requests made before registration completes, replayed once it succeeds
  private AtomicReference<String> pendingTags = new AtomicReference<>();
  /**
   * set overwrites, so calling isAliasSet with "a" and then "b" before registration replays only
   * "b".
   */
  private AtomicReference<String> pendingAliases = new AtomicReference<>();
  private AtomicBoolean pendingRegister = new AtomicBoolean();

  public OppoHavokBridge() {

  }

  @Override public void setDebugMode(boolean enabled) {

  }

  @Override public void setup(@NonNull final Application application, @NonNull HavokCallback callback) {
    String appKey = readMetaData(application, APP_KEY);
    // Missing metadata, or a missing metadata bundle, aborts setup with a RuntimeException before
    // the SDK is called.
    if (null == appKey) {
      throw new RuntimeException("Please define Oppo APPID");
    }
    String appSecret = readMetaData(application, APP_SECRET);
    if (null == appSecret) {
      throw new RuntimeException("Please define Oppo APPKEY");
    }
    // The anonymous subclass overrides only i(int, String). Every other callback keeps the logging
    // behaviour of OppoPushCallback.
    PushManager.vL().a(application, appKey, appSecret, new OppoPushCallback() {
      @Override
      public void i(int code, String registerIdOrMessage) {
        // Code 0 is treated as success. Any other code only logs and leaves registered false, so
        // parked requests stay pending.
        if (code == 0) {
          HavokLog.debug(TAG, "Oppo Push register success");
          registered = true;
          // getAndSet clears each slot before replaying it, so a request is replayed at most once.
          // Because registered is already true, the replayed calls take the live path instead of
          // parking again.
          if (pendingRegister.getAndSet(false)) {
            register(application);
          }
          String tag = pendingTags.getAndSet(null);
          if (tag != null) {
            isTagSet(application, tag);
          }
          String alias = pendingAliases.getAndSet(null);
          if (null != alias) {
            isAliasSet(application, alias);
          }
        } else {
          HavokLog.debug(TAG, "Oppo push register error : " + registerIdOrMessage);
        }
      }
    });
  }

  @Override public void teardown(@NonNull Context context) {
    // Skipped when registration never succeeded.
    if (registered) {
      PushManager.vL().vR();
    }
  }

  @Override public void register(@NonNull Context context) {
    if (!registered) {
      pendingRegister.set(true);
      return;
    }
    // Reached only after registration succeeded, because of the early return above.
    String registrationId = PushManager.vL().vP();
    if (registrationId != null) {
      HavokCallback callback = Havok.getInstance().getCallback();
      if (callback != null) callback.onNotificationArrived(registrationId);
    } else {
      // A null id throws IllegalAccessError instead of returning quietly.
      throw new IllegalAccessError("Oppo get Register Id failed!");
    }
  }

  @Override public void connect(@NonNull Activity activity) {

  }

  @Override public void bindAlias(@NonNull String userId, @NonNull Context context) {

  }

  @Override public void setAlias(@NonNull Context context,@NonNull String notificationType) {

  }

  @Override public void setPushEnabled(boolean allowed, @NonNull Context context) {

  }

  @Override public boolean isAliasSet(@NonNull Context context, final String notificationType) {
    // Submits notificationType as a one-element list, or parks it until registration succeeds. It
    // returns true either way, without waiting for any SDK outcome.
    if (!registered) {
      pendingAliases.set(notificationType);
    } else {
      PushManager.vL().r(Collections.singletonList(notificationType));
    }
    return true;
  }

  @Override public boolean isTagSet(@NonNull Context context, final String notificationType) {
    // Same parking and replay rule as isAliasSet, but for the tag slot; it also returns true in
    // both branches.
    if (!registered) {
      pendingTags.set(notificationType);
    } else {
      PushManager.vL().setTags(Collections.singletonList(notificationType));
    }
    return true;
  }

  @Override public
  @NonNull
  String getName() {
    return "oppo";
  }

  @Override  public void reportEvent(@NonNull String token, @Nullable String notificationType, @NonNull Context context) {

  }

  @Nullable
  private static String readMetaData(Context context, String name) {
    try {
      // GET_META_DATA is required; without that flag, metaData is not filled in.
      ApplicationInfo info = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      if (info.metaData == null) {
        return null;
      }
      String result = info.metaData.getString(name);
      // Values are trimmed, so " abc " becomes "abc". An entry stored as a non-string type yields
      // null from getString.
      return result != null ? result.trim() : null;
    } catch (PackageManager.NameNotFoundException ignored) {
      // An unknown package name is treated the same as missing metadata.
      return null;
    }
  }
}
