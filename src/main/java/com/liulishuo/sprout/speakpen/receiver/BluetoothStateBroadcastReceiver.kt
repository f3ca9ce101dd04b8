/*
 * Turns system Bluetooth state broadcasts into an on/off callback for one listener; in-between
 * states are ignored, and with no listener set a broadcast is only logged.
 */
package com.liulishuo.sprout.speakpen.receiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.liulishuo.sprout.utils.SproutLog
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

class BluetoothStateBroadcastReceiver : BroadcastReceiver() {
    private var bluetoothListener: BluetoothStateChangeListener? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        // Hands the broadcast to the analytics SDK's tracking helper before any filtering.
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
        SproutLog.d("BluetoothStateBroadcastReceiver", "action:${intent?.action}")
        if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
            // A missing extra reads as 0, which matches neither STATE_OFF nor STATE_ON and falls
            // to the empty branch, as do STATE_TURNING_ON and STATE_TURNING_OFF.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                BluetoothAdapter.STATE_OFF -> {
                    bluetoothListener?.onBluetoothStateChanged(false)
                }
                BluetoothAdapter.STATE_ON -> {
                    bluetoothListener?.onBluetoothStateChanged(true)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; this class offers no way to clear it.
     */
    fun setBluetoothListener(listener: BluetoothStateChangeListener) {
        bluetoothListener = listener
    }
}
