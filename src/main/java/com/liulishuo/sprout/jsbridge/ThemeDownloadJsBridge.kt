package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable
import java.io.File

/**
 * The web game's theme packages: downloads one into the page's theme root ([outputDir]), under a
 * folder per theme [ThemeParam.type], with progress.
 */
class ThemeDownloadJsBridge(
    private val outputDir: () -> String,
    private val downloader: IThemeDownload
) : BaseSproutJsBridge() {

    @JsMethod("downloadTheme")
    fun downloadTheme(param: ThemeParam, callback: Callback) {
        val typeDir = File(outputDir(), param.type!!)
        downloader.downloadTheme(typeDir.absolutePath, param.name, param.url!!, object : IThemeDownload.DownloadZipCallback {
            override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                callback.progress(JsonObject().apply {
                    addProperty("downloadedBytes", downloadedBytes)
                    addProperty("totalBytes", totalBytes)
                })
            }

            override fun onError(error: Throwable?) {
                callback.fail(Error.create(THEME_DOWNLOAD_FAILED, "theme download failed: $error", param.url))
            }

            override fun onComplete() {
                callback.success()
            }
        })
    }

    /** [type] the kind of theme (a folder name), [name] the theme, [url] of its zip. */
    data class ThemeParam(
        val type: String? = null,
        val name: String? = null,
        val url: String? = null
    ) : Validatable, SPKeepable {
        override fun isValidate(): Boolean =
            !type.isNullOrEmpty() && !type.contains("..") && !type.contains('/') && !url.isNullOrEmpty()
    }

    private companion object {
        const val THEME_DOWNLOAD_FAILED = 1102
    }
}
