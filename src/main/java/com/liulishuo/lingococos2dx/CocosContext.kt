/*
 * Binds one attached Cocos activity and its GL surface view to process-wide state, and routes work
 * onto that view's GL thread. attach forwards the view's pause and resume events to registered
 * life listeners, registers the headset receiver, starts volume tracing and hooks a re-foreground
 * callback that drains queued tasks. detach undoes these steps and drops the cached thread and
 * activity references. The run helpers differ in what they do while Cocos is in the background:
 * drop the task, queue it until the foreground returns, or block the caller. Audio is switched
 * between normal and communication mode unless multi-volume-channel mode is enabled.
 */
package com.liulishuo.lingococos2dx

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.util.Log
import androidx.lifecycle.Lifecycle
import com.liulishuo.lingococos2dx.aix.bridge.CocosLife
import com.liulishuo.lingococos2dx.aix.bridge.ICocosLife
import com.liulishuo.lingococos2dx.aix.utils.NativeCall
import com.liulishuo.lingococos2dx.aix.utils.VolumeTrace
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.ConcurrentLinkedQueue
import org.cocos2dx.lib.Cocos2dxGLSurfaceView

@NativeCall
object CocosContext : ICocosLife by CocosLife() {
  private var isEnableMultiVolumeChannel = false

  fun isEnableMultiVolumeChannel(): Boolean = isEnableMultiVolumeChannel

  fun setEnableMultiVolumeChannel(isEnableMultiVolumeChannel: Boolean) {
    this.isEnableMultiVolumeChannel = isEnableMultiVolumeChannel
  }

  /**
   * Must run before the audio and receiver calls, which dereference the activity with !!, so the
   * activity field is set first.
   */
  fun attach(lingoCocos2dxActivity: LingoCocos2dxActivity) {
    CocosContext.lingoCocos2dxActivity = lingoCocos2dxActivity
    CocosContext.cocos2dxGLSurfaceView = lingoCocos2dxActivity.glSurfaceView
    CocosContext.cocos2dxGLSurfaceView!!.setLifeListener(object : Cocos2dxGLSurfaceView.LifeListener {
      override fun onPause() {
        lifeListeners.forEach {
          it.onPause()
        }
      }

      override fun onResume() {
        lifeListeners.forEach {
          it.onResume()
        }
      }
    })
    CocosContext.registerHeadPlugListener()
    VolumeTrace.start(lingoCocos2dxActivity)
    CocosContext.initLifecycle()
    // Tasks queued while in the background run here on the GL thread in queue order, and then the
    // queue is emptied. The lock on the queue stops runInCocosThread from adding a task between
    // the loop and clear().
    CocosContext.listenerReForeground {
      CocosContext.runInCocosThreadDirect {
        synchronized(CocosContext.foregroundTask) {
          CocosLog.i(CocosContext.TAG, "ReForeground do task " + CocosContext.foregroundTask.size)
          for (task in CocosContext.foregroundTask) {
            task()
          }
          CocosContext.foregroundTask.clear()
        }
      }
    }
    CocosContext.resumeRecordLife()
  }

  fun detach(lingoCocos2dxActivity: LingoCocos2dxActivity) {
    lingoCocos2dxActivity.glSurfaceView?.setLifeListener(null)
    lingoCocos2dxActivity.unregisterReceiver(headPlugReceiver())
    VolumeTrace.stop(lingoCocos2dxActivity)
    if (CocosContext.lingoCocos2dxActivity == lingoCocos2dxActivity) {
      CocosContext.cocos2dxGLSurfaceView = null
    }
    // Clearing the cached id makes isCocosThread read the GL thread again from whichever view is
    // attached next.
    CocosContext.cocosThreadId = null
    CocosContext.destroyLifecycle()
    CocosContext.foregroundTask.clear()
    // Returns audio to normal mode before the activity reference is released, because
    // changeAudioMode needs that reference.
    CocosContext.resetAudio(false)
    // The activity is released only when it is the one currently attached.
    if (CocosContext.lingoCocos2dxActivity == lingoCocos2dxActivity) {
      CocosContext.lingoCocos2dxActivity = null
    }
  }

  private val lifeListeners: MutableList<Cocos2dxGLSurfaceView.LifeListener> = mutableListOf()

  @Volatile
  private var cocosThreadId: Long? = null

  @Volatile
  private var lingoCocos2dxActivity: LingoCocos2dxActivity? = null

  @Volatile
  private var cocos2dxGLSurfaceView: Cocos2dxGLSurfaceView? = null

  fun isAttach(): Boolean {
    return cocos2dxGLSurfaceView != null
  }

  private var TAG: String = "CocosContext"

  /**
   * drops the task when cocos is not in the foreground,
   * otherwise hands it to runInCocosThread
   */
  fun runInCocosThreadCanIgnore(runnable: () -> Unit): Boolean {
    return if (!isForeground()) {
      Log.w(TAG, "runInCocosThread and drop")
      false
    } else {
      runInCocosThread(runnable)
      true
    }
  }

  /**
   * runs the task at once when already on the cocos thread, otherwise queues it on the GL thread;
   * does nothing when cocos is not attached
   */
  fun runInCocosThreadDirect(runnable: () -> Unit) {
    cocos2dxGLSurfaceView?.let {
      if (isCocosThread()) {
        runnable()
      } else {
        it.queueEvent {
          runnable()
        }
      }
    } ?: run {
      Log.w(TAG, "runInCocosThread don't work because CocosContext not attach")
    }
  }

  /**
   * when you want to do something on cocos thread but not make sure cocos attach and enter foreground
   * call this will keep the task while hidden, and when foreground again will do this task
   */
  fun runInCocosThread(runnable: () -> Unit) {
    if (!isForeground()) {
      synchronized(foregroundTask) {
        CocosLog.i(TAG, "runInCocosThread but on background")
        foregroundTask.offer {
          runInCocosThreadDirect {
            runnable()
          }
        }
      }
    } else {
      runInCocosThreadDirect(runnable)
    }
  }

  /**
   * if cocos don't enter top, cancel current action
   */
  fun runInCocosThreadBlockCanIgnore(runnable: () -> Unit, ignore: (() -> Unit)?) {
    if (!isForeground()) {
      Log.w(TAG, "runInCocosThreadBlockCanIgnore and drop")
      ignore?.invoke()
    } else {
      runInCocosThreadBlock(runnable)
    }
  }

  /**
   * Blocks the caller until the task has run on the GL thread, and an exception from the task
   * comes out of blockingAwait. In the background the task is queued, so the caller waits until
   * Cocos is in the foreground again.
   */
  fun runInCocosThreadBlock(runnable: () -> Unit) {
    if (isCocosThread()) {
      runnable()
    } else {
      Completable.create {
        runInCocosThread {
          try {
            runnable()
            it.onComplete()
          } catch (e: Exception) {
            CocosLog.e(TAG, "runInCocosThreadBlock", e)
            it.onError(e)
          }
        }
      }.blockingAwait()
    }
  }

  /**
   * Takes the same blocking path as runInCocosThreadBlock but returns the task's result through a
   * Single. T is non-null because a Single cannot emit null.
   */
  fun <T : Any> runInCocosThreadBlockGet(runnable: () -> T): T {
    if (isCocosThread()) {
      return runnable()
    } else {
      return Single.create<T> { emitter ->
        runInCocosThread {
          emitter.onSuccess(runnable())
        }
      }.blockingGet()
    }
  }

  /**
   * Returns false whenever nothing is attached. Otherwise it reads the GL thread once by
   * reflection from GLSurfaceView's private mGLThread field and caches its id, so later checks are
   * a single comparison.
   */
  private fun isCocosThread(): Boolean {
    if (!isAttach()) {
      return false
    }

    if (cocosThreadId == null) {
      val field = GLSurfaceView::class.java.getDeclaredField("mGLThread")
      field.isAccessible = true

      val gLThread = field.get(cocos2dxGLSurfaceView)
      cocosThreadId = (gLThread as Thread).id
      field.isAccessible = false
    }

    val threadId = cocosThreadId
    return threadId != null && threadId == Thread.currentThread().id
  }

  /**
   * Tasks deferred by runInCocosThread while in the background. Each entry already wraps
   * runInCocosThreadDirect.
   */
  private val foregroundTask = ConcurrentLinkedQueue<() -> Unit>()

  fun checkOpenGLError() {
    val ret = EGL14.eglGetError()
    if (ret != EGL14.EGL_SUCCESS) {
      CocosLog.e(TAG, "eglGetError $ret", IllegalStateException())
    }
  }

  private var currentIsCommunication: Boolean = false

  fun resetAudio(communication: Boolean) {
    // With multi-volume-channel enabled this does nothing, leaving the audio mode and the
    // CocosConfig flag unchanged.
    if (isEnableMultiVolumeChannel) return
    CocosLog.i(TAG, "resetAudio $communication")
    // The flag is exposed through CocosConfig.isAudioModeTelephone and is set before the audio
    // mode changes and the engine is reset.
    CocosConfig.setAudioModeIsTelephone(communication)
    changeAudioMode(communication)
    LingoCocos2dxHelper.resetAudioEngine()
  }

  fun getCurrentIsCommunication(): Boolean {
    return currentIsCommunication
  }

  fun changeAudioMode(communication: Boolean) {
    this.currentIsCommunication = communication
    (lingoCocos2dxActivity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager).also {
      val wiredHeadsetOn = it.isWiredHeadsetOn
      CocosLog.i(TAG, "changeAudioMode $communication $wiredHeadsetOn")
      // Communication mode uses the speaker only when no wired headset is present; with a headset
      // plugged in, isSpeakerphoneOn becomes false.
      if (communication) {
        it.mode = AudioManager.MODE_IN_COMMUNICATION
        it.isSpeakerphoneOn = !wiredHeadsetOn
      } else {
        it.mode = AudioManager.MODE_NORMAL
      }
    }
  }

  fun getLifecycle(): Lifecycle? {
    return lingoCocos2dxActivity?.lifecycle
  }

  private fun registerHeadPlugListener() {
    IntentFilter().also {
      it.addAction(Intent.ACTION_HEADSET_PLUG)
      it.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
      // A registration failure is printed and swallowed, so attach continues without headset
      // events.
      try {
        lingoCocos2dxActivity!!.registerReceiver(headPlugReceiver(), it)
      } catch (ignore: Exception) {
        ignore.printStackTrace()
      }
    }
  }

  val context: Context
    get() = lingoCocos2dxActivity ?: throw IllegalStateException("cocos not attach")

  /**
   * The returned function removes this listener again. attach forwards GL pause and resume to each
   * listener in the list.
   */
  fun addLifeListener(listener: Cocos2dxGLSurfaceView.LifeListener): () -> Unit {
    lifeListeners.add(listener)
    return {
      lifeListeners.remove(listener)
    }
  }
}
