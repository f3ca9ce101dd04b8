/*
 * Replaces Flutter's engine loader so the engine library and, optionally, the AOT app library can
 * come from file paths given at construction. startInitialization runs the superclass's non-public
 * setup steps by reflection and then loads the engine from nativeLibraryPath.
 * ensureInitializationComplete needs that earlier call: it builds the engine's command-line flags,
 * listing the library at aotLibraryPath ahead of the bundled one, and starts the engine through
 * FlutterJNI. Both methods check for the main thread. State is shared with the superclass only
 * through its reflected settings, initialized and resourceExtractor members.
 */
package com.liulishuo.flutter_dynamic_library;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.flutter_dynamic_library.log.DLogger;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.util.PathUtils;
import io.flutter.view.VsyncWaiter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyFlutterLoader extends FlutterLoader {
  private static final String TAG = "MyFlutterLoader";
  private String flutterAssetsDir = "flutter_assets";
  private String vmSnapshotData = "vm_snapshot_data";
  private String isolateSnapshotData = "isolate_snapshot_data";
  /**
   * File name of the bundled AOT library, resolved inside the app's native library directory as
   * the fallback entry in ensureInitializationComplete.
   */
  private String aotSharedLibraryName = "libapp.so";

  // Resource names used for components of the precompiled snapshot.
  private static final String DEFAULT_LIBRARY = "libflutter.so";
  private static final String DEFAULT_KERNEL_BLOB = "kernel_blob.bin";
  private static final String SNAPSHOT_ASSET_PATH_KEY = "snapshot-asset-path";
  private static final String AOT_SHARED_LIBRARY_NAME = "aot-shared-library-name";
  private static final String VM_SNAPSHOT_DATA_KEY = "vm-snapshot-data";
  private static final String ISOLATE_SNAPSHOT_DATA_KEY = "isolate-snapshot-data";
  private static final String DEFAULT_AOT_SHARED_LIBRARY_NAME = "libapp.so";
  private static final String DEFAULT_VM_SNAPSHOT_DATA = "vm_snapshot_data";
  private static final String DEFAULT_ISOLATE_SNAPSHOT_DATA = "isolate_snapshot_data";
  private static final String DEFAULT_FLUTTER_ASSETS_DIR = "flutter_assets";

  /**
   * Path handed to System.load in startInitialization; System.load accepts only absolute paths.
   */
  private String nativeLibraryPath;

  /**
   * When null, or when no file exists there, ensureInitializationComplete defers entirely to the
   * superclass.
   */
  private String aotLibraryPath;

  public MyFlutterLoader(String nativeLibraryPath, String aotLibraryPath) {
    this.nativeLibraryPath = nativeLibraryPath;
    this.aotLibraryPath = aotLibraryPath;
  }

  @Override
  public void startInitialization(@NonNull Context applicationContext, Settings settings) {
    DLogger.INSTANCE.d(TAG, "startInitialization start");
    try {
      // A non-null settings object means initialization already started, so repeat calls return
      // here; if the reflective read fails it yields null and initialization proceeds.
      if (getSettings() != null) {
        return;
      }

      if (Looper.myLooper() != Looper.getMainLooper()) {
        throw new IllegalStateException(
                "startInitialization must be called on the main thread");
      }

      // Stored before the library loads; this is the object ensureInitializationComplete later
      // reads, and it makes the early return above fire on the next call.
      setSettings(settings);

      long initStartTimestampMillis = SystemClock.uptimeMillis();

      // Each step is looked up by name on FlutterLoader and run in this order; a missing or
      // failing step is only logged, and the other step still runs.
      invokeMethod(applicationContext, "initConfig");
      invokeMethod(applicationContext, "initResources");

      // The engine library must be loaded before the FlutterJNI native calls below can resolve.
      System.load(nativeLibraryPath);

      // The start timestamp is recorded as the time elapsed since initialization began.
      WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
      VsyncWaiter.getInstance(wm).init();
      FlutterJNI.nativeRecordStartTimestamp(SystemClock.uptimeMillis() - initStartTimestampMillis);
      DLogger.INSTANCE.d(TAG, "startInitialization end");
    } catch (Exception e) {
      // Failures are logged and not rethrown, unlike in ensureInitializationComplete.
      DLogger.INSTANCE.e(TAG, "startInitialization error", e);
    }
  }

  @Override
  public void ensureInitializationComplete(@NonNull Context applicationContext, @Nullable String[] args) {
    DLogger.INSTANCE.d(TAG, "ensureInitializationComplete start");
    if (aotLibraryPath == null || !new File(aotLibraryPath).exists()) {
      super.ensureInitializationComplete(applicationContext, args);
      return;
    }

    // Reached only on the custom-path branch, so a second call returns here; a failed reflective
    // read reports false.
    if (getInitialized()) {
      return;
    }

    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException(
              "ensureInitializationComplete must be called on the main thread");
    }

    // Null means startInitialization never ran, or stopped before setSettings.
    Settings settings = (Settings) getSettings();
    if (settings == null) {
      throw new IllegalStateException(
              "ensureInitializationComplete must be called after startInitialization");
    }

    try {
      if (getResourceExtractor() != null) {
        invokeWaitForCompletion();
      }

      // Flags are added in a fixed order: ICU settings, the caller's args, both AOT library
      // entries, the cache directory, then an optional log tag.
      List<String> shellArgs = new ArrayList<>();
      shellArgs.add("--icu-symbol-prefix=_binary_icudtl_dat");

      ApplicationInfo applicationInfo = getApplicationInfo(applicationContext);
      shellArgs.add(
              "--icu-native-lib-path="
                      + applicationInfo.nativeLibraryDir
                      + File.separator
                      + DEFAULT_LIBRARY);

      if (args != null) {
        Collections.addAll(shellArgs, args);
      }

      // The downloaded library comes first, the bundled one is the fallback.
      shellArgs.add("--aot-shared-library-name=" + aotLibraryPath);
      // Example: with nativeLibraryDir D this adds --aot-shared-library-name=D/libapp.so, built
      // from aotSharedLibraryName.
      shellArgs.add(
              "--aot-shared-library-name="
                      + applicationInfo.nativeLibraryDir
                      + File.separator
                      + aotSharedLibraryName);

      shellArgs.add("--cache-dir-path=" + PathUtils.getCacheDirectory(applicationContext));

      if (settings.getLogTag() != null) {
        shellArgs.add("--log-tag=" + settings.getLogTag());
      }

      String appStoragePath = PathUtils.getFilesDir(applicationContext);
      String engineCachesPath = PathUtils.getCacheDirectory(applicationContext);
      // Uses the same cache directory as the --cache-dir-path flag, and passes the files directory
      // as app storage.
      FlutterJNI.nativeInit(
              applicationContext,
              shellArgs.toArray(new String[0]),
              null,
              appStoragePath,
              engineCachesPath);

      // Set only after nativeInit returns, so a failure leaves the flag false and a later call
      // runs the whole sequence again.
      setInitialized(true);
      DLogger.INSTANCE.d(TAG, "ensureInitializationComplete end");
    } catch (Exception e) {
      DLogger.INSTANCE.e(TAG, "ensureInitializationComplete error", e);
      // Wrapped and rethrown, so a failure here reaches the caller.
      throw new RuntimeException(e);
    }
  }

  private void invokeWaitForCompletion() {
    try {
      Object resourceExtractor = getResourceExtractor();
      // The extractor's class is found by name so its waitForCompletion method can be invoked on
      // the object read from the superclass.
      Class<?> resourceExtractorClass = Class.forName("io.flutter.embedding.engine.loader.ResourceExtractor");
      Method waitForCompletionMethod = resourceExtractorClass.getDeclaredMethod("waitForCompletion");
      waitForCompletionMethod.invoke(resourceExtractor);
    } catch (Exception e) {
      DLogger.INSTANCE.d(TAG, "invokeWaitForCompletion error:" + e);
    }
  }

  private Object getResourceExtractor() {
    try {
      Class<?> clazz = Class.forName("io.flutter.embedding.engine.loader.FlutterLoader");
      // Returns null both when the field holds null and when reflection fails, so the caller then
      // skips the wait.
      Field field = clazz.getDeclaredField("resourceExtractor");
      field.setAccessible(true);
      return field.get(this);
    } catch (Exception e) {
      DLogger.INSTANCE.d(TAG, "getResourceExtractor error:" + e);
      return null;
    }
  }

  @NonNull
  private ApplicationInfo getApplicationInfo(@NonNull Context applicationContext) {
    try {
      return applicationContext
              .getPackageManager()
              .getApplicationInfo(
                      applicationContext.getPackageName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      DLogger.INSTANCE.d(TAG, "getApplicationInfo error:" + e);
      // A missing package becomes an unchecked exception, which ensureInitializationComplete wraps
      // again before rethrowing.
      throw new RuntimeException(e);
    }
  }

  private void setInitialized(boolean value) {
    try {
      // If reflection fails, the flag stays as it was and only a debug line is logged.
      Field field = FlutterLoader.class.getDeclaredField("initialized");
      field.setAccessible(true);
      field.setBoolean(this, value);
    } catch (Exception e) {
      DLogger.INSTANCE.d(TAG, "setInitialized error:" + e);
    }
  }

  private boolean getInitialized() {
    try {
      Field field = FlutterLoader.class.getDeclaredField("initialized");
      field.setAccessible(true);
      return field.getBoolean(this);
    } catch (Exception e) {
      DLogger.INSTANCE.d(TAG, "getInitialized error:" + e);
    }
    return false;
  }

  private void invokeMethod(Context context, String methodName) {
    try {
      // Errors from the lookup and from the invoked method itself are caught here and logged.
      Method method = FlutterLoader.class.getDeclaredMethod(methodName, Context.class);
      method.setAccessible(true);
      method.invoke(this, context);
    } catch (Exception e) {
      DLogger.INSTANCE.d(TAG, "invokeMethod error:" + e);
    }
  }

  private void setSettings(Settings settings) {
    try {
      Field field = FlutterLoader.class.getDeclaredField("settings");
      field.setAccessible(true);
      field.set(this, settings);
    } catch (Exception e) {
      DLogger.INSTANCE.d(TAG, "setSettings error:" + e);
    }
  }

  private Object getSettings() {
    try {
      Field field = FlutterLoader.class.getDeclaredField("settings");
      field.setAccessible(true);
      return field.get(this);
    } catch (Exception e) {
      DLogger.INSTANCE.d(TAG, "getSettings error:" + e);
    }
    return null;
  }

}
