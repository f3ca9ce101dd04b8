// Stand-in for Cocos2d-x's Cocos2dxActivity: Cocos2d-x is not served by any registry. Written from
// the app's callers (its game activities): it builds the screen
// and calls the app's hooks in the engine's order, but loads no native library and runs no game.
package org.cocos2dx.lib

import android.opengl.GLSurfaceView
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * A game screen: [onCreate] calls [init], which puts the view from [onCreateView] into
 * [mFrameLayout] and starts its GL thread with a renderer that draws nothing. Pause and resume are
 * passed on to the view, so its life listener hears them.
 */
open class Cocos2dxActivity : AppCompatActivity() {

    /** The screen's root layout; subclasses add their own views to it. */
    protected lateinit var mFrameLayout: FrameLayout

    /** The game view, set by [init]. */
    lateinit var glSurfaceView: Cocos2dxGLSurfaceView
        private set

    /** Where the game looks for its files, first entry first. */
    private val searchPaths = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /** Builds the screen; subclasses that override it call super. */
    open fun init() {
        mFrameLayout = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        val view = onCreateView()
        glSurfaceView = view
        mFrameLayout.addView(
            view,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        // After onCreateView, so that subclasses may still set the view's EGL factories.
        view.setRenderer(BlankRenderer)
        setContentView(mFrameLayout)
    }

    /** Creates the game view; subclasses may adjust it. */
    open fun onCreateView(): Cocos2dxGLSurfaceView = Cocos2dxGLSurfaceView(this)

    override fun onResume() {
        super.onResume()
        glSurfaceView.onResume()
    }

    override fun onPause() {
        glSurfaceView.onPause()
        super.onPause()
    }

    /** Runs [runnable] on the game's GL thread. */
    fun runOnGLThread(runnable: Runnable) {
        glSurfaceView.queueEvent(runnable)
    }

    /** Adds a directory where the game looks for its files. */
    fun addSearchPath(path: String) {
        if (path !in searchPaths) {
            searchPaths.add(path)
        }
        Log.d(TAG, "search paths: $searchPaths")
    }

    /** The stand-in engine's renderer: it has no game to draw. */
    private object BlankRenderer : GLSurfaceView.Renderer {
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {}

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {}

        override fun onDrawFrame(gl: GL10?) {}
    }

    private companion object {
        const val TAG = "Cocos2dxActivity"
    }
}
