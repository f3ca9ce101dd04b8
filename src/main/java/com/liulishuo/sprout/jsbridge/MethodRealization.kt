/*
 * Answers a file lookup with a JSON string that holds the file's md5, or errorCode 3000 and a
 * message when no file is found. Paths starting with /data are checked as absolute paths, and any
 * other path is looked up as a relative name under four directories supplied as lambdas. Both
 * routes canonicalize the path and return an empty string when it leaves its allowed root, which
 * then fails the exists check.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject
import com.liulishuo.sprout.utils.Md5Util
import java.io.File
import java.io.IOException

class MethodRealization(
    private val phonicsDir: () -> String,
    private val patchDir: () -> String,
    private val themeDir: () -> String,
    private val fileDownloadDir: () -> String
) : IMethod {
    override fun callMethod(path: String): String {
        val poData = JsonObject()
        val checkingPath = if (path.startsWith("/data")) {
            dataFilePath(path)
        } else {
            resolveFilePath(path)
        }
        // An empty checkingPath gives File(""), which does not exist, so a rejected path ends in
        // the error branch.
        val fileCheck = File(checkingPath)
        if (fileCheck.exists()) {
            poData.addProperty("md5", Md5Util.fileMd5(File(checkingPath)))
            return poData.toString()
        } else {
            poData.addProperty("errorCode", 3000)
            poData.addProperty("errorMessage", "Required file $path$ is not existed")
            return poData.toString()
        }
    }

    /**
     * The search order is download, phonics, patch, theme, and the first existing file wins. The
     * directory lambdas are called again on every lookup.
     */
    private fun resolveFilePath(fileName: String): String {
        val downloadFile = fileInside(fileDownloadDir(), fileName)
        val phonicsFile = fileInside(phonicsDir(), fileName)
        val patchFile = fileInside(patchDir(), fileName)
        val themeFile = fileInside(themeDir(), fileName)
        return if (downloadFile != null && downloadFile.exists()) {
            downloadFile.absolutePath
        } else if (phonicsFile != null && phonicsFile.exists()) {
            phonicsFile.absolutePath
        } else if (patchFile != null && patchFile.exists()) {
            patchFile.absolutePath
        } else if (themeFile != null && themeFile.exists()) {
            themeFile.absolutePath
        } else {
            return ""
        }
    }

    private fun dataFilePath(path: String): String {
        // Canonicalizing collapses ".." and symlinks, so "/data/../etc/x" becomes "/etc/x" and is
        // rejected; "/dataX" also fails the "/data/" prefix check.
        val canonical = try {
            File(path).canonicalPath
        } catch (e: IOException) {
            return ""
        }
        return if (canonical.startsWith("/data/")) canonical else ""
    }

    /**
     * Returns the canonical file only if it is the base itself or lies under it. Adding the
     * separator stops base "/a/b" from accepting "/a/bc", and fileName "../c" resolves to "/a/c"
     * and gives null. IOException also gives null.
     */
    private fun fileInside(base: String, fileName: String): File? {
        return try {
            val root = File(base, "").canonicalFile
            val candidate = File(base, fileName).canonicalFile
            val prefix = if (root.path.endsWith(File.separator)) root.path else root.path + File.separator
            if (candidate.path == root.path || candidate.path.startsWith(prefix)) candidate else null
        } catch (e: IOException) {
            null
        }
    }


}
