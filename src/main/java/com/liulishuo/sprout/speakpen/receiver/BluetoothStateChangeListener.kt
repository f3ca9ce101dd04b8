/*
 * Callback for Bluetooth reaching fully on (true) or fully off (false).
 */
package com.liulishuo.sprout.speakpen.receiver

interface BluetoothStateChangeListener {
    fun onBluetoothStateChanged(enable: Boolean)
}
