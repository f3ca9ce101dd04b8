package com.liulishuo.sprout.jsbridge

import com.liulishuo.lingococos2dx.jsbridge.BaseJsBridge
import com.liulishuo.lingococos2dx.jsbridge.GLRunner
import com.liulishuo.sprout.game.GameJsonConvertFactory

/**
 * Base of the app's bridges: reads call parameters with the game JSON rules. Cocos hosts pass a
 * [glRunner] so that calls run on the GL thread; web hosts pass none.
 */
open class BaseSproutJsBridge(glRunner: GLRunner? = null) : BaseJsBridge(glRunner) {
    init {
        addConvertFactory(GameJsonConvertFactory())
    }
}
