/*
 * Serves WebView requests from local assets and files instead of the network. resolveResponse
 * tries the registered interceptors first for any URL. Next, only for URLs whose scheme or first
 * path segment is sproutwebres, it looks up an exact-URL handler and then searches the registered
 * directories. A file found in a search directory is registered with addFile under its URL, so
 * later requests hit the handler map directly. Served responses get CORS headers, and any
 * exception yields null so the WebView loads normally.
 */
package com.liulishuo.sprout.web

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.liulishuo.sprout.utils.SproutLog
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.regex.Pattern

class WebResourceManager {

    /**
     * Keys are full request URLs; each value builds a fresh response with a newly opened stream on
     * every call.
     */
    val resourceHandlers =
        ConcurrentHashMap<String, Context.() -> WebResourceResponse>()

    /**
     * Checked in insertion order before the handler map; the first non-null result wins.
     */
    private val resourceInterceptors = CopyOnWriteArraySet<(Context, String) -> WebResourceResponse?>()

    private val searchPathDirs = CopyOnWriteArraySet<String>()

    /**
     * Matches an extension followed by "@", letting guessMimeType cut the "@" suffix before
     * reading the extension.
     */
    private val pattern = Pattern.compile(".*\\..+@.*")

    /**
     * Creates the header map when the response has none; same-named existing headers are
     * overwritten.
     */
    private fun addCorsHeaders(response: WebResourceResponse): WebResourceResponse {
        val headers = mutableMapOf<String, String>().apply {
            put("Access-Control-Allow-Origin", "*")
            put("Access-Control-Allow-Headers", "X-Requested-With")
            put("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE")
            put("Access-Control-Allow-Credentials", "true")
        }

        if (response.responseHeaders == null) {
            response.responseHeaders = mutableMapOf()
        }
        response.responseHeaders.putAll(headers)
        return response
    }

    fun removeHandler(key: String) {
        resourceHandlers.remove(key)
        SproutLog.i(TAG, "removeKey $key")
    }

    fun addAsset(key: String, assetName: String, mime: String) {
        SproutLog.i(TAG, "addAsset $key $assetName $mime")
        // The asset is opened only when the handler runs; a missing asset throws there, and
        // resolveResponse turns that into null.
        resourceHandlers[key] = {
            addCorsHeaders(
                WebResourceResponse(
                    mime, "UTF-8",
                    assets.open(assetName)
                )
            )
        }
    }

    fun addMatchedAsset(matcher: (url: String) -> Boolean, assetName: String, mime: String) {
        resourceInterceptors += { ctx, url: String ->
            if (matcher(url)) {
                addCorsHeaders(
                    WebResourceResponse(
                        mime, "UTF-8", ctx.assets.open(assetName)
                    )
                )
            } else {
                null
            }
        }
    }

    fun addFile(key: String, value: String, mime: String) {
        SproutLog.i(TAG, "addFile $key $value $mime")
        resourceHandlers[key] = {
            addCorsHeaders(
                WebResourceResponse(
                    mime,
                    "UTF-8",
                    FileInputStream(File(value))
                )
            )
        }
    }

    fun addSearchPathDir(dir: File) {
        SproutLog.i(TAG, "addSearchPathDir ${dir.absolutePath}")
        searchPathDirs += dir.absolutePath
    }

    fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        SproutLog.i(TAG, "shouldInterceptRequest ${request.url} ${request.method}")
        return resolveResponse(
            request.url, view.context
        ).also {
            if (it != null) {
                SproutLog.i(TAG, "shouldInterceptRequest ${request.url} hit local resource")
            }
        }
    }

    private fun resolveResponse(uri: Uri, context: Context): WebResourceResponse? {
        return try {
            val url = uri.toString()

            // 先通过 interceptor 处理特殊的资源匹配逻辑
            resourceInterceptors.forEach {
                val response = it(context, url)
                if (response != null) {
                    return response
                }
            }

            // 再通过 handler map 处理 scheme 的匹配
            // 只处理 scheme 为 sproutwebres 或首个 path segment 为 sproutwebres 的请求
            val isSchemeHit = uri.pathSegments.firstOrNull() == RESOURCE_SCHEME
                    || uri.scheme == RESOURCE_SCHEME
            if (isSchemeHit) {
                // 访问资源路径
                val directResponse = resourceHandlers[url]
                if (directResponse != null) {
                    return directResponse(context)
                }

                val path = if (uri.scheme == RESOURCE_SCHEME) {
                    "/" + uri.host + "/" + uri.pathSegments.joinToString("/")
                } else {
                    uri.pathSegments.drop(1).joinToString("/")
                }
                for (dir in searchPathDirs) {
                    val baseDir = File(dir)
                    val targetFile = File(baseDir, path)
                    // The canonical-path check stops ".." from leaving the directory; the first
                    // directory holding the file wins.
                    if (isInsideDir(baseDir, targetFile) && targetFile.exists()) {
                        val mime = getMimeType(context, targetFile) ?:
                        guessMimeType(url) ?: ""
                        // Caches the hit under its URL, then serves it through that new handler.
                        addFile(url, targetFile.absolutePath, mime)
                        return resourceHandlers.get(url)!!.invoke(context)
                    }
                }
            } else {
                return null
            }
            // Reached when a sproutwebres URL matches no handler and no file.
            SproutLog.e(TAG, "shouldInterceptRequest not hit the target $url")
            null
        } catch (e: Exception) {
            SproutLog.e(TAG, "shouldInterceptRequest unknown error", e)
            null
        }
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        val basePath = dir.canonicalPath
        val targetPath = file.canonicalPath
        // The trailing separator stops a sibling such as /data/res2 from passing as inside
        // /data/res.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath == basePath || targetPath.startsWith(prefix)
    }

    private fun guessMimeType(url: String): String? {
        var url = url
        if (pattern.matcher(url).matches()) {
            val index = url.indexOf("@")
            url = url.substring(0, index)
        }
        return MimeTypeMap.getFileExtensionFromUrl(url)?.let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
        }
    }

    private fun getMimeType(context: Context, file: File): String? {
        // A null type lets the caller fall back to guessing from the URL.
        val uri = Uri.fromFile(file)
        return  context.contentResolver.getType(uri)
    }

    fun destroy() {
        // After clearing, every request resolves to null until new registrations are added.
        resourceHandlers.clear()
        resourceInterceptors.clear()
        searchPathDirs.clear()
    }

    fun interceptX5Request(
        view: com.tencent.smtt.sdk.WebView,
        request: com.tencent.smtt.export.external.interfaces.WebResourceRequest
    ): com.tencent.smtt.export.external.interfaces.WebResourceResponse? {
        return null
    }

    companion object {
        private const val RESOURCE_SCHEME = "sproutwebres"
        private const val TAG = "WebResourceManager"
    }
}
