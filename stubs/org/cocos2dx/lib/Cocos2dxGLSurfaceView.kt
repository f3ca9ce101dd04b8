// Stand-in for Cocos2d-x's Cocos2dxGLSurfaceView, with the app's non-stock LifeListener:
// Cocos2d-x is not served by any registry. Written from the app's callers (setLifeListener,
// LifeListener, queueEvent through GLSurfaceView).
package org.cocos2dx.lib

import android.content.Context
import android.opengl.GLSurfaceView

/**
 * The view the game is drawn into. It is a plain GLSurfaceView: the stand-in renderer that
 * Cocos2dxActivity sets draws nothing, but queued events run on the view's GL thread as the app
 * expects. The [LifeListener] hears the view's pause and resume.
 */
class Cocos2dxGLSurfaceView(context: Context) : GLSurfaceView(context) {

    @Volatile
    private var lifeListener: LifeListener? = null

    /** Sets the listener for pause and resume; null removes it. */
    fun setLifeListener(listener: LifeListener?) {
        lifeListener = listener
    }

    override fun onPause() {
        super.onPause()
        lifeListener?.onPause()
    }

    override fun onResume() {
        super.onResume()
        lifeListener?.onResume()
    }

    /** Hears the view go to the background and come back. */
    interface LifeListener {
        fun onPause()

        fun onResume()
    }
}
