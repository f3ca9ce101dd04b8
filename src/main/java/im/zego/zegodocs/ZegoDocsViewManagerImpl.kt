/*
 * Implements IZegoDocsViewManager as a thin layer over the ZegoDocsSDK singleton. init validates
 * the config, sets the cache, log and test-environment options on the SDK, converts the app sign
 * string to bytes and starts SDK initialisation, and InitCallback passes the result on. uploadFile
 * pairs an UploadCallback and a ConvertStatusCallback that share one result map and report through
 * the same listener, with upload progress tagged as stage 1 and conversion results as stage 2. The
 * cache helpers read the stored config, so init must run before clearCacheFolder or
 * calculateCacheSize. SDK error codes go through ErrorCodeMapper before they reach listeners.
 */
package im.zego.zegodocs

import android.os.Build
import androidx.annotation.Keep
import im.zego.zegodocs.sdk.ErrorCodeMapper
import im.zego.zegodocs.sdk.ZegoDocsSDK
import im.zego.zegodocs.sdk.callback.IZegoDocsConvertStatusCallback
import im.zego.zegodocs.sdk.callback.IZegoDocsInitCallback
import im.zego.zegodocs.sdk.callback.IZegoDocsUploadingCallback
import im.zego.zegodocs.sdk.log.DocsLogger
import im.zego.zegodocs.sdk.model.ZegoDocsConvertInfo
import im.zego.zegodocs.sdk.model.ZegoProgress
import java.io.File
import java.util.HashMap
import java.util.regex.Pattern

class ZegoDocsViewManagerImpl : IZegoDocsViewManager {

    @Keep
    companion object {
        private const val sdkVersion = "1.12.0.1007"

        const val isFinalReleaseVersion = true
    }

    /**
     * One shared SDK instance, and every manager call delegates to it.
     */
    private val sdk = ZegoDocsSDK.getInstance()
    /**
     * Null until init runs, and set even when the config then fails validation. The cache methods
     * read it with !!, so they throw NullPointerException if called before init.
     */
    private var config: ZegoDocsViewConfig? = null

    override fun init(config: ZegoDocsViewConfig, listener: IZegoDocsViewInitListener) {
        DocsLogger.info("KEY_MANAGER", "init()", 35, "", "config = $config, listener = $listener")

        this.config = config

        // The version and device details are written to the SDK log before validation, so they are
        // logged even when init is rejected.
        val versionGlue = "SDK Version: ${getVersion()}, System info: "
        val osAndDevice = "${Build.BRAND} ${Build.VERSION.SDK_INT} \n ${buildDeviceInfo()}"
        sdk.writeLog(versionGlue + osAndDevice)

        // An empty folder or sign, or an appID of 0, ends init here with code 2000002 before the
        // SDK is configured or initialised.
        val isConfigInvalid = (config.dataFolder.isEmpty() || config.cacheFolder.isEmpty() || config.appID == 0L || config.appSign.isEmpty())
        if (isConfigInvalid) {
            DocsLogger.debug("KEY_ERROR", "init()", 54, "", "invalide param")
            listener.onInit(2000002)
            return
        }

        sdk.setCacheFolder(this.config!!.cacheFolder)
        // An empty logFolder falls back to a "log" subfolder of dataFolder, so "/data/app" gives
        // "/data/app/log".
        val logFolder = config.logFolder.ifEmpty {
            config.dataFolder + File.separator + "log"
        }
        // Log config 3 is chosen when DocsLogger is enabled, otherwise 4.
        val logConfig = if (DocsLogger.isEnabled()) {
            3
        } else {
            4
        }
        sdk.setLogConfig(logFolder, logConfig)

        // The test environment is only ever switched on here, never set to false.
        if (config.testEnv) {
            sdk.setTestEnv(config.testEnv)
        }

        val appSignKey = parseSignKey(config.appSign)

        // A return of 0 is reported to the listener at once as 2030001, and any other return value
        // reports nothing here.
        val initResult = sdk.init(this.config!!.appID, appSignKey, this.config!!.dataFolder, InitCallback(listener))
        if (initResult == 0) {
            DocsLogger.debug("KEY_ERROR", "init()", 77, "", "init result = =")
            listener.onInit(2030001)
        }
    }

    /**
     * Builds one line of device description for the SDK log from android.os.Build fields, each
     * followed by a comma, then adds one entry per supported ABI.
     */
    private fun buildDeviceInfo(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append(" brand : ${Build.BRAND},")
        val androidVersion = Build.VERSION.SDK_INT

        stringBuilder.append(" android version: $androidVersion,")
        // BASE_OS is only added when SDK_INT is above M (API 23).
        if (androidVersion > Build.VERSION_CODES.M) {
            stringBuilder.append(" Base OS: ${Build.VERSION.BASE_OS},")
        }
        stringBuilder.append(" manufacturer : ${Build.MANUFACTURER},")
        stringBuilder.append(" model : ${Build.MODEL},")
        stringBuilder.append(" product : ${Build.PRODUCT},")
        stringBuilder.append(" device : ${Build.DEVICE},")
        stringBuilder.append(" board : ${Build.BOARD},")

        for (abi in Build.SUPPORTED_ABIS) {
            stringBuilder.append("support abi: $abi ")
        }

        stringBuilder.append(" unknown : unknown,")
        return stringBuilder.toString()
    }

    /**
     * Maps every SDK init result, including success, through ErrorCodeMapper before the listener
     * sees it. Non-zero codes are logged first.
     */
    private class InitCallback(private val listener: IZegoDocsViewInitListener) : IZegoDocsInitCallback {
        override fun onInit(sessionId: Int, errorCode: Int) {
            if (errorCode != 0) {
                DocsLogger.debug("KEY_ERROR", "init()", 72, "", "init failed:$errorCode")
            }
            listener.onInit(ErrorCodeMapper.mapCode(errorCode))
        }
    }

    override fun uninit() {
        DocsLogger.info("KEY_MANAGER", "uninit()", 89, "", "")

        sdk.uninit()
    }

    override fun uploadFile(filePath: String, renderType: Int, listener: IZegoDocsViewUploadListener) {
        DocsLogger.info("KEY_MANAGER", "uploadFile()", 211, "", "filePath = $filePath, renderType = $renderType, listener = $listener")
        // One map per upload, shared by both callbacks, so each callback clears and refills the
        // same object.
        val resultMap = HashMap<String, Any?>()

        sdk.uploadFile(filePath, renderType, "", UploadCallback(resultMap, listener), ConvertStatusCallback(resultMap, listener))
    }

    /**
     * Reports upload progress as stage 1. The map is cleared at the start of every call, so a
     * listener that keeps the map's contents must copy them before the next callback.
     */
    private class UploadCallback(private val map: HashMap<String, Any?>, private val listener: IZegoDocsViewUploadListener) : IZegoDocsUploadingCallback {
        override fun onUploading(taskId: Int, errorCode: Int, extra: String?, progress: ZegoProgress?) {
            map.clear()

            if (errorCode != 0) {
                DocsLogger.debug("KEY_ERROR", "uploadFile()", 240, "", "upload error:$errorCode")
                listener.onUpload(1, ErrorCodeMapper.mapCode(errorCode), map)
                return
            }
            // a missing progress is reported as an upload failure, otherwise the progress goes into the map
            val upCode = progress?.run {
                // The value returned by getPercent is stored under "upload_percent" and the call
                // reports code 0.
                map["upload_percent"] = progress.getPercent()
                return@run 0
            } ?: run {
                DocsLogger.warn("KEY_ERROR", "uploadFile()", 244, "", "upload error:progress null")
                return@run 2000001
            }

            listener.onUpload(1, upCode, map)
        }
    }

    /**
     * Reports conversion as stage 2 through the same listener and map as UploadCallback, clearing
     * the map first.
     */
    private class ConvertStatusCallback(private val map: HashMap<String, Any?>, private val listener: IZegoDocsViewUploadListener) : IZegoDocsConvertStatusCallback {
        override fun onConvertStatus(taskId: Int, errorCode: Int, info: ZegoDocsConvertInfo?) {
            map.clear()

            if (errorCode != 0) {
                DocsLogger.debug("KEY_ERROR", "uploadFile()", 256, "", "convert error:$errorCode")
                listener.onUpload(2, ErrorCodeMapper.mapCode(errorCode), map)
                return
            }

            var convertCode = 0
            val infoModel = info ?: kotlin.run {
                DocsLogger.warn("KEY_ERROR", "uploadFile()", 259, "", "convert error:infoModel == null")
                listener.onUpload(2, 2000001, map)
                return
            }

            // Status 16 is the only case that adds a file id, and a null id is stored as an empty
            // string.
            when (infoModel.getStatus()) {
                16 -> {
                    convertCode = 0
                    map["upload_fileid"] = infoModel.getFileId() ?: ""
                }
                8, 4, 2, 1 -> {
                    // no callback for these states
                    return
                }
                else -> {
                    // Any other status is mapped through ErrorCodeMapper with 2000001 as the
                    // fallback. The logged errorCode is always 0 here, because non-zero codes
                    // returned earlier.
                    DocsLogger.warn("KEY_ERROR", "uploadFile()", 266, "", "errorCode:$errorCode")
                    convertCode = ErrorCodeMapper.mapCodeOrDefault(infoModel.getStatus(), 2000001)
                }
            }
            listener.onUpload(2, convertCode, map)
        }
    }

    override fun getVersion(): String {
        return sdkVersion
    }

    /**
     * Deletes the cache folder with all its contents, then passes the same path to the SDK again.
     */
    override fun clearCacheFolder() {
        DocsLogger.info("KEY_MANAGER", "clearCacheFolder()", 100, "", "")

        deleteRecursively(File(this.config!!.cacheFolder))
        sdk.setCacheFolder(this.config!!.cacheFolder)
    }

    override fun setCustomizedConfig(key: String?, value: String?): Boolean {
        DocsLogger.info("KEY_MANAGER", "setCustomizedConfig()", 79, "", "key = $key, value = $value")
        return sdk.setCustomizedConfig(key, value)
    }

    override fun getCustomizedConfig(key: String?): String? {
        DocsLogger.info("KEY_MANAGER", "getCustomizedConfig()", 84, "", "key = $key")
        return sdk.getCustomizedConfig(key)
    }

    override fun calculateCacheSize(): Long {
        DocsLogger.info("KEY_MANAGER", "calculateCacheSize()", 94, "", "")
        // Throws IllegalArgumentException if the cache folder does not exist.
        return checkedSize(File(config!!.cacheFolder))
    }

    /**
     * Deletes depth-first, children before their directory, and the first failed delete stops the
     * walk and returns false. A directory whose listing returns null is left in place and counts
     * as success.
     */
    private fun deleteRecursively(root: File): Boolean {
        if (root.isDirectory) {
            for (child in root.listFiles() ?: return true) {
                if (!deleteRecursively(child)) {
                    return false
                }
            }
        }
        return root.delete()
    }

    /**
     * Checks existence once, then measures a plain file by its length or a directory by summing
     * its tree.
     */
    private fun checkedSize(file: File): Long {
        if (file.exists().not()) {
            throw IllegalArgumentException("$file does not exist")
        }
        return if (file.isDirectory) {
            directorySize(file)
        } else {
            file.length()
        }
    }

    /**
     * Sums every entry recursively through sizeOf, and any entry whose measurement throws is
     * skipped. If the running total overflows past Long.MAX_VALUE it turns negative, the loop
     * stops and that negative value is returned.
     */
    private fun directorySize(directory: File): Long {
        if (directory.exists().not()) {
            throw IllegalArgumentException("$directory does not exist")
        }
        if (directory.isDirectory.not()) {
            throw IllegalArgumentException("$directory is not a directory")
        }
        var size = 0L
        val files = directory.listFiles()
        if (files != null) {
            for (file in files) {
                try {
                    size += sizeOf(file)
                    if (size < 0) {
                        break
                    }
                } catch (ex: Exception) {
                    // entries that can't be measured are skipped
                }
            }
        }
        return size
    }

    /**
     * No existence check here. An entry that vanished is not a directory, so it falls through to
     * file.length(), which returns 0 for a missing file.
     */
    private fun sizeOf(file: File): Long {
        return if (file.isDirectory) {
            directorySize(file)
        } else {
            file.length()
        }
    }

    // turns "0a1b..." or "0x0a,(byte)0x1b,..." into the raw key bytes
    private fun parseSignKey(signKeyOrg: String): ByteArray {
        // A sign without a 0x prefix is read as a bare hex string and rewritten two characters at
        // a time, so "ab12" becomes "0xab,0x12". An odd length leaves a one-digit last group such
        // as "0x3".
        var strSignKeyOrg = signKeyOrg
        if (strSignKeyOrg.startsWith("0x").not()) {
            with(StringBuilder()) {
                strSignKeyOrg.toCharArray().forEachIndexed { index, c ->
                    if (index.rem(2) == 0) {
                        if (index == 0) {
                            append("0x")
                        } else {
                            append(",").append("0x")
                        }
                    }
                    append(c)
                }
                strSignKeyOrg = toString()
            }
        }

        // Strips "(byte)" casts so both input forms reduce to comma-separated 0x values.
        val pat = Pattern.compile("\\(byte\\)")
        val matcher = pat.matcher(strSignKeyOrg)
        strSignKeyOrg = matcher.replaceAll("")
        val splitStrs = strSignKeyOrg.split(",").toTypedArray()

        val strResult = ByteArray(splitStrs.size)
        for (index in strResult.indices) {
            val str = splitStrs[index]
            // Each group is parsed as a base-16 Int and truncated to a Byte, so "0xab" gives 171,
            // stored as -85. A group that is not hex makes Integer.valueOf throw
            // NumberFormatException.
            strResult[index] = Integer.valueOf(str.trim { it <= ' ' }.replace("0x", ""), 16).toByte()
        }
        return strResult
    }
}
