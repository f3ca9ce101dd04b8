/*
 * Defines one broadcast receiver that turns the speakerphone on when a wired or Bluetooth headset
 * goes away and off when one is attached. headPlugReceiver() hands it out so callers can register
 * it. The wired branch acts only while CocosContext.getCurrentIsCommunication() is true, while the
 * Bluetooth branch acts regardless of it.
 */
package com.liulishuo.lingococos2dx

import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

private val headsetPlugReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
        CocosLog.i("HeadsetPlugReceiver", "onReceive")
        // 如果是HEADSET_PLUG事件
        if (intent.action == Intent.ACTION_HEADSET_PLUG && CocosContext.getCurrentIsCommunication()) {
            // A missing "state" extra reads as 0 and so counts as unplugged; values other than 0
            // or 1 leave the speaker unchanged.
            val audioManager: AudioManager =
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val streamState = intent.getIntExtra("state", 0)
            CocosLog.i("HeadsetPlugReceiver", "line state $streamState")
            if (streamState == 0) {
                audioManager.isSpeakerphoneOn = true
            } else if (streamState == 1) {
                audioManager.isSpeakerphoneOn = false
            }
        } else if (intent.action == "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED") {
            // The -1 default matches neither constant, so a missing extra and any connecting or
            // disconnecting state change nothing.
            val streamState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
            CocosLog.i("HeadsetPlugReceiver", "blue state $streamState")
            val audioManager: AudioManager =
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (streamState == BluetoothProfile.STATE_DISCONNECTED) {
                audioManager.isSpeakerphoneOn = true
            } else if (streamState == BluetoothProfile.STATE_CONNECTED) {
                audioManager.isSpeakerphoneOn = false
            }

        }
    }

}

/**
 * Returns the same object on every call, so registering and unregistering use one instance.
 */
fun headPlugReceiver(): BroadcastReceiver {
    return headsetPlugReceiver
}
