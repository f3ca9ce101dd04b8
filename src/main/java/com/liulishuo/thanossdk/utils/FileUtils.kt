/*
 * Manages the SDK's private storage under the app's files directory: it creates and caches the
 * per-process, crash-proto and custom-crash folders on first use, measures folder sizes, and reads
 * and writes raw byte files. Each folder getter stores its path only once the folder exists or has
 * just been created, so a failed mkdirs is retried on the next call. getThanosDirSize and
 * writeByteArray2CrashFile read fields that getThanosDir and getCrashProtoDir fill, so those
 * getters must run first. From API 26 sizes come from a java.nio walk; below that they come from a
 * File recursion.
 */
package com.liulishuo.thanossdk.utils

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

object FileUtils {

    private const val TAG = "FileUtils"


    private var customCrashDir: String? = null

    /**
     * Measures the shared "thanos" root rather than this process's subfolder, so every process's
     * subfolder is counted. Returns null until getThanosDir has run.
     */
    fun getThanosDirSize(): Long? {
        return thanosDirFile?.let { getFileFolderSize(it) }
    }

    private var thanosDir: String? = null
    private var thanosDirFile: File? = null
    /**
     * Builds files/thanos/<resolved process name>, for example files/thanos/main for the main
     * process. The root File is stored even if creating the subfolder fails.
     */
    fun getThanosDir(context: Context): String? {
        try {
            if (thanosDir == null) {
                thanosDirFile = getThanosRootDir(context)
                val dir = File(thanosDirFile, ThanosNameUtils.resolveProcessName(context))
                if (!dir.exists()) {
                    if (dir.mkdirs()) {
                        thanosDir = dir.absolutePath
                    }
                } else {
                    thanosDir = dir.absolutePath
                }
            }
        } catch (e: Exception) {
            ThanosSelfLog.e(TAG) { e.message }
        }
        return thanosDir
    }

    private fun getThanosRootDir(context: Context): File {
        return File(context.filesDir, "thanos")
    }

    private var crashProtoDir: String? = null
    fun getCrashProtoDir(context: Context): String? {
        if (crashProtoDir != null) return crashProtoDir
        try {
            val dir = File(context.filesDir, "crash_proto")
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    crashProtoDir = dir.absolutePath
                }
            } else {
                crashProtoDir = dir.absolutePath
            }
        } catch (e: Exception) {
            ThanosSelfLog.e(TAG) { e.message }
        }
        return crashProtoDir
    }

    /**
     * Returns the cached path without touching the disk, so it is null until getCrashProtoDir has
     * succeeded.
     */
    fun getCrashProtoDirPath(): String? {
        return crashProtoDir
    }

    /**
     * Uses the same create-and-cache steps as getCrashProtoDir, for the "custom_crash_dump"
     * folder.
     */
    fun getCustomCrashDir(context: Context): String? {
        if (customCrashDir != null) return customCrashDir
        try {
            val dir = File(context.filesDir, "custom_crash_dump")
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    customCrashDir = dir.absolutePath
                }
            } else {
                customCrashDir = dir.absolutePath
            }
        } catch (e: Exception) {
            ThanosSelfLog.e(TAG) { e.message }
        }
        return customCrashDir
    }

    /**
     * Adds up the size reported for each non-directory entry under f, and folders themselves add
     * nothing. Entries that fail are printed and skipped, so the walk always continues. The
     * AtomicLong is a mutable total that the anonymous visitor can update.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun computeSizeWithWalk(f: File): Long {
        val p = f.toPath()
        val al = AtomicLong(0)
        try {
            Files.walkFileTree(p, object : SimpleFileVisitor<Path>() {
                override fun postVisitDirectory(dir: Path, e: IOException?): FileVisitResult {
                    if (e != null) println("had trouble traversing: $dir ($e)")
                    // ignore errors traversing a folder
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    al.addAndGet(attrs.size())
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                    println("skipped: $file ($exc)")
                    // Skip folders that can't be traversed
                    return FileVisitResult.CONTINUE
                }

            })
        } catch (e: IOException) {
            throw AssertionError("walkFileTree will not throw IOException if the FileVisitor does not")
        }
        return al.get()
    }

    /**
     * Used on API levels without java.nio.file. It adds the lengths of files and recurses into
     * subfolders. A folder whose listing returns null counts as 0, and so does a path that is
     * neither a file nor a folder.
     */
    private fun computeSizeRecursive(f: File): Long {
        f.canonicalPath
        var total: Long = 0
        if (f.isDirectory) {
            val files = f.listFiles()
            if (files != null) { // null if security restricted
                for (child in files) { // recurse!
                    total += if (child.isFile) child.length() else computeSizeRecursive(child)
                }
            } // skip folders we don't have permission to read
        } else if (f.isFile) {
            total += f.length()
        }
        return total
    }

    fun getFileFolderSize(dir: File): Long {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) computeSizeRecursive(dir) else computeSizeWithWalk(
            dir
        )
    }

    /**
     * Only builds the path; the file is not created here.
     */
    fun getThanosInfoFile(context: Context): File {
        return File(context.filesDir, "thanos-info.tmp")
    }

    /**
     * Returns null when the file is missing or reading throws, and an empty array for an empty
     * file.
     */
    fun readFile2ByteArray(path: String): ByteArray? {
        var bytes: ByteArray? = null
        val file = File(path)
        if (file.exists()) {
            try {
                bytes = file.readBytes()
            } catch (e: Exception) {

                ThanosSelfLog.e(TAG) { e.message }
            }
        }

        return bytes
    }

    /**
     * Writes into crashProtoDir, so getCrashProtoDir must have set it first. Each call builds a
     * new name from a random UUID plus a time suffix, ending in .thanosCrash. A null array still
     * creates an empty file, and errors are only logged.
     */
    fun writeByteArray2CrashFile(bytes: ByteArray?) {
        try {
            val filePath = "$crashProtoDir${File.separator}" +
                    "${UUID.randomUUID()}${TimeUtils.getTimeSuffix()}.thanosCrash"
            val file = File(filePath)
            ThanosSelfLog.d(TAG) { "filePath= ${file.absolutePath}" }
            if (!file.exists()) {
                if (file.createNewFile() && bytes != null) {
                    file.writeBytes(bytes)
                }
            } else {
                bytes?.let {
                    file.writeBytes(bytes)
                }
            }
        } catch (e: Exception) {
            ThanosSelfLog.e(TAG) { e.message }
        }
    }
}
