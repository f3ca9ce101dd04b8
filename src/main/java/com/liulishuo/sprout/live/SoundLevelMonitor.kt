/*
 * Reports left and right sound levels to a listener about every 100 ms. A background thread sleeps
 * and posts, and the levels are read and delivered on the main thread. A volatile flag ends the
 * loop.
 */
package com.liulishuo.sprout.live

import android.os.Handler
import android.os.Looper

class SoundLevelMonitor(
    private val soundLevelProvide: SoundLevelProvide
) {


  interface SoundLevelProvide {
    val leftLevel: Float
    val rightLevel: Float
  }

  interface Listener {
    fun onLeftLevel(level: Float)
    fun onRightLevel(level: Float)
  }

  @Volatile
  private var running: Boolean = false
  private var thread: Thread? = null
  private val handler = Handler(Looper.getMainLooper())
  private var listener: Listener? = null

  fun setListener(listener: Listener) {
    this.listener = listener
  }

  fun start() {

    // Calling start twice without stop throws. Because stop clears the flag, the monitor can be
    // started again.
    if (running) throw IllegalStateException("Monitor has started")

    running = true

    val thread = Thread {
      try {
        while (running) {
          Thread.sleep(100)
          handler.post {
            listener?.onLeftLevel(soundLevelProvide.leftLevel)
            listener?.onRightLevel(soundLevelProvide.rightLevel)
          }
        }
      } catch (e: InterruptedException) {
      }
    }
    thread.start()
    this.thread = thread
  }

  fun stop() {
    running = false
    thread?.interrupt()
    // Waits at most 200 ms for the thread, then drops queued posts so the listener gets no further
    // levels.
    thread?.join(200)
    handler.removeCallbacksAndMessages(null)
    thread = null
  }
}
