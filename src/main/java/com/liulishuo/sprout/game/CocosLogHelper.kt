package com.liulishuo.sprout.game

import com.liulishuo.lingococos2dx.CocosContext
import com.liulishuo.sprout.utils.SproutLog

/**
 * Turns on the game engine's log for the process that hosts games; the application calls
 * [enableLog] while it starts.
 */
object CocosLogHelper {
    @Volatile
    var isEnabled: Boolean = false
        private set

    @JvmStatic
    fun enableLog() {
        isEnabled = true
        SproutLog.i("CocosLogHelper", "cocos log enabled (${CocosContext::class.java.simpleName})")
    }
}
