/*
 * Default resolve returns LogHandler().createProxy(this), unchecked-cast to T.
 */
package com.liulishuo.sprout.base

import com.liulishuo.sprout.LogHandler

interface Loggable<T> {
    fun resolve() : T? = LogHandler().createProxy(this) as T
}
