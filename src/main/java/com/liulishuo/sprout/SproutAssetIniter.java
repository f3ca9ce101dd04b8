/*
 * Prepares a file under the app's files/core directory and loads it through ModelResourceIniter
 * once per process. The method is synchronized and the flag is volatile, so concurrent callers
 * wait and a completed load is seen by every thread.
 */
package com.liulishuo.sprout;

import android.content.Context;
import android.util.Log;

import com.liulishuo.lingoscorer.ModelResourceIniter;
import com.liulishuo.lingoscorer.utils.FileUtil;

import java.io.File;

public class SproutAssetIniter {

    private static volatile boolean moduleLoaded = false;

    private static final String assetMd5 = "f5548f3af571bb867b9c6aefa989d888";

    public static synchronized boolean loadAssetModule(Context context) {
      // Once a load has succeeded, later calls return at once; a failed load leaves the flag
      // false, so the next call tries again.
      if (moduleLoaded) return true;
      File coreDir = new File(context.getFilesDir(), "core");
      File moduleFile = new File(coreDir, assetMd5);
      // The file is rebuilt when it is missing or when FileUtil.L's result for it differs from the
      // assetMd5 string; if FileUtil.b reports failure, the method returns false without loading.
      if (!moduleFile.exists() || !assetMd5.equals(FileUtil.L(moduleFile))) {
        FileUtil.M(coreDir);
        coreDir.mkdirs();
        if (!FileUtil.b(context, assetMd5, moduleFile)) {
          return false;
        }
      }
      Log.i("SproutAssetIniter", "load module:" + moduleFile.getPath());
      // ModelResourceIniter.load returning 0 counts as success; any other code leaves the module
      // unloaded.
      moduleLoaded = 0 == ModelResourceIniter.load(moduleFile.getPath());
      Log.i("SproutAssetIniter", "load module finish");
      return moduleLoaded;
    }
}
