package com.liulishuo.thanossdk

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.liulishuo.thanossdk.network.ThanosNetwork
import com.liulishuo.thanossdk.thanosnative.ThanosNative
import com.liulishuo.thanossdk.utils.FileUtils
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * The SDK's worker thread. Each record handed to [launch] is encoded there and appended to the
 * current log file of this process's thanos directory, as a varint length followed by the encoded
 * Thanos envelope. A log file is finished (renamed to `*.thanos`, see ThanosNative) when it
 * reaches the configured size or before an upload; the network's upload listeners then send the
 * finished files. Uploads run on the config's heartbeat (heartbeatInterval, in seconds) while the
 * app is in the foreground, when it returns to the foreground and on flush.
 */
internal class ThanosHandler(
    private val config: ThanosConfig,
    private val network: ThanosNetwork
) : Handler.Callback {

    companion object {
        /** Data: the directory and the tag, as a Pair. */
        const val MSG_INIT = 1000
        const val MSG_HEARTBEAT = 1001
        const val MSG_FLUSH = 1005
        /** Data: the new tag. */
        const val MSG_SET_TAG = 1006
        const val MSG_CLEAR_CACHE = 1007
        const val MSG_PAUSE_UPLOAD = 2000
        const val MSG_RESUME_UPLOAD = 2001

        private const val TAG = "ThanosHandler"
        private const val CURRENT_FILE = "current.thanos.tmp"
        private const val MIN_HEARTBEAT_SECONDS = 5
    }

    private val thread = HandlerThread("thanos-handler").apply { start() }
    private val handler = Handler(thread.looper, this)

    private var dir: File? = null
    private var tag = ""
    private var uploadPaused = false
    private var foreground = true

    fun dispatch(what: Int, data: Any?) {
        handler.obtainMessage(what, data).sendToTarget()
    }

    fun sendMessage(what: Int) {
        handler.sendEmptyMessage(what)
    }

    fun sendMessageWithData(what: Int, data: String) {
        dispatch(what, data)
    }

    /**
     * Runs [encode] on the worker thread and stores what it returns as one record. Records are
     * dropped while the config says stop.
     */
    fun launch(encode: () -> ByteArray) {
        handler.post { write(encode) }
    }

    /**
     * Sends what was recorded while the app was away.
     */
    fun onApplicationForeground() {
        sendMessage(MSG_FLUSH)
    }

    /**
     * The heartbeat runs only in the foreground.
     */
    fun setForeground(foreground: Boolean) {
        handler.post {
            this.foreground = foreground
            scheduleHeartbeat()
        }
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_INIT -> {
                val (path, initTag) = msg.obj as Pair<*, *>
                (path as? String)?.let { dir = File(it) }
                tag = (initTag as? String).orEmpty()
                scheduleHeartbeat()
            }
            MSG_HEARTBEAT -> {
                upload()
                scheduleHeartbeat()
            }
            MSG_FLUSH -> upload()
            MSG_SET_TAG -> {
                finishCurrentFile()
                tag = msg.obj as? String ?: ""
                config.edit { putValue(configKey, tag) }
            }
            MSG_CLEAR_CACHE -> logDir()?.listFiles()?.forEach { it.delete() }
            MSG_PAUSE_UPLOAD -> uploadPaused = true
            MSG_RESUME_UPLOAD -> uploadPaused = false
            else -> return false
        }
        return true
    }

    private fun logDir(): File? {
        val current = dir ?: ContextUtils.applicationContext?.let { FileUtils.getThanosDir(it) }?.let(::File)
        dir = current
        return current
    }

    private fun write(encode: () -> ByteArray) {
        if (config.getValue(needStopKey)) return
        val directory = logDir() ?: return
        try {
            val bytes = encode()
            directory.mkdirs()
            val file = File(directory, CURRENT_FILE)
            DataOutputStream(FileOutputStream(file, true)).use { out ->
                writeVarint(out, bytes.size)
                out.write(bytes)
            }
            // A size of 0 or less (a config without one) sets no limit.
            val maxSize = config.getValue(logFileMaxSizeKey)
            if (maxSize > 0 && file.length() >= maxSize) {
                finishCurrentFile()
            }
        } catch (e: Exception) {
            ThanosSelfLog.e(TAG) { "record not written: $e" }
        }
    }

    private fun writeVarint(out: DataOutputStream, value: Int) {
        var v = value
        while (v and 0x7f.inv() != 0) {
            out.writeByte((v and 0x7f) or 0x80)
            v = v ushr 7
        }
        out.writeByte(v)
    }

    /**
     * Renames the current file to a finished log file; names sort by time.
     */
    private fun finishCurrentFile() {
        val directory = logDir() ?: return
        val current = File(directory, CURRENT_FILE)
        if (!current.isFile || current.length() == 0L) return
        val safeTag = tag.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(32)
        var target = File(directory, "${System.currentTimeMillis()}$safeTag${ThanosNative.LOG_FILE_SUFFIX}")
        var n = 0
        while (target.exists()) {
            target = File(directory, "${System.currentTimeMillis()}$safeTag-${++n}${ThanosNative.LOG_FILE_SUFFIX}")
        }
        if (!current.renameTo(target)) {
            ThanosSelfLog.e(TAG) { "cannot finish ${current.path}" }
        }
    }

    /**
     * Finished files older than the config's valid time (logFileValidTimeInterval, in seconds)
     * are dropped instead of sent.
     */
    private fun deleteExpiredFiles() {
        val validMillis = config.getValue(logFileValidTimeIntervalKey).toLong() * 1000
        if (validMillis <= 0) return
        val oldest = System.currentTimeMillis() - validMillis
        logDir()?.listFiles { f -> f.name.endsWith(ThanosNative.LOG_FILE_SUFFIX) && f.lastModified() < oldest }
            ?.forEach { it.delete() }
    }

    private fun upload() {
        if (uploadPaused) return
        try {
            finishCurrentFile()
            deleteExpiredFiles()
            network.notifyUploadListeners()
        } catch (e: Exception) {
            ThanosSelfLog.e(TAG) { "upload: $e" }
        }
    }

    private fun scheduleHeartbeat() {
        handler.removeMessages(MSG_HEARTBEAT)
        if (!foreground || config.getValue(needStopHeartbeatKey)) return
        val seconds = config.getValue(heartbeatIntervalKey).coerceAtLeast(MIN_HEARTBEAT_SECONDS)
        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, seconds * 1000L)
    }
}
