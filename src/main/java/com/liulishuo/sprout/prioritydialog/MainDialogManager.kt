/*
 * Queues dialog builders per main tab and shows them one at a time on the main thread, highest
 * priority first. showInQueue, showDialogWhenReady and onDialogDismiss each post an empty message
 * to mHandler. Its callback polls the current tab's queue and calls the builder with the stored
 * activity. Lifecycle callbacks registered in init hold passes back while paused and replay them
 * on resume.
 */
package com.liulishuo.sprout.prioritydialog

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.utils.SproutLog
import java.util.Comparator
import java.util.PriorityQueue

const val TAG = "MainDialogManager"

object MainDialogManager {

  val handler: Handler
    get() = mHandler

  /**
   * 这是一个 MainActivity 范围内的弹窗优先级管理器
   * 保证一个时间段内只能展示一个提示框
   * 每个 Tab 会持有一个 PriorityQueue，里面加入的都是当前状态该展示的 Dialog，
   * 如果在队列中该 Dialog 有 Priority，存放的过程中自动安排弹窗顺序
   */

  // 记录当前的 Activity，用于展示弹窗
  private var currentActivity: AppCompatActivity? = null

  // 辅助记录当前处于哪一个 Tab
  private var currentTab: MainTab = MainTab.STUDY_TAB

  /**
   * False between ON_PAUSE and ON_RESUME; showInQueue posts a pass only while this is true.
   */
  private var resumed = true

  // 暂停时是否有被移除的待执行 pass
  private var passPending = false

  // 每个 Tab 都会有一个各自的 PriorityQueue 存储自己的 DialogTabType，kv 存储
  private var queuesByTab: HashMap<MainTab, PriorityQueue<DialogTabType>> = hashMapOf()

  /**
   * Must run before anything can show: with no stored activity, a pass marks the tab inactive and
   * leaves the queue untouched.
   */
  fun init(appCompatActivity: AppCompatActivity) {
    SproutLog.d(TAG, "init")
    currentActivity = appCompatActivity
    val lifecycleObserver = object : LifecycleObserver {
      @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
      fun onResume() {
        SproutLog.d(TAG, "onResume")
        // Resuming runs a pass if one was removed on pause or no dialog is active.
        resumed = true
        // Only a cancelled pass or an idle tab starts a new pass, so returning with a dialog on
        // screen posts nothing.
        if (passPending || !currentTab.hasDialogActive) {
          passPending = false
          mHandler.removeCallbacksAndMessages(null)
          mHandler.sendMessage(Message.obtain())
        }
      }

      @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
      fun onPause() {
        SproutLog.d(TAG, "onPause")
        resumed = false
        // handler 里面可能排有队，确保时机合适再进行 handler触发
        passPending = passPending || handler.hasMessages(0)
        handler.removeCallbacksAndMessages(null)
      }

      @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
      fun onDestroy() {
        SproutLog.d(TAG, "onDestroy")
        currentActivity = null
        queuesByTab.values.forEach { it.clear() }
        queuesByTab.clear()
      }
    }
    appCompatActivity.lifecycle.addObserver(lifecycleObserver)
  }

  // 存储需要展示的内容，之后等时机合适展示
  fun showInQueue(mainTab: MainTab, dialogType: DialogType, builder: (MainDialogManager, Activity) -> Unit) {
    SproutLog.d(TAG, "showInQueue mainTab:$mainTab dialogType:$dialogType")
    val tabType = DialogTabType(
      mainTab = mainTab,
      dialogType = dialogType,
      showDialog = builder
    )
    ensureHasQueueForTab(mainTab)
    queuesByTab[tabType.mainTab]?.add(tabType)
    // Entries for another tab, or added while a dialog is active or the activity is paused, wait
    // for a later pass.
    if (currentTab == mainTab && !currentTab.hasDialogActive && resumed) {
      mHandler.removeCallbacksAndMessages(null)
      mHandler.sendMessage(Message.obtain())
    }
  }

  // 当在某个 Tab，把队列中的东西拿出来展示
  fun showDialogWhenReady(mainTab: MainTab) {
    SproutLog.d(TAG, "showDialogWhenReady mainTab:$mainTab")
    currentTab = mainTab
    mHandler.removeCallbacksAndMessages(null)
    ensureHasQueueForTab(mainTab)
    mHandler.sendMessage(Message.obtain())
  }

  /**
   * Schedules the next pass DELAY_MS later and returns the current tab's queue; if that tab has no
   * queue, nothing is scheduled and null is returned.
   */
  fun onDialogDismiss(): PriorityQueue<DialogTabType>? {
    val queue = queuesByTab[currentTab]
    queue?.let {
      SproutLog.d(TAG, "onDialogDismiss")
      mHandler.sendMessageDelayed(Message.obtain(), DELAY_MS)
    }
    return queue
  }

  private val mHandler = Handler(Looper.getMainLooper()) {
    SproutLog.d(TAG, "mHandler mainTab:$currentTab")
    val queue = queuesByTab[currentTab]
    queue?.let {
      SproutLog.d(TAG, "mHandler queue is empty:${it.isEmpty()}")
      // The head is polled before its builder runs, so the shown dialog has left the queue before
      // the builder is called.
      if (it.isNotEmpty() && currentActivity != null && it.peek()?.mainTab == currentTab) {
        currentTab.hasDialogActive = true
        currentActivity?.let { activity ->
          SproutLog.d(TAG, "mHandler showDialog:${queue.peek()?.dialogType}")
          val dialogTabType = it.poll()
          dialogTabType?.showDialog?.invoke(this, activity)
        }
      } else {
        // An empty queue or missing activity ends the chain; the next showInQueue for this tab can
        // start a pass again.
        currentTab.hasDialogActive = false
      }
    }
    true
  }

  private fun ensureHasQueueForTab(mainTab: MainTab) {
    if (!queuesByTab.containsKey(mainTab)) {
      SproutLog.d(TAG, "create queue for mainTab $mainTab")
      val mainTabQueue = PriorityQueue(
          initialCapacity,
          Comparator<DialogTabType> { r1, r2 ->
            r2.dialogType.priority - r1.dialogType.priority
          }
      )
      queuesByTab[mainTab] = mainTabQueue
    }
  }

  private const val initialCapacity = 3
  private const val DELAY_MS = 100L
}
