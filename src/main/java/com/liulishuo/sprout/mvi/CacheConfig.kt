/*
 * Pairs the storage key with the page state class to cache.
 */
package com.liulishuo.sprout.mvi

import com.liulishuo.sprout.jsonparse.StrictKeeppable
import kotlin.reflect.KClass

data class CacheConfig(
    val cacheKey: String,
    val kClazz: KClass<*>
): StrictKeeppable
