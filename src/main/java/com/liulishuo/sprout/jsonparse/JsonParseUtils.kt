/*
 * Decides which types count as StrictKeeppable when CommonJsonHelper chooses between Moshi and
 * Gson.
 */
package com.liulishuo.sprout.jsonparse

import java.lang.reflect.Type
import kotlin.jvm.JvmStatic

object JsonParseUtils {

    private var strictKeeppableName = "com.liulishuo.sprout.jsonparse.StrictKeeppable"

    @JvmStatic
    fun isKeepableType(type: Type): Boolean {
        return try {
            // Non-Class types, such as parameterized types, throw on the cast and count as not
            // keepable.
            isKeepableClass(type as Class<*>)
        } catch (e: Exception) {
            false
        }

    }

    @JvmStatic
    fun isKeepableClass(classOfT: Class<*>): Boolean {
        // Only interfaces the class itself declares are compared by name; one inherited from a
        // superclass is not seen here, whereas the is-check in isStrictKeeppable does see it.
        val list = classOfT.interfaces
        if (!list.isNullOrEmpty()) {
            for (clazz in list) {
                if (clazz.getName() == strictKeeppableName) return true
            }
        }
        return false
    }

    @JvmStatic
    fun isStrictKeeppable(src: Any?): Boolean {
        return src is StrictKeeppable
    }


}
