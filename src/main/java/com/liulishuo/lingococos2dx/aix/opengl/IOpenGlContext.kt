/*
 * Abstracts an EGL context: create a surface or a sized pbuffer surface before makeCurrent, then
 * release.
 */
package com.liulishuo.lingococos2dx.aix.opengl

import android.opengl.EGLContext

interface IOpenGlContext {
    fun isSurfaceCurrent(): Boolean
    fun getEglContext(): EGLContext
    fun createSurface()
    fun createPbufferSurface(width: Int, height: Int)
    fun makeCurrent()
    fun release()
}
