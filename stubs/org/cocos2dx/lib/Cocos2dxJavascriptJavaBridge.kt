// Stand-in for Cocos2d-x's Cocos2dxJavascriptJavaBridge: Cocos2d-x is not served by any registry.
// Written from the app's caller (JsEvaluatorCocos): the engine runs script in its JavaScript
// context; the stand-in engine has none, so the script is only logged.
package org.cocos2dx.lib

import android.util.Log

/** Evaluates script in the game's JavaScript context; call it on the GL thread. */
object Cocos2dxJavascriptJavaBridge {
    private const val TAG = "Cocos2dxJsJavaBridge"

    /** Returns 1 when the script ran; the stand-in engine runs none and returns 0. */
    @JvmStatic
    fun evalString(value: String): Int {
        Log.d(TAG, "evalString: $value")
        return 0
    }
}
