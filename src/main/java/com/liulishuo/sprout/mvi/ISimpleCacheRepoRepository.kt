/*
 * Stores page states and plain string values by key, behind the view models' state cache.
 */
package com.liulishuo.sprout.mvi

import java.lang.reflect.Type

interface ISimpleCacheRepoRepository {
    suspend fun saveState(key: String, state: PageState)
    suspend fun loadState(key: String, type: Type): PageState?

    fun setCacheValue(key: String, value: String)
    fun getCacheValue(key: String, defaultValue: String): String
}
