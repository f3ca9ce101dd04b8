package com.liulishuo.sprout.qrcode

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Gives the short beep the scanner plays on each decoded code. The tone generator is made in
 * [prepare] and freed in [close], matching the scanner's start and stop; a beep without one is
 * silently skipped.
 */
class BeepManager(private val context: Context) {

    private var toneGenerator: ToneGenerator? = null

    @Synchronized
    fun prepare() {
        if (toneGenerator == null) {
            toneGenerator = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull()
        }
    }

    @Synchronized
    fun playBeep() {
        toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    }

    @Synchronized
    fun close() {
        toneGenerator?.release()
        toneGenerator = null
    }
}
