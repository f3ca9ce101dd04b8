package com.liulishuo.lingococos2dx.jni_utils

import com.liulishuo.lingococos2dx.aix.utils.NativeCall

/**
 * Base of the objects the game's native code creates: native code hands over its peer with
 * [createFromNative], and the object answers it through [JniManager] with callbacks (the answer
 * to one native call) and flows (events). Until a peer is set, and after [destroyFromNative],
 * nothing is sent.
 */
@NativeCall
open class JniProxy {

    @Volatile
    private var nativeObj: Long = 0L

    @NativeCall
    open fun createFromNative(nativeObj: Long) {
        this.nativeObj = nativeObj
    }

    @NativeCall
    open fun destroyFromNative() {
        nativeObj = 0L
    }

    open fun <T : Any> jniCallbackSuccess(key: String, data: T) {
        send(data) { obj, type, bundle -> JniManager.dispatchFunctionCallbackSucceed(obj, key, type, bundle) }
    }

    /** A success that carries no data. */
    fun jniCallbackSuccess(key: String) {
        jniCallbackSuccess(key, "")
    }

    open fun <T : Any> jniCallbackFail(key: String, data: T) {
        send(data) { obj, type, bundle -> JniManager.dispatchFunctionCallbackFail(obj, key, type, bundle) }
    }

    open fun <T : Any> jniFlow(key: String, data: T) {
        send(data) { obj, type, bundle -> JniManager.dispatchFlow(obj, key, type, bundle) }
    }

    /** The data is built only when it is sent. */
    open fun <T : Any> jniFlow(key: String, dataBuilder: () -> T) {
        if (nativeObj == 0L) return
        send(dataBuilder()) { obj, type, bundle -> JniManager.dispatchFlow(obj, key, type, bundle) }
    }

    private fun send(data: Any, dispatch: (Long, Int, Any) -> Unit) {
        val obj = nativeObj
        if (obj == 0L) return
        dispatch(obj, dataTypeOf(data), data)
    }

    companion object {
        /** How native code reads the data it is handed. */
        const val TYPE_STRING = 0
        const val TYPE_INT = 1
        const val TYPE_LONG = 2
        const val TYPE_FLOAT = 3
        const val TYPE_DOUBLE = 4
        const val TYPE_BOOL = 5
        const val TYPE_BUNDLE = 6
        const val TYPE_OBJECT = 7

        private fun dataTypeOf(data: Any): Int = when (data) {
            is String -> TYPE_STRING
            is Int -> TYPE_INT
            is Long -> TYPE_LONG
            is Float -> TYPE_FLOAT
            is Double -> TYPE_DOUBLE
            is Boolean -> TYPE_BOOL
            is JniBundle -> TYPE_BUNDLE
            else -> TYPE_OBJECT
        }
    }
}
