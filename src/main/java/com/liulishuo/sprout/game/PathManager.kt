package com.liulishuo.sprout.game

import android.content.Context
import com.liulishuo.sprout.utils.SproutLog
import java.io.File

/**
 * Where the game's files live on this device: one root under the app's files directory holding
 * the game bundles ("star-gate", "phonics", "aix"), the course resources, patches, themes and the
 * user's data. [GameActivity] sets it up before the engine starts; the scorer reads the course
 * directory through [searchPathProvider].
 */
object PathManager {

    /** The single instance, for callers that reach it as `PathManager.instance`. */
    @JvmStatic
    val instance: PathManager
        get() = this

    @Volatile
    private var root: File? = null

    /** The directories below the game root. */
    class PathInfo(private val root: File) {
        fun getRootPath(): String = root.absolutePath
        fun getCourseDirPath(): String = dir("course")
        fun getPatchDirPath(): String = dir("patch")
        fun getThemeDirPath(): String = dir("theme")
        fun getUserDataDirPath(): String = dir("user_data")

        private fun dir(name: String): String = File(root, name).apply { mkdirs() }.absolutePath
    }

    /** Creates the game root under the app's files directory. */
    @JvmStatic
    fun setup(context: Context) {
        root = File(context.filesDir, "game").apply { mkdirs() }
        SproutLog.i("PathManager", "setup root = ${root?.absolutePath}")
    }

    @JvmStatic
    fun getPathInfo(): PathInfo {
        val dir = root ?: throw IllegalStateException("PathManager.setup has not run")
        return PathInfo(dir)
    }

    fun searchPathProvider(): PathInfo = getPathInfo()
}

/**
 * Checks the game root before the engine reads it: a file standing where a bundle directory
 * belongs (left by an interrupted unzip) is removed, so the bundle is fetched again.
 */
fun verifyGameFiles(context: Context) {
    val root = File(PathManager.getPathInfo().getRootPath())
    listOf("star-gate", "phonics", "aix").forEach { name ->
        val bundle = File(root, name)
        if (bundle.exists() && !bundle.isDirectory) {
            SproutLog.w("PathManager", "remove broken bundle ${bundle.absolutePath} (${context.packageName})")
            bundle.delete()
        }
    }
}
