/*
 * Exposes search-path operations to script code over the bridge: switching games, requesting a
 * patch storage path and reporting a fixed version string. Calls go to the injected
 * SearchPathManager with the stored Context, and the asynchronous patch-path result returns
 * through PatchStoragePath to the script's callback.
 */
package com.liulishuo.sprout.game

import android.content.Context
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.sprout.jsbridge.BaseSproutJsBridge
import com.liulishuo.sprout.utils.SproutLog

class SearchPathJsBridge(
  private val pathManager: SearchPathManager,
  private val context: Context
) : BaseSproutJsBridge() {

  @JsMethod("switchGame")
  fun switchGame(game: SwitchGame) {
    pathManager.switchGame(game.name, context)
  }

  @JsMethod("patchInfoConfig")
  fun applyPatchInfoConfig(config: PatchInfoConfig, callback: Callback) {
    SproutLog.i("PathManager", "config = $config")
    pathManager.requestPatchPath(
      context = context,
      gameName = config.gameName,
      autoCreatePath = config.autoCreatePath,
      defaultProjectManifestJson = config.defaultProjectManifestJson,
      callback = PatchStoragePath(callback)
    )
  }

  @JsMethod("getJsbInfo")
  fun getJsbVersion(): JsbVersion {
    return JsbVersion(version = "1.2.0")
  }

  /**
   * Adapts the manager's callback to the bridge Callback: a successful path becomes a JSON object
   * with one "path" property.
   */
  class PatchStoragePath(private val callback: Callback) : SearchPathManager.PatchPathCallback {
    override fun onSuccess(path: String) {
      SproutLog.i("PathManager", "path = $path")
      callback.success(JsonObject().apply {
        addProperty("path", path)
      })
    }

    override fun onError(error: Throwable) {
      callback.error(error.run {
        // GetPatchStoragePathException and any subclass map to code 4000 with a fixed message; any
        // other throwable is converted by Error.fromThrowable.
        when (this) {
          is SearchPathManager.GetPatchStoragePathException ->
            Error.create(4000, "Get Patch Storage Path Failed", null)
          else -> Error.fromThrowable(this)
        }
      })
    }

  }
}
