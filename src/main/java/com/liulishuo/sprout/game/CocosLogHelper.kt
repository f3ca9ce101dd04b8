package com.liulishuo.sprout.game

/**
 * Switch for the game process's log: SproutApplication turns it on when it runs in the `:game`
 * process, where the Cocos bridge writes its messages.
 */
object CocosLogHelper {

    /** True once the game process has asked for the log. */
    @Volatile
    var isLogEnabled: Boolean = false
        private set

    fun enableLog() {
        isLogEnabled = true
    }
}
