/*
 * Sets up EGL entirely in the constructor: display, then config, then context, with any failing
 * step throwing IllegalStateException through check. Every surface made afterwards uses the one
 * chosen config. Callers create a surface, make it current before drawing, destroy it with
 * releaseSurface, and call release last. After release, the fields hold EGL's "no display/context"
 * values.
 */
package com.liulishuo.lingococos2dx.aix.opengl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface

/**
 * One EGL display connection and OpenGL ES 2 context, optionally sharing objects (textures) with
 * another context, plus the surfaces made for it. [OpenGLContext] wraps it.
 */
class EglCore(sharedContext: EGLContext?, @Suppress("UNUSED_PARAMETER") flags: Int) {

    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var mEGLContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var config: EGLConfig? = null

    init {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(display != EGL14.EGL_NO_DISPLAY) { "no EGL display" }
        val version = IntArray(2)
        // eglInitialize writes the major version into version[0] and the minor into version[1];
        // neither is read afterwards.
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize failed" }
        // Asks for 8 bits per RGBA channel and a config usable for both pbuffer and window
        // surfaces, so later surfaces of either kind fit it.
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT or EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE
        )
        // Only one config is requested; count[0] of zero means nothing matched.
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
            "no EGL config"
        }
        config = configs[0]
        // With a shared context, this context can use that context's textures; EGL_NO_CONTEXT
        // makes it stand alone. The attribute list asks for an ES 2 client.
        mEGLContext = EGL14.eglCreateContext(
            display, config, sharedContext ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        checkError("eglCreateContext")
    }

    fun getmEGLContext(): EGLContext = mEGLContext

    /** An offscreen surface for work that draws nowhere visible. */
    fun createSurface(): EGLSurface = createPbufferSurface(1, 1)

    fun createPbufferSurface(width: Int, height: Int): EGLSurface {
        val surface = EGL14.eglCreatePbufferSurface(
            display, config,
            intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE), 0
        )
        checkError("eglCreatePbufferSurface")
        return surface
    }

    /**
     * The same surface becomes both the draw and the read target.
     */
    fun makeCurrent(surface: EGLSurface?) {
        check(EGL14.eglMakeCurrent(display, surface, surface, mEGLContext)) { "eglMakeCurrent failed" }
    }

    /**
     * True only when this context is current on the calling thread and the given surface is its
     * draw surface.
     */
    fun isCurrent(surface: EGLSurface?): Boolean =
        mEGLContext == EGL14.eglGetCurrentContext() &&
            surface == EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)

    fun releaseSurface(surface: EGLSurface) {
        EGL14.eglDestroySurface(display, surface)
    }

    /**
     * Unbinds the context from this thread before destroying it, then resets the fields so a
     * second call skips the EGL calls. Surfaces are not destroyed here; each goes through
     * releaseSurface.
     */
    fun release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroyContext(display, mEGLContext)
            EGL14.eglReleaseThread()
        }
        display = EGL14.EGL_NO_DISPLAY
        mEGLContext = EGL14.EGL_NO_CONTEXT
        config = null
    }

    /**
     * Turns EGL's last error into an exception naming the call and showing the error code in hex.
     */
    private fun checkError(what: String) {
        val error = EGL14.eglGetError()
        check(error == EGL14.EGL_SUCCESS) { "$what: EGL error 0x${Integer.toHexString(error)}" }
    }
}
