// Stand-in for the SDK's native part (log storage and native crash capture): its shared library
// is not in the tree and no registry serves it. Without it no native crash is captured; the log
// files it would hand out are the ones ThanosHandler writes in Kotlin, so this object only lists
// and deletes those. Nothing here loads a library or touches a file outside the SDK's directory.
package com.liulishuo.thanossdk.thanosnative

import com.liulishuo.thanossdk.ContextUtils
import com.liulishuo.thanossdk.utils.FileUtils
import java.io.File

/**
 * What UploadThanosFile asks of the native log store: the finished log files, and deleting one
 * once it has been uploaded.
 */
object ThanosNative {

    /**
     * Suffix of a finished log file; the file still being written has another name.
     */
    const val LOG_FILE_SUFFIX = ".thanos"

    /**
     * Paths of the finished log files of this process, oldest first; null before the SDK knows
     * its directory.
     */
    fun fetchLogFile(): Array<String>? {
        val context = ContextUtils.applicationContext ?: return null
        val dir = FileUtils.getThanosDir(context)?.let(::File) ?: return null
        return dir.listFiles { file -> file.isFile && file.name.endsWith(LOG_FILE_SUFFIX) }
            ?.sortedBy { it.name }
            ?.map { it.absolutePath }
            ?.toTypedArray()
    }

    /**
     * Deletes an uploaded log file; paths that are not finished log files are left alone.
     */
    fun deleteLogFile(path: String) {
        val file = File(path)
        if (file.isFile && file.name.endsWith(LOG_FILE_SUFFIX)) {
            file.delete()
        }
    }
}
