package com.liulishuo.sprout.mvi

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's page cache: the last state of each page that asked for one (as JSON, read back with the
 * state's class), and single values such as the launch URL from the navigation data. It is a cache,
 * kept apart from the preferences. View models reach it without a context, so it takes the
 * process's application from the framework (as AppUtil does for the process name); without one
 * (before the application started) nothing is kept.
 */
object SimpleCacheRepoRepository : ISimpleCacheRepoRepository {

    private const val STORE_NAME = "sprout.page_cache"
    private const val STATE_PREFIX = "state_"

    private val gson = Gson()

    @Volatile
    private var application: Context? = null

    private fun application(): Context? = application ?: runCatching {
        Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as? Context
    }.getOrNull()?.also { application = it }

    private fun store(): SharedPreferences? =
        application()?.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)

    override suspend fun saveState(key: String, state: PageState) {
        withContext(Dispatchers.IO) {
            store()?.edit()?.putString(STATE_PREFIX + key, gson.toJson(state))?.apply()
        }
    }

    /** Null when nothing is stored under [key] or the stored text no longer reads as [type]. */
    override suspend fun loadState(key: String, type: Type): PageState? =
        withContext(Dispatchers.IO) {
            val json = store()?.getString(STATE_PREFIX + key, null) ?: return@withContext null
            try {
                gson.fromJson<Any>(json, type) as? PageState
            } catch (e: Exception) {
                null
            }
        }

    override fun setCacheValue(key: String, value: String) {
        store()?.edit()?.putString(key, value)?.apply()
    }

    override fun getCacheValue(key: String, defaultValue: String): String =
        store()?.getString(key, defaultValue) ?: defaultValue
}
