/*
 * Background service that keeps pending minidumps flowing to the uploader. One HandlerThread runs
 * the uploads, so two uploads never run at the same time. Two sources feed it: a Timer that
 * rescans the dump directory, and a FileObserver that reacts to minidumps moved into that
 * directory. onCreate must start the thread before the timer and the observer, because both post
 * to the handler the thread creates. onDestroy tears all three down.
 */
package com.liulishuo.sprout.crashpad

import android.app.Service
import android.content.Intent
import android.os.FileObserver
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import java.io.File
import java.util.Timer
import java.util.TimerTask

class MonitorCrashService : Service() {

    private var handlerThread: HandlerThread? = null
    private var timer: Timer? = null
    private var handler: Handler? = null
    private var fileObserver: FileObserver? = null
    private val fileHelper: FileHelper by lazy { FileHelper(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        EagleLogger.i("MonitorCrashService onCreate")
        handlerThread = HandlerThread("upload_file");
        timer = Timer()

        FileUploader.init(this)

        startHandlerThread()
        scheduleTimer()
        startWatching()
    }

    private fun scheduleTimer() {
        // The first scan runs after 3000 ms, then every 300000 ms (5 * 60 * 1000).
        timer?.schedule(timerTask, 3000, 5 * 60 * 1000)
    }

    private fun startHandlerThread() {
        handlerThread?.let {
            it.start()
            this.handler = Handler(it.looper)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId)
        super.onStartCommand(intent, flags, startId)
        EagleLogger.i("MonitorCrashService onStartCommand")

        // Asks the system to restart the service and resend the last intent if the service is
        // killed.
        return Service.START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    //每五分钟check是否有未上传的文件
    val timerTask: TimerTask = object : TimerTask() {
        override fun run() {
            EagleLogger.i("MonitorCrashService TimerTask")
            uploadUnCompletedDumpFiles()
        }
    }


    private fun uploadUnCompletedDumpFiles() {
        // listFiles returns null when the directory is missing or unreadable, which skips the
        // scan. Each minidump path is rebuilt from its report id.
        File(fileHelper.getDumpDirPath()).listFiles()?.forEach {
            if (fileHelper.isMinidump(it.name)) {
                val reportId = fileHelper.getReportId(it.name)
                // If the handler is not set, the post is skipped, and the file waits for the next
                // scan.
                handler?.post {
                    val dumpPath = fileHelper.getMinidumpPath(reportId)
                    val attachmentPath = fileHelper.getAttachmentPath(reportId)
                    FileUploader.uploadMinidump(dumpPath, attachmentPath)
                }
            }
        }
    }

    private fun startWatching() {
        fileObserver =
                object : FileObserver(fileHelper.getDumpDirPath(), MOVED_TO) {
                    override fun onEvent(event: Int, path: String?) {
                        // Only MOVED_TO is registered, so only files renamed or moved into the
                        // directory trigger an upload. Files created in place wait for the timer.
                        if (event == MOVED_TO && path != null && fileHelper.isMinidump(path)) {
                            EagleLogger.i("listener new minidump file:$path")
                            val reportId = fileHelper.getReportId(path)
                            val dumpPath = fileHelper.getMinidumpPath(reportId)
                            val attachmentPath = fileHelper.getAttachmentPath(reportId)
                            // New crashes go ahead of uploads already queued by the timer scan.
                            handler?.postAtFrontOfQueue {
                                FileUploader.uploadMinidump(dumpPath, attachmentPath)
                            }
                        }
                    }
                }
        fileObserver?.startWatching()
        EagleLogger.i("start Watching crash")
    }

    override fun onDestroy() {
        super.onDestroy()
        fileObserver?.stopWatching()
        timer?.cancel()
        // Quitting stops the looper, and clearing callbacks then drops any uploads still queued.
        handlerThread?.quit()
        handler?.removeCallbacksAndMessages(null)
        EagleLogger.i("MonitorCrashService onDestroy")
    }

}
