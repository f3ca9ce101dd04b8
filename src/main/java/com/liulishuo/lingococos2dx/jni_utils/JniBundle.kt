/*
 * Carries string-keyed values between Kotlin and native code in one private map. Kotlin code fills
 * a bundle through of. Native code reads it through the static accessors, which take the bundle as
 * Any, cast it back to JniBundle and then cast the stored value to the requested type.
 */
package com.liulishuo.lingococos2dx.jni_utils

import com.liulishuo.lingococos2dx.aix.utils.NativeCall

import kotlin.jvm.JvmStatic

/**
 * 以键值对形式在 Kotlin 与本地代码之间传递数据的容器。
 */
@NativeCall
class JniBundle {

    /**
     * Values are non-null Any, so a null can only come back from getObj for an absent key.
     */
    private val mapData = HashMap<String, Any>()

    companion object {
        @JvmStatic fun getInt(bundle: Any, key: String): Int {
            // The typed getters throw when the key is missing or holds another type; for example,
            // a key storing 3L read with getInt fails the cast.
            return (bundle as JniBundle).mapData[key] as Int
        }

        @JvmStatic fun getFloat(bundle: Any, key: String): Float {
            return (bundle as JniBundle).mapData[key] as Float
        }

        @JvmStatic fun getDouble(bundle: Any, key: String): Double {
            return (bundle as JniBundle).mapData[key] as Double
        }

        @JvmStatic fun getLong(bundle: Any, key: String): Long {
            return (bundle as JniBundle).mapData[key] as Long
        }

        @JvmStatic fun getString(bundle: Any, key: String): String {
            return (bundle as JniBundle).mapData[key] as String
        }

        @JvmStatic fun getBool(bundle: Any, key: String): Boolean {
            return (bundle as JniBundle).mapData[key] as Boolean
        }

        @JvmStatic fun getObj(bundle: Any, key: String): Any? {
            return (bundle as JniBundle).mapData[key]
        }

        @JvmStatic fun getObjectArray(bundle: Any, key: String): Array<*> {
            return (bundle as JniBundle).mapData[key] as Array<*>
        }

        @JvmStatic fun clear(bundle: Any) {
            (bundle as JniBundle).mapData.clear()
        }

        /**
         * 一种构建JniBundle的快捷方法
         */
        fun of(vararg pairs: Pair<String, Any>): JniBundle {
            val bundle = JniBundle()
            // toMap keeps the last value for a repeated key, so of("a" to 1, "a" to 2) stores 2
            // under "a".
            bundle.mapData.putAll(pairs.toMap())

            return bundle
        }
    }
}
