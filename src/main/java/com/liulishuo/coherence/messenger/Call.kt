/*
 * Turns a call of a void interface method into a Message and back again, so that another process
 * can run it. On the sending side, proxy builds a Call for each method call and toMessage packs
 * it. On the receiving side, from unpacks it, and invoke runs it on a local implementation. Each
 * argument is written with a one-letter type tag, and getValue reads that tag to choose how to
 * restore the argument.
 */
package com.liulishuo.coherence.messenger

import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Parcelable
import java.io.Serializable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * One call of an interface method, as it travels in a [Message] between processes. Arguments may be
 * null, binders, maps with String keys (of any of these), Parcelables or Serializables; calls carry
 * no result back, so only methods without one can be sent.
 */
internal class Call(val className: String, val methodName: String, val args: List<Any?>, val from: String?) {

    /**
     * Arguments go under "a0", "a1" and so on, and the count goes beside them, so that from can
     * read them back in order.
     */
    fun toMessage(): Message = Message.obtain().apply {
        what = WHAT
        data = Bundle().apply {
            putString(KEY_CLASS, className)
            putString(KEY_METHOD, methodName)
            putString(KEY_FROM, from)
            putInt(KEY_ARGC, args.size)
            args.forEachIndexed { i, arg -> putValue("a$i", arg) }
        }
    }

    /** Runs this call on [target], an implementation of [clazz]. */
    fun invoke(clazz: Class<*>, target: Any) {
        // The method is matched by name and argument count only. Among overloads with the same
        // count, the first one clazz.methods lists is used.
        val method = clazz.methods.firstOrNull { it.name == methodName && it.parameterTypes.size == args.size }
            ?: throw NoSuchMethodException("$className.$methodName with ${args.size} arguments")
        try {
            method.invoke(target, *args.toTypedArray())
        } catch (e: InvocationTargetException) {
            // The method's own exception reaches the caller instead of the reflection wrapper.
            throw e.targetException
        }
    }

    companion object {
        /**
         * Only messages with this what value are read as calls; from returns null for all others.
         */
        private const val WHAT = 0x636f68
        private const val KEY_CLASS = "coherence.class"
        private const val KEY_METHOD = "coherence.method"
        private const val KEY_FROM = "coherence.from"
        private const val KEY_ARGC = "coherence.argc"

        /** The call [message] carries, its arguments read with [loader]; null for other messages. */
        fun from(message: Message, loader: ClassLoader?): Call? {
            if (message.what != WHAT) return null
            // Setting the loader lets Parcelable and Serializable arguments of the app's own
            // classes be read.
            val data = message.data.apply { classLoader = loader }
            val args = (0 until data.getInt(KEY_ARGC)).map { data.getValue("a$it", loader) }
            // A message without a class or method name is treated like a message that is not a
            // call.
            return Call(data.getString(KEY_CLASS) ?: return null, data.getString(KEY_METHOD) ?: return null, args, data.getString(KEY_FROM))
        }

        /**
         * An implementation of [clazz] that hands each call to [send]; [from] names the sending
         * process, read at each call.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> proxy(clazz: Class<T>, from: () -> String?, send: (Call) -> Unit): T =
            Proxy.newProxyInstance(clazz.classLoader, arrayOf(clazz)) { proxy, method, args ->
                if (method.declaringClass == Any::class.java) {
                    objectMethod(proxy, clazz, method, args)
                } else {
                    // A method with a result fails here, in the sender, before anything is sent.
                    require(method.returnType == Void.TYPE) { "${method.name} returns a value, which cannot be sent back" }
                    // Args is null for a method without parameters, so it is sent as an empty
                    // list.
                    send(Call(clazz.name, method.name, args?.toList() ?: emptyList(), from()))
                    null
                }
            } as T

        private fun objectMethod(proxy: Any, clazz: Class<*>, method: Method, args: Array<out Any?>?): Any = when (method.name) {
            "equals" -> proxy === args?.get(0)
            "hashCode" -> System.identityHashCode(proxy)
            else -> "${clazz.name} sender"
        }

        private fun Bundle.putValue(key: String, value: Any?) {
            val type = when (value) {
                null -> "n"
                is IBinder -> "b".also { putBinder(key, value) }
                is Map<*, *> -> "m".also {
                    putBundle(key, Bundle().apply {
                        // A map becomes a nested Bundle of key and value pairs. For example,
                        // mapOf("x" to 1) gives k0 = "x" and v0 = 1, tagged "s", since Integer is
                        // Serializable.
                        putInt(KEY_ARGC, value.size)
                        value.entries.forEachIndexed { i, (k, v) ->
                            putString("k$i", k as String)
                            putValue("v$i", v)
                        }
                    })
                }
                is Parcelable -> "p".also { putParcelable(key, value) }
                is Serializable -> "s".also { putSerializable(key, value) }
                else -> throw IllegalArgumentException("${value.javaClass.name} cannot be sent to another process")
            }
            // The tag is written for null too. Its "n" falls to the else branch of getValue, which
            // reads it back as null.
            putString("$key.type", type)
        }

        @Suppress("DEPRECATION")
        private fun Bundle.getValue(key: String, loader: ClassLoader?): Any? = when (getString("$key.type")) {
            "b" -> getBinder(key)
            "m" -> getBundle(key)?.let { map ->
                map.classLoader = loader
                // Every map comes back as a HashMap, whatever type was sent, and its values are
                // restored recursively.
                HashMap<String, Any?>().apply {
                    repeat(map.getInt(KEY_ARGC)) { put(map.getString("k$it")!!, map.getValue("v$it", loader)) }
                }
            }
            "p" -> getParcelable<Parcelable>(key)
            "s" -> getSerializable(key)
            else -> null
        }
    }
}
