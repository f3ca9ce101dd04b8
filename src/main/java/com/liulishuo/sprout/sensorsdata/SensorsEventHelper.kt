/*
 * Sets up analytics when the app starts and builds event objects. initSensors starts the SDK
 * through SensorsDataUtil, logs in the user if one is given, registers channel and device id as
 * super properties, and tracks the install while a shared-preferences flag is unset. The order
 * matters because the SDK must be started before login or properties go through its shared
 * instance. The factory methods only construct a SensorEvent, SensorsDevaEvent or
 * SensorsPositionEvent for the given event name.
 */
package com.liulishuo.sprout.sensorsdata

import android.content.Context
import com.liulishuo.sprout.User
import com.liulishuo.sprout.sensorsdata.event.SensorEvent
import com.liulishuo.sprout.sensorsdata.event.SensorsDevaEvent
import com.liulishuo.sprout.sensorsdata.event.SensorsPositionEvent
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
object SensorsEventHelper {
    private const val TAG = "SensorsEventHelper"
    /**
     * Shared-preferences key of the boolean flag that marks the install as already tracked.
     */
    private const val IS_TRACK_INSTALL = "isTrackInstall"

    fun initSensors(context: Context, user: User?) {
        SensorsDataUtil.init(context)
        loginUser(user)
        registerCommonProperties(context)

        val sharedPreferences = context.sharedPreferences()
        // The flag is written only after trackAppInstall, so the install is tracked once per app
        // data. Clearing the data tracks it again.
        if (!sharedPreferences.getBoolean(IS_TRACK_INSTALL, false)) {
            SensorsDataUtil.trackAppInstall()
            sharedPreferences.edit().putBoolean(IS_TRACK_INSTALL, true).apply()
        }
    }

    fun registerCommonProperties(context: Context?) {
        // A null context returns without registering either property.
        context ?: return
        SensorsDataUtil.registerSuperProperties(
            "channel".pair(Config.getChannel(context))
        )

        // runCatching catches anything getDeviceId throws, so lls_device_id is always registered
        // here. When getDeviceId throws, the registered value is "default".
        val deviceId = runCatching {
            DeviceUtil.getDeviceId(context)
        }.getOrDefault("default")
        SensorsDataUtil.registerSuperProperties("lls_device_id".pair(deviceId))
    }

    fun loginUser(user: User?) {
        SproutLog.d(TAG, "login user = $user")
        // A null user only logs, and no logout call is made.
        if (user != null) {
            SensorsDataUtil.login(user.login)
        }
    }

    fun createSensorEvent(eventName: String): SensorEvent = SensorEvent(eventName)

    fun createSensorsDevaEvent(eventName: String): SensorsDevaEvent = SensorsDevaEvent(eventName)

    fun createSensorsPositionEvent(eventName: String): SensorsPositionEvent = SensorsPositionEvent(eventName)
}
