/*
 * Extends the Cocos2d-x helper with native search-path and audio functions, a relay for reports
 * coming from native code, and a way to turn an engine path into an on-disk path. Native report
 * calls go through the companion's static methods to the last CocosReport set, and are dropped
 * while none is set. getFullPath asks native code for the real path and, for paths inside the
 * APK's assets, copies the asset into the cache directory and returns the copy's path.
 */
package com.liulishuo.lingococos2dx

import android.content.Context

import com.liulishuo.lingococos2dx.aix.utils.NativeCall

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.cocos2dx.lib.Cocos2dxHelper

@NativeCall
class LingoCocos2dxHelper : Cocos2dxHelper() {

    interface CocosReport {
        fun reportJSException(location: String, message: String, stack: String)

        fun reportCocosDownloaderLog(msg: String)

        fun reportAllCocosLog(level: Int, tag: String, msg: String)
    }

    companion object {


        /**
         * One shared slot; each setCocosReport call replaces the previous receiver.
         */
        private var cocosReport: CocosReport? = null

        @JvmStatic
        external fun addSearchPath(searchPath: String, front: Boolean)

        @JvmStatic
        external fun clearSearchPath()

        @JvmStatic
        external fun getRealPathNative(fileName: String): String

        @JvmStatic
        external fun resetAudioEngine()

        fun setCocosReport(cocosReport: CocosReport) {
            this.cocosReport = cocosReport
        }

        @NativeCall
        @JvmStatic
        fun reportJSException(location: String, message: String, stack: String) {
            cocosReport?.reportJSException(location, message, stack)
        }

        @NativeCall
        @JvmStatic
        fun reportCocosDownloaderLog(msg: String) {
            cocosReport?.reportCocosDownloaderLog(msg)
        }

        @NativeCall
        @JvmStatic
        fun reportAllCocosLog(level: Int, tag: String, msg: String) {
            cocosReport?.reportAllCocosLog(level, tag, msg)
        }

        fun addSearchPathBack(searchPath: String) {
            addSearchPath(searchPath, false)
        }

        fun getFullPath(context: Context, fileName: String): String {
            val realPath = getRealPathNative(fileName)
            // Example: "assets/res/a.mp3" gives asset path "res/a.mp3" and cache file "a.mp3", so
            // same-named assets in different folders share one cache file.
            if (realPath.startsWith("assets/")) {
                val assetPath = realPath.removePrefix("assets/")
                val cacheDir = context.cacheDir
                val targetFile = File(
                    cacheDir, realPath.split("/").last()
                )
                // Recreating an empty file means copyAssetToFile's length check fails, so the
                // asset is copied again on every call.
                if (targetFile.exists()) {
                    targetFile.delete()
                }
                targetFile.createNewFile()
                return copyAssetToFile(context, assetPath, targetFile.path)
            }
            return realPath
        }

        private fun copyAssetToFile(context: Context, assetPath: String, targetPath: String): String {
            try {
                val targetFile = File(targetPath)
                // A non-empty existing file is returned as is without copying.
                if (targetFile.exists() && targetFile.length() != 0L) {
                    return targetPath
                }
                context.assets.open(assetPath).use { inputStream ->
                    FileOutputStream(
                        File(targetPath)
                    ).use { outputStream ->
                        val buffer = ByteArray(10240)
                        // Copies in 10240-byte chunks until read returns -1 at end of stream.
                        while (true) {
                            val len = inputStream.read(buffer)
                            if (len == -1) {
                                break
                            }
                            outputStream.write(buffer, 0, len)
                        }
                        outputStream.flush()
                    }
                }
                return targetPath
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Reached only after an IOException, which is printed; the caller then receives an
            // empty string, and the target file may be partly written.
            return ""
        }
    }
}
