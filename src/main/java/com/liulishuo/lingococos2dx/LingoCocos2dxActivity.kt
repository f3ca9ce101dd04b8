/*
 * Base Cocos2d-x activity that attaches itself to CocosContext for its lifetime, receives native
 * reports, and gives its GL view a custom context factory. The factory first builds a separate
 * context through OpenGlManager, bound to a 1x1 pbuffer and made current. It then creates the
 * view's GLES 2 context sharing objects with that one, and destroyContext tears both down.
 */
package com.liulishuo.lingococos2dx

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.os.Bundle

import com.liulishuo.lingococos2dx.aix.opengl.IOpenGlContext
import com.liulishuo.lingococos2dx.aix.opengl.OpenGlManager
import com.liulishuo.lingococos2dx.aix.utils.NativeCall

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay

import org.cocos2dx.lib.Cocos2dxActivity
import org.cocos2dx.lib.Cocos2dxGLSurfaceView

@NativeCall
abstract class LingoCocos2dxActivity : Cocos2dxActivity(), LingoCocos2dxHelper.CocosReport {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, mirrored by detach after super.onDestroy.
        CocosContext.attach(this)
        LingoCocos2dxHelper.setCocosReport(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        CocosContext.detach(this)
    }

    override fun onCreateView(): Cocos2dxGLSurfaceView {
        return super.onCreateView().apply {
            setEGLContextFactory(DefaultContextFactory())
        }
    }


    private inner class DefaultContextFactory : GLSurfaceView.EGLContextFactory {

        /**
         * Set by createContext; destroyContext assumes createContext has already run.
         */
        private lateinit var manager: IOpenGlContext
        override fun createContext(egl: EGL10, display: EGLDisplay, config: EGLConfig): EGLContext {
            CocosLog.i("GLSurfaceView.EGLContextFactory", "createContext")
            // The pbuffer and makeCurrent must happen before eglCreateContext below, because the
            // share context passed there is whatever is current on this thread.
            manager = OpenGlManager.createContext().apply {
                createPbufferSurface(1, 1)
                makeCurrent()
                CocosContext.checkOpenGLError()
            }
            // Client version 2, shared with the current context
            val attribList = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE)
            return egl.eglCreateContext(
                display, config, egl.eglGetCurrentContext(), attribList
            )
        }

        override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
            egl.eglDestroyContext(display, context)
            // The manager's context is released only after the view's context that shared with it
            // is destroyed.
            manager.release()
            CocosContext.checkOpenGLError()
            CocosLog.i("GLSurfaceView.EGLContextFactory", "destroyContext")
        }

    }


}
