/*
 * Entry point for analytics calls from the rest of the app. Page, action and lifecycle events go
 * to a single shared Track. Device identifiers are also handled here. A LingoID instance supplies
 * the OAID, and its status listener is installed when the object first loads; on success it
 * uploads device info and starts FetchIDService. getOAID caches the first non-null OAID in shared
 * preferences. uploadDeviceInfo collects the IMEI when READ_PHONE_STATE is granted and sends both
 * ids to UMS and to Sensors.
 */
package com.liulishuo.sprout.analytics

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import com.liulishuo.lingoid.FetchIDService
import com.liulishuo.lingoid.LingoID
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.ums.UmsEvent

object UmsHelper {
    private val track: Track = Track()
    private val lingoId = LingoID()

    init {
        lingoId.setStatusListener(object : LingoID.StatusListener {
            override fun onSuccess(oaid: String) {
                SproutLog.d(UmsHelper::class.java.simpleName, "onSuccess oaid = $oaid")
                uploadDeviceInfo()
                FetchIDService.start(SproutApplication.context)
            }

            override fun onFetching() {
                SproutLog.d(UmsHelper::class.java.simpleName, "onFetching")
            }

            override fun onError(message: String) {
                SproutLog.d(UmsHelper::class.java.simpleName, "onError message = $message")
            }
        })
    }

    fun getOAID(context: Context): String {

        // A stored value that is empty counts as missing and triggers a new lookup.
        var oaid = context.sharedPreferences().getString("oaid","")

        if(TextUtils.isEmpty(oaid)) {
            oaid = lingoId.getOAID(context)
            // Only a non-null result is stored, so a failed lookup is tried again on the next
            // call.
            if(oaid != null) {
                context.sharedPreferences().edit().putString("oaid", oaid).apply()
            }
        }

        // Callers get an empty string rather than null when no OAID is known.
        return oaid ?: ""
    }

    fun uploadDeviceInfo() {
        var imei = ""
        val context = SproutApplication.context
        // Requires SproutApplication.context to be non-null.
        val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // If the permission is missing, or if reading the device id throws, imei stays empty; the
        // failure is only logged.
        try {
            var deviceId = ""
            var permission =
                PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                )
            if (permission)
                deviceId = telephonyManager.deviceId
            imei = deviceId
        } catch (e: Exception) {
            SproutLog.d(this.javaClass.simpleName,"uploadDeviceInfo exception")
        }
        val props = HashMap<String, String>()
        props["imei"] = imei

        // Reads the OAID straight from LingoID rather than through getOAID, so this value is
        // neither read from nor written to the preference cache.
        val oaid = lingoId.getOAID(context)
        oaid?.let {
            props["oaid"] = it
        }

        UmsEvent.doAction("upload_device", props)

        SensorsEventHelper.createSensorEvent("UploadDevice")
            .addString("imei", imei)
            .addString("oaid",oaid ?: "")
            .track()
    }

    fun trackPage(pageName: String, category: String, map: Map<String, String>?) {
        // A null map becomes an empty one; the map is copied here and copied again inside Track.
        track.trackPage(pageName, category, HashMap(map ?: emptyMap<String, String>()))
    }

    fun trackAction(action: String, map: Map<String, String>?) {
        track.trackAction(action, HashMap(map ?: emptyMap<String, String>()))
    }

    fun onResume(c: Context) {
        track.onResume(c)
    }

    fun onPause(c: Context) {
        track.onPause(c)
    }
}
