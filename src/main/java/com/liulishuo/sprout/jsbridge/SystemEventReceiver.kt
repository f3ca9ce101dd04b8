package com.liulishuo.sprout.jsbridge

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.liulishuo.sprout.utils.SproutLog

/**
 * Receives the headset events the web host registers for (wired plug, Bluetooth headset
 * connection) while a page is shown, and remembers whether audio goes to a headset.
 */
class SystemEventReceiver : BroadcastReceiver() {

    /** Whether a wired or Bluetooth headset was connected at the last event; null before any. */
    @Volatile
    var headsetConnected: Boolean? = null
        private set

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_HEADSET_PLUG -> headsetConnected = intent.getIntExtra("state", 0) == 1
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> headsetConnected =
                intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED) ==
                    BluetoothProfile.STATE_CONNECTED
            else -> return
        }
        SproutLog.d("SystemEventReceiver", "${intent.action} headset=$headsetConnected")
    }
}
