/*
 * An LRU cache keyed by class that fills each miss with the class's canonical name.
 */
package com.liulishuo.thanos.user.behavior

import android.util.LruCache

internal class ClassNameCache(maxSize: Int) : LruCache<Class<*>, String>(maxSize) {
    override fun create(klass: Class<*>) = klass.canonicalName
}
