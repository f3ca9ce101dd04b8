/*
 * Logs the device's audio state whenever the system broadcasts a volume change. start registers
 * one lazily created receiver on the given activity, and stop unregisters that same receiver. For
 * each matching broadcast, the receiver reads the current and maximum volume of the music and
 * voice-call streams, the audio mode, and the speakerphone, Bluetooth SCO and wired-headset flags,
 * then writes them in two info log lines. start must come before stop on the same activity,
 * because Android throws IllegalArgumentException when unregistering a receiver that was never
 * registered there.
 */
package com.liulishuo.lingococos2dx.aix.utils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

import com.liulishuo.lingococos2dx.CocosLog
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

object VolumeTrace {

    const val TAG = "VolumeTrace"

    /**
     * A single receiver instance is shared by every start and stop call, so stop removes exactly
     * the object that start registered.
     */
    private val volumeReceiver by lazy {
        VolumeReceiver()
    }

    fun start(context: Activity) {
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION")
        context.registerReceiver(volumeReceiver, intentFilter)
    }

    fun stop(context: Activity) {
        context.unregisterReceiver(volumeReceiver)
    }

    private class VolumeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // The analytics helper sees every delivered broadcast, including non-volume ones,
            // because it is called before the action check.
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
            if (intent.action == "android.media.VOLUME_CHANGED_ACTION") {
                val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The two volume reads are raw stream indices; compare each with its stream's
                // maximum, since the ranges differ per stream and per device.
                val currMusicVolume =
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val currCallVolume =
                    audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                val maxMusicVolume =
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val maxCallVolume =
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                val speakerphoneOn = audioManager.isSpeakerphoneOn
                val bluetoothSco = audioManager.isBluetoothScoOn
                val wiredHeadsetOn = audioManager.isWiredHeadsetOn

                CocosLog.i(
                    TAG,
                    "currMusicVolume $currMusicVolume maxMusicVolume $maxMusicVolume currCallVolume $currCallVolume maxCallVolume $maxCallVolume currMode ${audioManager.mode}"
                )
                CocosLog.i(
                    TAG,
                    "speakerphoneOn $speakerphoneOn bluetoothSco $bluetoothSco isWireless $wiredHeadsetOn"
                )
            }
        }
    }
}
