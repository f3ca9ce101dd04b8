/*
 * Measures app launches from lifecycle and foreground callbacks and reports each one as an encoded
 * AppLaunchTime message. A cold launch begins at onColdLaunchStart, and a hot launch begins when
 * the app goes to the background. Both set launching, and the launch phases record timestamps into
 * AppLaunchTimeBean. The first onActivityStarted while launching computes the durations, wraps and
 * sends them, then clears the bean and builder. register must run for the activity callbacks to
 * arrive.
 */
package com.liulishuo.thanos.launch.time

import android.app.Activity
import com.liulishuo.thanossdk.ThanosActivityLifeCycle
import com.liulishuo.thanossdk.api.getApi
import com.liulishuo.thanossdk.interfaces.ApplicationStateListener
import com.liulishuo.thanossdk.interfaces.IActivityLifeCycleListener
import com.liulishuo.thanossdk.interfaces.IRegister
import com.liulishuo.thanossdk.utils.ControlFeatureStateUtils
import com.liulishuo.thanossdk.utils.CrashContextUtil
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import okio.ByteString
import thanos.AppLaunchTime
import thanos.Thanos

object CollectAppLaunchTime : LaunchInterface,
    ApplicationStateListener,
    IActivityLifeCycleListener,
    IRegister {

    const val TAG = "CollectAppLaunchTime"
    /**
     * True from a launch start until the next onActivityStarted. It gates the created, resumed and
     * started callbacks.
     */
    private var launching = false
    /**
     * Keeps the launch type set by earlier callbacks. It is replaced with a fresh builder after
     * each report or dropped hot launch.
     */
    private var launchTimeBuilder = AppLaunchTime.Builder()
    /**
     * Re-read from the feature switch on each onActivityCreated while launching. While it is
     * false, nothing is recorded or sent.
     */
    private var collectEnabled = true

    override fun register() {
        ThanosActivityLifeCycle.addListener(this)
    }

    override fun onColdLaunchStart(timestamp: Long) {
        launchTimeBuilder.type(AppLaunchTime.LaunchType.COLD)
        launchTimeBuilder.launch_start_timestamp_usec(timestamp)
        AppLaunchTimeBean.withLaunchStartTime(timestamp)
        CrashContextUtil.processStartTime = timestamp
        launching = true
    }

    override fun onInitializeDone(timestamp: Long) {
        AppLaunchTimeBean.withInitializeEndTime(timestamp)
    }

    override fun onCreateDone(timestamp: Long) {
        AppLaunchTimeBean.withCreateEndTime(timestamp)
    }

    override fun onActivityCreated(activity: Activity, timestamp: Long, pageId: String?) {
        if (!launching) return
        collectEnabled = ControlFeatureStateUtils.isAppLaunchTimeEnabled()
        if (collectEnabled) {
            // Hot launches are detected through onForegroundChanged on this listener.
            getApi().registerApplicationStateListener(this)
            AppLaunchTimeBean.withActivityStartTime(timestamp)
        }
    }

    override fun onActivityStarted(activity: Activity, timestamp: Long, pageId: String?) {
        // Recorded on every start, even outside a launch, but it is read only when launching is
        // true.
        AppLaunchTimeBean.withPageLoadEndTime(timestamp)
        // Only the first page shown after a launch is reported
        if (!launching) return
        // Cleared before the enabled check, so a launch with collection disabled also ends here.
        launching = false
        if (!collectEnabled) return

        // The start point is hotStartTime if set, otherwise activityStartTime. For example, a
        // start of 5000 and a pageLoadEndTime of 5300 give 300 for both durations.
        if (AppLaunchTime.LaunchType.HOT == launchTimeBuilder.type) {
            if (AppLaunchTimeBean.hotStartTime != 0L) {
                launchTimeBuilder.launch_start_timestamp_usec(AppLaunchTimeBean.hotStartTime)
            } else if (AppLaunchTimeBean.activityStartTime != 0L) {
                launchTimeBuilder.launch_start_timestamp_usec(AppLaunchTimeBean.activityStartTime)
            } else {
                // No start point was recorded for this hot launch, so nothing is reported.
                AppLaunchTimeBean.reset()
                launchTimeBuilder = AppLaunchTime.Builder()
                return
            }
            launchTimeBuilder.page_load_duration_usec(
                AppLaunchTimeBean.pageLoadEndTime -
                    valueOrZero(launchTimeBuilder.launch_start_timestamp_usec)
            )
            launchTimeBuilder.hot_launch_duration_usec(
                AppLaunchTimeBean.pageLoadEndTime -
                    valueOrZero(launchTimeBuilder.launch_start_timestamp_usec)
            )
        } else {
            // Example: launch 1000, initialize end 1200, create end 1500, activity start 1600 and
            // page load end 2000 give initialize 200, create 300, page load 400 and cold 1000.
            launchTimeBuilder.initialize_duration_usec(
                AppLaunchTimeBean.initializeEndTime -
                    AppLaunchTimeBean.launchStartTime
            )
            launchTimeBuilder.create_duration_usec(
                AppLaunchTimeBean.createEndTime -
                    AppLaunchTimeBean.initializeEndTime
            )
            launchTimeBuilder.page_load_duration_usec(
                AppLaunchTimeBean.pageLoadEndTime -
                    AppLaunchTimeBean.activityStartTime
            )
            launchTimeBuilder.cold_launch_duration_usec(
                AppLaunchTimeBean.pageLoadEndTime -
                    AppLaunchTimeBean.launchStartTime
            )
        }
        launchTimeBuilder.page_id(pageId)
        val data = launchTimeBuilder.build()
        printCollectAppLaunchTime(data)
        sendCollectAppLaunchTime(ByteString.of(*data.encode()))
        // Both are cleared so the next launch starts from zeros and an unset type.
        AppLaunchTimeBean.reset()
        launchTimeBuilder = AppLaunchTime.Builder()
    }

    override fun onActivityResumed(activity: Activity, timestamp: Long, pageId: String?) {
        if (!launching || !collectEnabled) return
        AppLaunchTimeBean.withHotStartTime(timestamp)
    }

    override fun onForegroundChanged(isForeground: Boolean) {
        if (!isForeground) {
            // Going to the background marks the next foreground start as a hot launch, which is
            // reported at the next onActivityStarted.
            launching = true
            launchTimeBuilder.type(AppLaunchTime.LaunchType.HOT)
        }
    }

    private fun sendCollectAppLaunchTime(protoBytes: ByteString) {
        // getApi receives a lambda that takes the common property and builds, then encodes, a
        // Thanos envelope named "AppLaunchTime" carrying these bytes.
        getApi().addCommonPropertyProvider {
            Thanos.Builder()
                .common_property(it)
                .message_name("AppLaunchTime")
                .message_bytes(protoBytes)
                .build()
                .encode()
        }
    }

    private fun printCollectAppLaunchTime(appLaunchTime: AppLaunchTime) {
        ThanosSelfLog.d(TAG) { appLaunchTime.toString() }
    }

    private fun valueOrZero(value: Long?) = value ?: 0L
}
