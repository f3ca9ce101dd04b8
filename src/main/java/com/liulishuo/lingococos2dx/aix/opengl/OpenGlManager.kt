package com.liulishuo.lingococos2dx.aix.opengl

import android.util.Log

/**
 * [OpenGlManager] to support multiples surfaces in one process.
 */
object OpenGlManager {

    private var baseContext: OpenGLContext? = null

    /**
     * create a new [OpenGLContext] sharing the [EGLContext] of the base context, which is created if missing.
     */
    @Synchronized
    fun createContext(): IOpenGlContext {
        // The base is created lazily once, and every later context shares its EGL objects.
        if (baseContext == null) {
            Log.i("OpenGlManager", "create new base openGL context")
            baseContext = OpenGLContext().apply {
                initWithDefaultContext()
            }
        }
        return OpenGLContext().apply {
            // The non-null assertion holds because both methods synchronize on this object.
            createEglCore(baseContext!!.getEglContext())
        }
    }

    /**
     * release the base context.
     */
    @Synchronized
    fun release() {
        baseContext?.release()
        // Cleared so the next createContext builds a fresh base.
        baseContext = null
    }

}
