/*
 * Turns Android call-state changes into interruption event names and passes them to a listener
 * that can be replaced.
 */
package com.liulishuo.sprout.jsbridge

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class MobliePhoneStateListener : PhoneStateListener() {
    /**
     * The default is a no-op, so state changes that arrive before a listener is set are dropped.
     */
    var listener: (String) -> Unit = {}
    fun setCallStateListener(listener: (String) -> Unit){
        this.listener = listener
    }

    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        // Ringing and off-hook both report interruptionBegan, idle reports interruptionEnded, and
        // any other state is ignored.
        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                listener("interruptionEnded")
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                listener("interruptionBegan")
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                listener("interruptionBegan")
            }
        }
    }
}
