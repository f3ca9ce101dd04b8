package com.liulishuo.sprout.aix.local

import android.os.Handler
import android.os.Looper

/**
 * Tells when playback has stopped moving: while running it samples [state] every
 * [checkIntervalMillis]; when the sampled value stays the same for [stuckThresholdMillis] the
 * listener hears onStuck once, and again only after the value has changed and stuck anew.
 */
class StuckDetector(
    private val checkIntervalMillis: Long = 1000L,
    private val stuckThresholdMillis: Long = 5000L,
    private val state: () -> String
) {
    interface StuckListener {
        fun onStuck()
    }

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var running = false
    private var listener: StuckListener? = null
    private var lastState: String? = null
    private var lastChangeTime = 0L
    private var reported = false

    private val check = object : Runnable {
        override fun run() {
            if (!running) return
            val now = System.currentTimeMillis()
            val current = state()
            if (current != lastState) {
                lastState = current
                lastChangeTime = now
                reported = false
            } else if (!reported && now - lastChangeTime >= stuckThresholdMillis) {
                reported = true
                listener?.onStuck()
            }
            handler.postDelayed(this, checkIntervalMillis)
        }
    }

    fun setStuckListener(listener: StuckListener?) {
        this.listener = listener
    }

    fun isRunning(): Boolean = running

    /**
     * Starting again while running does nothing; each start measures from the state at that time.
     */
    fun start() {
        if (running) return
        running = true
        handler.post {
            lastState = state()
            lastChangeTime = System.currentTimeMillis()
            reported = false
            handler.postDelayed(check, checkIntervalMillis)
        }
    }

    fun stop() {
        running = false
        handler.removeCallbacksAndMessages(null)
    }
}
