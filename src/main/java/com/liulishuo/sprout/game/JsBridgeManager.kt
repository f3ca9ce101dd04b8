package com.liulishuo.sprout.game

import android.app.Activity
import com.liulishuo.lingococos2dx.jsbridge.BaseJsBridge
import com.liulishuo.lingococos2dx.jsbridge.JsEvaluatorCocos
import com.liulishuo.lingoplayer.LingoVideoPlayer
import com.liulishuo.sprout.jsbridge.ILog
import com.liulishuo.sprout.jsbridge.Log
import com.liulishuo.sprout.jsbridge.LogJsBridge
import com.liulishuo.sprout.jsbridge.NativeInfoBridge
import com.liulishuo.sprout.utils.SproutLog

/**
 * Attaches the game's script bridges (log, native info) to the Cocos dispatcher under
 * [GAME_BRIDGE_TAG] while [GameActivity] lives, and detaches them when it is destroyed. The app
 * bridge itself ([com.liulishuo.sprout.jsbridge.AppJsBridge]) is attached by the activity.
 */
class JsBridgeManager(
    private val activity: Activity,
    private val videoPlayer: LingoVideoPlayer
) {
    private val evaluator = JsEvaluatorCocos()
    private val bridges = mutableListOf<BaseJsBridge>()

    init {
        attach(LogJsBridge(Log("cocos_bridge_log") as ILog))
        attach(NativeInfoBridge())
        SproutLog.i(TAG, "attached ${bridges.size} bridges for ${activity.javaClass.simpleName}")
    }

    private fun attach(bridge: BaseJsBridge) {
        bridges.add(bridge.attach(evaluator, GAME_BRIDGE_TAG))
    }

    fun onResume() {
        SproutLog.d(TAG, "onResume, video at ${videoPlayer.currentPosition}")
    }

    fun onStop() {
        SproutLog.d(TAG, "onStop")
    }

    fun onDestroy() {
        bridges.forEach { it.detach() }
        bridges.clear()
    }

    companion object {
        private const val TAG = "JsBridgeManager"
        const val GAME_BRIDGE_TAG = "cocos_bridge_tag"
    }
}
