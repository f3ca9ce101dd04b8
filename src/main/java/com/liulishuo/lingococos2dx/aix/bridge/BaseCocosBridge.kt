package com.liulishuo.lingococos2dx.aix.bridge

import com.liulishuo.lingococos2dx.CocosContext
import com.liulishuo.lingococos2dx.CocosLog
import com.liulishuo.lingococos2dx.jni_utils.JniProxy

/**
 * Moves every JniProxy callback and flow message onto the Cocos thread before sending it. The
 * overridden calls queue through runInCocosThread. The extra jniFlowDirect and jniFlowCanDrop use
 * the direct and can-ignore variants, and jniFlowCanDrop returns that variant's Boolean. Creation
 * and destruction from native are logged after the base handling.
 */
open class BaseCocosBridge : JniProxy() {
    override fun <T: Any> jniCallbackFail(key: String, data: T) {
        CocosContext.runInCocosThread {
            super.jniCallbackFail(key, data)
        }
    }

    override fun <T: Any> jniCallbackSuccess(key: String, data: T) {
        CocosContext.runInCocosThread {
            super.jniCallbackSuccess(key, data)
        }
    }

    override fun <T: Any> jniFlow(key: String, data: T) {
        CocosContext.runInCocosThread {
            super.jniFlow(key, data)
        }
    }

    fun <T: Any> jniFlowDirect(key: String, data: T) {
        CocosContext.runInCocosThreadDirect {
            super.jniFlow(key, data)
        }
    }

    /**
     * Returns whatever runInCocosThreadCanIgnore reports, so callers can tell whether the message
     * was taken.
     */
    fun <T: Any> jniFlowCanDrop(key: String, data: T): Boolean {
        return CocosContext.runInCocosThreadCanIgnore {
            super.jniFlow(key, data)
        }
    }

    /**
     * The builder is handed to the base call inside the lambda, so the data is built on the Cocos
     * thread rather than by the caller.
     */
    override fun <T : Any> jniFlow(key: String, dataBuilder: () -> T) {
        CocosContext.runInCocosThread {
            super.jniFlow(key, dataBuilder)
        }
    }

    fun <T: Any> jniFlowCanDrop(key: String, dataBuilder: () -> T): Boolean {
        return CocosContext.runInCocosThreadCanIgnore {
            super.jniFlow(key, dataBuilder)
        }
    }

    override fun destroyFromNative() {
        super.destroyFromNative()
        CocosLog.i("BaseCocosBridge", "destroyFromNative $this")
    }

    override fun createFromNative(nativeObj: Long) {
        super.createFromNative(nativeObj)
        CocosLog.i("BaseCocosBridge", "createFromNative $this")
    }
}
