package com.liulishuo.sprout.jsbridge

import com.liulishuo.lingococos2dx.jsbridge.BaseJsBridge
import com.liulishuo.sprout.game.GameJsonConvertFactory

open class BaseSproutJsBridge : BaseJsBridge(null) {
    init {
        addConvertFactory(GameJsonConvertFactory())
    }
}
