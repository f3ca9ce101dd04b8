package com.liulishuo.sprout.game

import android.content.Context
import com.liulishuo.lingococos2dx.LingoCocos2dxHelper
import com.liulishuo.sprout.utils.SproutLog
import java.io.File
import java.io.FileNotFoundException

/**
 * Where the game's files live on this device: one root under the app's files directory holding
 * the game bundles ("star-gate", "phonics", "aix"), the course resources, patches, themes and the
 * user's data. [GameActivity] sets it up before the engine starts; the scorer reads the course
 * directory through [searchPathProvider]. It is also the game's [SearchPathManager]: the script
 * switches games and asks for its patch directory through [SearchPathJsBridge].
 */
object PathManager : SearchPathManager {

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

    /**
     * The engine looks for the game's files first in its patch (hot-fix) directory, then in the
     * course, theme and user data directories; earlier games' paths are cleared.
     */
    override fun switchGame(name: String, context: Context) {
        if (root == null) setup(context)
        val provider = getSearchPathProvider()
        val paths = listOf(
            File(provider.getPatchAssetsDir(), name).absolutePath,
            provider.getCourseDir(),
            provider.getThemeAssetsDir(),
            provider.getUserDataDir()
        )
        SproutLog.i("PathManager", "switchGame $name, search paths = $paths")
        LingoCocos2dxHelper.clearSearchPath()
        paths.forEach { LingoCocos2dxHelper.addSearchPathBack(it) }
    }

    /**
     * Answers the game's patch directory under the patch root. Without [autoCreatePath] it must
     * already exist; a directory without a `project.manifest` gets [defaultProjectManifestJson].
     * Any file failure goes to onError.
     */
    override fun requestPatchPath(
        context: Context,
        gameName: String,
        autoCreatePath: Boolean,
        defaultProjectManifestJson: String,
        callback: SearchPathManager.PatchPathCallback
    ) {
        try {
            if (root == null) setup(context)
            val dir = File(getSearchPathProvider().getPatchAssetsDir(), gameName)
            if (!dir.isDirectory && !(autoCreatePath && dir.mkdirs())) {
                throw FileNotFoundException(dir.absolutePath)
            }
            val manifest = File(dir, "project.manifest")
            if (!manifest.exists()) {
                manifest.writeText(defaultProjectManifestJson)
            }
            callback.onSuccess(dir.absolutePath)
        } catch (e: Exception) {
            SproutLog.e("PathManager", "requestPatchPath $gameName", e)
            callback.onError(SearchPathManager.GetPatchStoragePathException(e))
        }
    }

    /** The directories of [getPathInfo], read again on every call. */
    override fun getSearchPathProvider(): SearchPathProvider = PathProvider(
        { getPathInfo().getCourseDirPath() },
        { getPathInfo().getPatchDirPath() },
        { getPathInfo().getThemeDirPath() },
        { getPathInfo().getUserDataDirPath() }
    )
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
