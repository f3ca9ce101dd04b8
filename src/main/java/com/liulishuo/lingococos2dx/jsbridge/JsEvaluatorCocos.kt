package com.liulishuo.lingococos2dx.jsbridge

import com.liulishuo.lingococos2dx.CocosContext
import com.liulishuo.lingococos2dx.CocosLog
import org.cocos2dx.lib.Cocos2dxActivity
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge

/**
 * Answers bridge calls made by the game: the script runs in the engine's JavaScript context on
 * its GL thread, through the activity [CocosContext] is attached to. Answers are dropped while no
 * game is attached.
 */
class JsEvaluatorCocos : JsEvaluator {
    override fun evaluate(js: String) {
        if (!CocosContext.isAttach()) {
            CocosLog.i(TAG, "cocos not attached, drop $js")
            return
        }
        (CocosContext.context as Cocos2dxActivity).runOnGLThread(Runnable {
            Cocos2dxJavascriptJavaBridge.evalString(js)
        })
    }

    private companion object {
        const val TAG = "JsEvaluatorCocos"
    }
}
