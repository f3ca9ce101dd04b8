/*
 * Short-lived screen that forwards a target page and launch parameters to GameActivity and closes
 * itself three seconds later. launch packs both strings into the Intent and onCreate reads them
 * back and hands them on. The create, restart, resume, pause, stop and destroy callbacks each
 * report a timestamped event to the lifecycle tracker under one page id, which is set in onCreate,
 * so the others rely on onCreate having run first.
 */
package com.liulishuo.sprout.game

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.liulishuo.thanossdk.ThanosActivityLifeCycle
import com.liulishuo.thanossdk.utils.TimeUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import java.util.UUID

class StartGameActivity : Activity() {
    companion object {
        fun launch(activity: Activity, targetPage: String, launchParams: String) {
            val intent = Intent(activity, StartGameActivity::class.java)
            intent.putExtra("target_page", targetPage)
            intent.putExtra("launch_params", launchParams)
            activity.startActivity(intent)
        }
    }
    /**
     * Page id built as localClassName#hashCode#randomUUID; null until onCreate, and the !! reads
     * below throw if it is still null.
     */
    var thanos_random_page_id_activity_sakurajiang: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
       thanos_random_page_id_activity_sakurajiang = localClassName + "#" + hashCode() + "#" + UUID.randomUUID().toString()
        // The created event is sent before super.onCreate, so the id must be built on the line
        // above.
        ThanosActivityLifeCycle.dispatchActivityCreated(this, TimeUtils.currentTimeMicros(), thanos_random_page_id_activity_sakurajiang!!)
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so GameActivity always receives two non-null
        // strings.
        val targetPage = intent.getStringExtra("target_page") ?: ""
        val launchParams = intent.getStringExtra("launch_params") ?: ""
        // dispatch, not launch: launch would send an Honor Android 11 device back here.
        GameActivity.dispatch(this, targetPage, launchParams)

        // Close this screen a few seconds after the game has been launched
        Handler(Looper.getMainLooper()).postDelayed({
            finish()
        }, 3000)
    }

    override fun onDestroy() {
        super.onDestroy()
        ThanosActivityLifeCycle.dispatchActivityDestroyed(this, TimeUtils.currentTimeMicros(), thanos_random_page_id_activity_sakurajiang!!)
    }


    override fun onPause() {
        super.onPause()
        ThanosActivityLifeCycle.dispatchActivityPaused(this, TimeUtils.currentTimeMicros(), thanos_random_page_id_activity_sakurajiang!!)
    }

    override fun onRestart() {
        // Restart is reported as a started event, sent before super.onRestart.
        ThanosActivityLifeCycle.dispatchActivityStarted(this, TimeUtils.currentTimeMicros(), thanos_random_page_id_activity_sakurajiang!!)
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
        ThanosActivityLifeCycle.dispatchActivityResumed(this, TimeUtils.currentTimeMicros(), thanos_random_page_id_activity_sakurajiang!!)
    }

    override fun onStop() {
        super.onStop()
        ThanosActivityLifeCycle.dispatchActivityStopped(this, TimeUtils.currentTimeMicros(), thanos_random_page_id_activity_sakurajiang!!)
    }

    @SensorsDataInstrumented
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Passes the new intent to the push tracking helper once the platform has handled it.
        PushAutoTrackHelper.onNewIntent(this, intent)
    }
}
