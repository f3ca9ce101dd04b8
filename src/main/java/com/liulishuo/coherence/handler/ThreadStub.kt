package com.liulishuo.coherence.handler

import android.os.Handler
import android.os.Looper
import com.liulishuo.coherence.base.StubPostHead
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/**
 * Makes an interface's calls run on one thread: the stub posts each call to the looper's queue
 * (to its head for methods marked [StubPostHead]), so calls made from any thread run there one at a
 * time, in order. A call made on that thread runs at once; a method with a result waits for it.
 */
object ThreadStub {

    @JvmStatic
    fun <T> createInterface(clazz: Class<T>, looper: Looper, target: T): T {
        val handler = Handler(looper)
        @Suppress("UNCHECKED_CAST")
        return Proxy.newProxyInstance(clazz.classLoader, arrayOf(clazz)) { _, method, args ->
            when {
                method.declaringClass == Any::class.java || Looper.myLooper() == looper -> invoke(method, target, args)
                method.returnType == Void.TYPE -> {
                    val call = Runnable { invoke(method, target, args) }
                    if (method.isAnnotationPresent(StubPostHead::class.java)) handler.postAtFrontOfQueue(call)
                    else handler.post(call)
                    null
                }
                else -> FutureTask(Callable { invoke(method, target, args) }).also {
                    if (method.isAnnotationPresent(StubPostHead::class.java)) handler.postAtFrontOfQueue(it)
                    else handler.post(it)
                }.let { task ->
                    try {
                        task.get()
                    } catch (e: ExecutionException) {
                        throw e.cause ?: e
                    }
                }
            }
        } as T
    }

    private fun invoke(method: Method, target: Any?, args: Array<out Any?>?): Any? = try {
        method.invoke(target, *(args ?: emptyArray()))
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}
