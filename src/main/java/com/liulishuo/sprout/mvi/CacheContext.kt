/*
 * Contract for objects that expose a reflection Type through a read-only property.
 */
package com.liulishuo.sprout.mvi

import java.lang.reflect.Type

interface CacheContext {
    val type: Type
}
