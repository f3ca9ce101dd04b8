package com.liulishuo.lingococos2dx.aix.opengl

import android.opengl.EGLContext
import android.opengl.EGLSurface

/**
 * A wrapper for [EGLContext] in OpenGL.
 * Each [OpenGLContext] has a respective [eglCore] and manages one [eglSurface],
 * which it knows how to create/release.
 */
class OpenGLContext : IOpenGlContext {
    /**
     * A create method must run before anything else, or this lateinit access throws.
     */
    private lateinit var eglCore: EglCore
    private var eglSurface: EGLSurface? = null
    private var released = false

    /**
     * Start an OpenGLContext without a shared [EGLContext].
     */
    fun initWithDefaultContext() {
        createEglCore(null)
    }

    /**
     * Start an OpenGLContext sharing the given [EGLContext].
     */
    fun createEglCore(shareContext: EGLContext?) {
        eglCore = EglCore(shareContext, 0)
    }

    /**
     * Change current surface to this object's [eglSurface].
     */
    override fun makeCurrent() {
        // A surface must exist before binding, so fail early.
        if (eglSurface == null) throw NullPointerException("not create surface")
        eglCore.makeCurrent(eglSurface)
    }

    /**
     * Create [eglSurface] from [eglCore].
     */
    override fun createSurface() {
        eglSurface = eglCore.createSurface()
    }

    /**
     * Create [eglSurface] with the given size.
     */
    override fun createPbufferSurface(width: Int, height: Int) {
        // Replaces the reference, so release() only frees the most recently created surface.
        eglSurface = eglCore.createPbufferSurface(width, height)
    }

    /**
     * release the surface created by this object and the [EGLContext].
     */
    override fun release() {
        // The surface is released before the core that owns it.
        eglSurface?.let(eglCore::releaseSurface)
        eglCore.release()
        released = true
    }

    /**
     * indicate whether this object's [eglSurface] is the current surface.
     */
    override fun isSurfaceCurrent(): Boolean = eglCore.isCurrent(eglSurface)

    /**
     * return the [EGLContext] of [eglCore].
     */
    override fun getEglContext(): EGLContext = eglCore.getmEGLContext()
}
