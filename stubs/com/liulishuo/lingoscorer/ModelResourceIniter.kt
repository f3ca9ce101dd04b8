// Stand-in for the maker's speech-scoring library (ModelResourceIniter): no registry serves it,
// and its native engine is not available. Written from the app's calls.
package com.liulishuo.lingoscorer

import java.io.File

/**
 * Loads the scorer's shared resource file. There is no engine to hand it to, so loading only
 * checks that the file is there and readable.
 */
object ModelResourceIniter {

    /** 0 when [path] is a readable file, -1 otherwise. */
    @JvmStatic
    fun load(path: String): Int {
        val file = File(path)
        return if (file.isFile && file.canRead()) 0 else -1
    }
}
