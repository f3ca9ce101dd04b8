/*
 * Contract for managing game search paths: switching the active game, fetching a patch storage
 * path whose result arrives through PatchPathCallback, and exposing the directory provider.
 */
package com.liulishuo.sprout.game

import android.content.Context

interface SearchPathManager {
  open class GetPatchStoragePathException(cause: Throwable? = null) : Exception(cause)

  interface PatchPathCallback {
    fun onSuccess(path: String)
    fun onError(error: Throwable)
  }

  fun switchGame(name: String, context: Context)

  fun requestPatchPath(
    context: Context,
    gameName: String,
    autoCreatePath: Boolean,
    defaultProjectManifestJson: String,
    callback: PatchPathCallback
  )

  fun getSearchPathProvider(): SearchPathProvider
}
