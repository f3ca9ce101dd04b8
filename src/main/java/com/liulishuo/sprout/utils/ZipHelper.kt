package com.liulishuo.sprout.utils

import java.io.File
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.FileHeader

/**
 * Unpacks downloaded archives (game packages, patches, themes) with zip4j. An entry that would
 * land outside the output directory fails the whole archive.
 */
object ZipHelper {

    /** Reports the progress of [unzip] with a listener; every call comes on the unzipping thread. */
    interface ProgressListener {
        fun onStart()
        /** Percent of entries unpacked, 0 to 100. */
        fun onProgress(progress: Int)
        fun onError(e: Exception?)
        fun onCompleted()
    }

    /** Unpacks [zipPath] into [outputDir]; false when the archive (or either path) is missing or broken. */
    @JvmStatic
    fun unzip(zipPath: String?, outputDir: String?): Boolean = try {
        extract(zipPath, outputDir, null)
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Unpacks [zipPath] into [outputDir] and writes the list of its files with their sizes to
     * [verifyFilePath], which later checks of the unpacked files read (see UnZipVerifier).
     */
    @JvmStatic
    fun unzip(zipPath: String?, outputDir: String?, verifyFilePath: String): Boolean = try {
        val zipFile = extract(zipPath, outputDir, null)
        generateVerifyFile(verifyFilePath, zipFile)
    } catch (e: Exception) {
        false
    }

    /** Unpacks [zipPath] into [outputDir], telling [listener] how far it got; it does not throw. */
    @JvmStatic
    fun unzip(zipPath: String?, outputDir: String?, listener: ProgressListener) {
        try {
            listener.onStart()
            extract(zipPath, outputDir, listener)
            listener.onCompleted()
        } catch (e: Exception) {
            listener.onError(e)
        }
    }

    private fun extract(zipPath: String?, outputDir: String?, listener: ProgressListener?): ZipFile {
        requireNotNull(zipPath) { "no archive" }
        requireNotNull(outputDir) { "no output directory" }
        val zipFile = ZipFile(zipPath)
        if (!zipFile.isValidZipFile) throw IllegalArgumentException("not a zip file: $zipPath")
        val out = File(outputDir)
        out.mkdirs()
        val outPath = out.canonicalPath + File.separator
        val headers = zipFile.fileHeaders.map { it as FileHeader }
        headers.forEachIndexed { index, header ->
            val target = File(out, header.fileName).canonicalPath
            if (!target.startsWith(outPath) && target != out.canonicalPath) {
                throw SecurityException("zip entry outside the output directory: ${header.fileName}")
            }
            zipFile.extractFile(header, out.absolutePath)
            listener?.onProgress((index + 1) * 100 / headers.size)
        }
        return zipFile
    }
}
