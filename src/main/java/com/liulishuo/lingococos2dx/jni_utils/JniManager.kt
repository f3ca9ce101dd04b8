/*
 * Bridges native code and the app in both directions. Three external functions pass success,
 * failure and flow results back to native code, each addressed by a native handle, a key, a data
 * type and a bundle. Native log calls are forwarded to a single LogProxy installed with
 * setLogProxy. Until a proxy is set, every jniLog call silently does nothing. loadClass resolves
 * class names through the main thread's context class loader.
 */
package com.liulishuo.lingococos2dx.jni_utils

import android.os.Looper
import android.util.Log

import com.liulishuo.lingococos2dx.aix.utils.NativeCall

import kotlin.jvm.JvmStatic

/**
 * Kotlin 版本的 Jni 交互管理类
 */
@NativeCall
class JniManager {

    companion object {
        @JvmStatic external fun dispatchFunctionCallbackSucceed(nativeObj: Long, key: String, dataType: Int, bundle: Any)

        @JvmStatic external fun dispatchFunctionCallbackFail(nativeObj: Long, key: String, dataType: Int, bundle: Any)

        @JvmStatic external fun dispatchFlow(nativeObj: Long, key: String, dataType: Int, bundle: Any)

        interface LogProxy {
            fun i(tag: String, msg: String)
            fun w(tag: String, msg: String)
            fun d(tag: String, msg: String)
            fun e(tag: String, msg: String)
            fun v(tag: String, msg: String)
        }

        /**
         * Only one proxy is held, so a later setLogProxy call replaces the earlier one for all
         * jniLog methods.
         */
        private var proxy: LogProxy? = null

        @JvmStatic fun jniLogI(tag: String, value: String) {
            proxy?.i(tag, value)
        }

        @JvmStatic fun jniLogW(tag: String, value: String) {
            proxy?.w(tag, value)
        }

        @JvmStatic fun jniLogD(tag: String, value: String) {
            proxy?.d(tag, value)
        }

        @JvmStatic fun jniLogE(tag: String, value: String) {
            proxy?.e(tag, value)
        }

        @JvmStatic fun jniLogV(tag: String, value: String) {
            proxy?.v(tag, value)
        }

        /**
         * 通过主线程的 ContextClassLoader 加载 class 对象
         */
        @JvmStatic @Throws(ClassNotFoundException::class)
        fun loadClass(name: String): Class<*> {
            Log.i("loadClass", name)
            // Taking the loader from the main thread makes the lookup independent of whichever
            // thread invokes loadClass.
            val threadClassLoader = Looper.getMainLooper().thread.contextClassLoader
            val value = threadClassLoader.loadClass(name)
            if (value == null) {
                proxy?.e("custom load class", "load error $name")
            }
            return value
        }

        fun setLogProxy(logProxy: LogProxy) {
            proxy = logProxy
        }
    }
}
