/*
 * Restarts the game from a separate activity. onCreate reads the restart bundle from the intent
 * into fields, and onStart posts a task. When a restart was requested, that task kills the game
 * process by pid, shows a hint toast and, after 500 ms, launches GameActivity with the stored page
 * and parameters before finishing. Otherwise it just finishes. Every lifecycle step is also
 * reported to ThanosActivityLifeCycle under one page id built in onCreate.
 */
package com.liulishuo.sprout.homepage

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Process
import com.liulishuo.sprout.R
import com.liulishuo.sprout.game.GameActivity
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.thanossdk.ThanosActivityLifeCycle
import com.liulishuo.thanossdk.utils.TimeUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import java.util.UUID

class RestartGameActivity : Activity() {
    /**
     * 游戏的进程id
     */
    private var gamePid = 0

    /**
     * 标示是否需要启动游戏界面
     */
    private var needStartGame = false

    /**
     * 目标 页面
     */
    private var targetGamePage = ""

    /**
     * 启动参数
     */
    private var launchParams = ""

    lateinit var thanos_random_page_id_activity_sakurajiang : String;


    override fun onCreate(savedInstanceState: Bundle?) {
        // The id is set before super.onCreate and the created event, so every later dispatch
        // reuses the same id. The random UUID keeps it different between instances even when class
        // name and hash code match.
        thanos_random_page_id_activity_sakurajiang = localClassName + "#" + hashCode() + "#" + UUID.randomUUID()
            .toString()
        ThanosActivityLifeCycle.dispatchActivityCreated(this,
            TimeUtils.currentTimeMicros(),
            thanos_random_page_id_activity_sakurajiang)
        super.onCreate(savedInstanceState)
        parseIntentData(intent)

    }

    override fun onStart() {
        super.onStart()
        restartGame()
    }

    private fun parseIntentData(intent: Intent) {
        // With no bundle or a missing key the defaults stay in place: needStartGame false, an
        // empty page and params, and pid 0. In that case restartGame simply finishes.
        if (intent.hasExtra("RESTART_GAME_BUNDLE")) {
            val restartBundle = intent.getBundleExtra(
                "RESTART_GAME_BUNDLE")
            restartBundle?.apply {
                needStartGame = this.getBoolean("NEED_TO_RESTART", false)
                targetGamePage = this.getString("TARGET_GAME_PAGE", "")
                launchParams = this.getString("LAUNCH_PARAMS", "")
                gamePid = this.getInt("PROCESS_PID", 0)
            }
            SproutLog.d("MainActivity"," initData gamePid :$gamePid,needStartGame: $needStartGame")
        }
    }

    private fun restartGame() {
        // The check is posted to the main looper, so it runs after onStart has returned rather
        // than inside it.
        Handler(mainLooper).post {
            SproutLog.d("HomePopupUtils", "needStartGame = $needStartGame")
            if (needStartGame) {
                // The flag is cleared first, so a later onStart after onRestart does not kill the
                // process and relaunch a second time but just finishes.
                needStartGame = false
                Process.killProcess(gamePid)

                // launch Game
                ToastUtil.showShort(
                    this,
                    getString(R.string.restart_game_hint)
                )
                // The launch waits 500 ms after the kill and the toast. finish is called only
                // after GameActivity.launch, so this activity stays open until then.
                Handler(mainLooper).postDelayed({
                    GameActivity.launch(this, targetGamePage, launchParams)
                    finish()
                }, 500L)
            } else {
                finish()
            }
        }
    }

    override fun onBackPressed() {
        //not allow back
    }

    override fun onDestroy() {
        super.onDestroy()
        ThanosActivityLifeCycle.dispatchActivityDestroyed(this,
            TimeUtils.currentTimeMicros(),
            thanos_random_page_id_activity_sakurajiang)
    }

    @SensorsDataInstrumented
    override fun onNewIntent(intent : Intent?)  {
        super.onNewIntent(intent)
        // New intents are forwarded to the Sensors Data push tracking helper.
        PushAutoTrackHelper.onNewIntent(this,intent)
    }

    override fun onPause() {
        super.onPause()
        ThanosActivityLifeCycle.dispatchActivityPaused(this,
            TimeUtils.currentTimeMicros(),
            thanos_random_page_id_activity_sakurajiang)
    }

    override fun onRestart()  {
        // onRestart is reported as a started event, and unlike the other callbacks it dispatches
        // before calling super.
        ThanosActivityLifeCycle.dispatchActivityStarted(this,
            TimeUtils.currentTimeMicros(),
            thanos_random_page_id_activity_sakurajiang)
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
        ThanosActivityLifeCycle.dispatchActivityResumed(this,
            TimeUtils.currentTimeMicros(),
            thanos_random_page_id_activity_sakurajiang)
    }

    override fun onStop() {
        super.onStop()
        ThanosActivityLifeCycle.dispatchActivityStopped(this,
            TimeUtils.currentTimeMicros(),
            thanos_random_page_id_activity_sakurajiang)
    }

}
