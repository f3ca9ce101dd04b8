/*
 * Holds a volatile flag for telephone audio mode, written through setAudioModeIsTelephone and read
 * through a static accessor. Volatile makes a write visible to readers on other threads.
 */
package com.liulishuo.lingococos2dx

import com.liulishuo.lingococos2dx.aix.utils.NativeCall

@NativeCall
class CocosConfig {
    companion object {
        @Volatile
        private var audioModeIsTelephone: Boolean = false

        fun getAudioModeIsTelephone(): Boolean {
            return audioModeIsTelephone
        }

        fun setAudioModeIsTelephone(audioModeIsTelephone: Boolean) {
            CocosConfig.audioModeIsTelephone = audioModeIsTelephone
        }

        @JvmStatic
        @NativeCall
        fun isAudioModeTelephone(): Boolean {
            return getAudioModeIsTelephone()
        }
    }
}
