// Stand-in for the maker's "brick" utility library (util.FileHelper): no registry serves it.
// Written from the app's calls: the UMS uploader deletes sent or broken pending files with it.
package com.liulishuo.brick.util

import java.io.File

/**
 * File helpers the UMS uploader uses to drop pending upload files.
 */
object FileHelper {

    /**
     * Deletes the file or directory (with its contents) at [path]. Returns true when nothing is
     * left there afterwards, including when there was nothing to delete.
     */
    @JvmStatic
    fun deleteFile(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val file = File(path)
        if (!file.exists()) return true
        return file.deleteRecursively()
    }
}
