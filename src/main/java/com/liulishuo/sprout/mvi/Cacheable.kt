/*
 * Contract for values that can produce a cache copy and report whether they are cached.
 */
package com.liulishuo.sprout.mvi

interface Cacheable {

    fun copyCache(): Cacheable

    fun isCache(): Boolean
}
