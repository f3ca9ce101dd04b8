/*
 * Checks free disk space each time the app process resumes. When internal plus usable external
 * space falls below minRequiredSize, it opens a dialog activity urging the user to free space.
 * init registers a process-lifecycle observer whose ON_RESUME hook runs inspectDiskSpace, which
 * measures on the IO scheduler and reacts on the main thread. dialogShownCount caps how often the
 * dialog appears in one process lifetime.
 */
package com.liulishuo.sprout.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.liulishuo.sprout.SproutApplication
import rx.Completable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 *
 * @description
 * This class is responsible for checking the disk space when app forground.
 * 此类用于检测 app 检查磁盘空间
 *
 */
object DiskInspector {
    /**
     *
     * @description
     * available internal storage & external storage  >= minRequiredSize
     *
     */
    var minRequiredSize = DEFAULT_MIN_REQUIRED_SIZE

    /**
     *
     * @description
     *
     * Max dialog show count
     *
     */
    private const val MAX_DIALOG_SHOW_COUNT = 5

    /**
     * Kept only in memory and never reset, so after five prompts no further dialog appears until
     * the process restarts.
     */
    private var dialogShownCount = 0

    private val observer = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun appForeground() {
            inspectDiskSpace()
        }
    }

    /**
     * Removing before adding keeps repeated init calls from registering the observer twice, which
     * would run every check twice.
     */
    fun init() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }

    private fun inspectDiskSpace() {
        Completable.fromEmitter {
            val availableInternalStorageSize = StorageUtils.getAvailableInternalStorageSize()
            SproutLog
                .d(TAG, "availableInternalStorageSize:${FileUtils.formatSize(availableInternalStorageSize.toDouble())}")
            // External space counts as 0 when it cannot be accessed or is unavailable, so only
            // internal space is compared then.
            val availableExternalStorageSize =
                if (StorageUtils.canAccessExternalStorage(SproutApplication.context) && StorageUtils.isExternalStorageAvailable()) {
                    StorageUtils.getAvailableExternalStorageSize()
                } else 0L
            SproutLog
                .d(TAG, "availableExternalStorageSize:${FileUtils.formatSize(availableExternalStorageSize.toDouble())}")
            // With the 1 GiB default, 600 MiB internal plus 300 MiB external is 900 MiB, which is
            // below the limit, so a StorageException is emitted.
            if (availableInternalStorageSize + availableExternalStorageSize < minRequiredSize) {
                it.onError(StorageException("Available External Storage Size is :${FileUtils.formatSize(availableExternalStorageSize.toDouble())}"))
            } else {
                it.onCompleted()
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                SproutLog.d(TAG, "inspect finished")
            }, {
                SproutLog.e(TAG, "inspect error", it)
                // Other errors are only logged; only a StorageException can launch the dialog,
                // using the application instance as context.
                if (it is StorageException) {
                    SproutLog.d(TAG, "available space is too small, go to setting")
                    if (dialogShownCount < MAX_DIALOG_SHOW_COUNT) {
                        DiskInspectorErrorDialogActivity.launch(SproutApplication.instance)
                        dialogShownCount++
                    }
                }
            })
    }
}

/**
 * Default minimum free space: 1 GiB
 */
private const val DEFAULT_MIN_REQUIRED_SIZE: Long = (1024 * 1024 * 1024).toLong()

/**
 * tag
 */
private const val TAG = "DiskInspector"
