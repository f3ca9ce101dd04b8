/*
 * Connects Flutter code to the native downloader over two platform channels. The method channel
 * receives start, stop and check commands, each with a JSON or plain-string argument. The event
 * channel sends back progress, success and failure events as JSON, each tagged with the task uuid.
 * The `tasks` map links each uuid to its running download. An entry is added when a download
 * starts and removed in that download's complete or error callback. Events are sent only after the
 * Flutter side has started listening; until then they are dropped.
 */
package com.liulishuo.sprout.flutter.channels

import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.jsbridge.IDownload
import com.liulishuo.sprout.jsonparse.CommonJsonHelper
import com.liulishuo.sprout.utils.SproutLog

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.HashMap

class FlutterDownloadBridge(private val downloader: IDownload) : FlutterPlugin {
    companion object {
        private const val TAG = "FlutterDownloadBridge"

        // channel 名字
        private const val EVENT_CHANNEL_NAME = "com.liulishuo.sprout.download_event"
        private const val ACTION_CHANNEL_NAME = "com.liulishuo.sprout.download_action"

        // Action channel actions
        private const val ACTION_DOWNLOAD_START = "download_start"
        private const val ACTION_DOWNLOAD_STOP = "download_stop"
        private const val ACTION_DOWNLOAD_CHECK = "download_check"
        private const val ACTION_DOWNLOAD_START_NO_UNZIP = "download_start_no_unzip"
    }

    private var methodChannel: MethodChannel? = null
    private var eventSink: EventChannel.EventSink? = null
    private var channel: EventChannel? = null

    /**
     * Maps each uuid to its task. While an entry exists, another start with the same uuid goes
     * down the existing-task branch and does not begin a new download.
     */
    private var tasks = HashMap<String, BaseDownloadTask>()

    /**
     * 启动下载 任务传入的数据类 供Channel内部使用
     * url            下载地址
     * md5            文件的md5
     * dir            下载目录
     * uuid            任务标记, 随事件回传给flutter端
     * isStop        停止下载标记
     */
    private data class TaskData(
            val url: String,
            val dir: String,
            val uuid: String,
            val md5: String,
            var isStop: Boolean = false,
            val extra: String
    ) : SPKeepable {
        // Log output only; uuid, md5 and extra are left out.
        override fun toString(): String {
            return "url: $url\ndir : $dir\nisStop : $isStop"
        }
    }

    /**
     * 发给flutter端的下载事件名
     */
    private enum class ActionName {
        SUCCEED,
        FAIL,
        PROGRESS
    }

    /**
     * flutter端下载的事件类
     * actionName       事件名 (SUCCEED , FAIL , PROGRESS)
     * actionData       根据不同(actionName) 会是事件输出的不同
     * uuid             任务标记
     * extra            附加信息
     */
    private data class Action<T>(
            val actionName: ActionName,
            val actionData: T?,
            val uuid: String,
            val extra: String? = null
    ) : SPKeepable

    /**
     * Both channels share the binding's messenger. They are kept in fields so that `release` can
     * remove their handlers.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        EventChannel(binding.binaryMessenger, EVENT_CHANNEL_NAME).apply {
            setStreamHandler(StreamHandler())
            this@FlutterDownloadBridge.channel = this
        }
        MethodChannel(binding.binaryMessenger, ACTION_CHANNEL_NAME).apply {
            setMethodCallHandler(MethodChannelHandler())
            this@FlutterDownloadBridge.methodChannel = this
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        release()
    }

    /**
     * Removes the handlers so no more calls or listens arrive from Flutter. It leaves `tasks` and
     * `eventSink` unchanged, so callbacks from downloads still running can still send events.
     */
    fun release() {
        methodChannel?.setMethodCallHandler(null)
        channel?.setStreamHandler(null)
        methodChannel = null
        channel = null
    }

    /**
     * Pauses the task but keeps its entry in `tasks`. An unknown uuid does nothing.
     */
    private fun stopTask(uuid: String) {
        SproutLog.i(TAG, "stopTask uuid: $uuid")
        tasks[uuid]?.pause()
    }

    private fun startTask(data: TaskData, unzip: Boolean = true) {
        try {
            SproutLog.i(TAG, "startTask $data")

            if (!data.url.startsWith("http://") && !data.url.startsWith("https://")) {
                SproutLog.e(TAG, "download url illegal", IllegalArgumentException())
                sendFail(data.uuid)
                return
            }

            if (tasks.containsKey(data.uuid)) {
                SproutLog.i(TAG, "task ${data.uuid} restart")
                tasks[data.uuid]?.FX()
            } else {
                SproutLog.i(TAG, "task ${data.uuid} to download")

                // With unzip, the success event reports `data.dir` as the path and carries no
                // extra. Without unzip, the path comes from the callback and `data.extra` is
                // attached.
                val task: BaseDownloadTask? = if (unzip) {
                    downloader.downloadZip(data.url, data.md5, data.dir, object : IDownload.DownloadZipCallback {
                        override fun onProgress(currentLength : Long, totalLength : Long) {
                            sendProgress(data.uuid, totalLength,  currentLength)
                        }
                        override fun onError(failedUrl : String, e: Throwable?) {
                            SproutLog.e(TAG, "onError  $failedUrl  task: ${data.toString()}", e)
                            sendFail(data.uuid)
                            tasks.remove(data.uuid)
                        }
                        override fun onComplete() {
                            SproutLog.i(TAG, "onComplete $data")
                            sendSucceed(data.uuid, data.dir)
                            tasks.remove(data.uuid)
                        }
                    })
                } else {
                    downloader.downloadFile(data.uuid, data.url, data.md5, data.dir, object : IDownload.DownloadFileCallback {
                        override fun onFileProgress(currentLength : Long, totalLength : Long, uuid : String) {
                            sendProgress(uuid, totalLength,  currentLength)
                        }
                        // The fail event and map removal here use `data.uuid`, while the complete
                        // callback below uses the uuid the callback receives.
                        override fun onFileError(failedUrl : String, uuid : String, e: Throwable?) {
                            SproutLog.e(TAG, "onError failedUrl = $failedUrl, uuid = $uuid", e)
                            sendFail(data.uuid)
                            tasks.remove(data.uuid)
                        }
                        override fun onFileComplete(uuid: String, path: String) {
                            SproutLog.i(TAG, "onComplete uuid = $uuid, path = $path")
                            sendSucceed(uuid, path, data.extra)
                            tasks.remove(uuid)
                        }
                    })
                }

                // A null task is not recorded, so a later stop for this uuid does nothing.
                task?.let { tasks[data.uuid] = it }
            }
        } catch (e: Exception) {
            // Any exception thrown while starting, including one from the downloader call, becomes
            // a FAIL event for the same uuid.
            sendFail(data.uuid)
            SproutLog.e(TAG, e.localizedMessage, e)
        }
    }


    private fun <T> toJson(action: Action<T>): String {
        return CommonJsonHelper.toJson(action)
    }

    /**
     * Every send does nothing while `eventSink` is null, which is the case before `onListen`. A
     * failure event has null actionData.
     */
    private fun sendFail(uuid : String) {
        eventSink?.success(toJson(Action<Any>(ActionName.FAIL, null, uuid)))
    }
    private fun sendProgress(uuid : String,totalLength: Long, currentLength: Long) {
        // The data for a progress event is an ActionProgress object holding the total and current
        // byte counts.
        eventSink?.success(toJson(Action(ActionName.PROGRESS, ActionProgress(totalLength, currentLength), uuid)))
    }
    private fun sendSucceed(uuid : String, path: String, extra: String? = null) {
        eventSink?.success(toJson(Action(ActionName.SUCCEED, path, uuid, extra)))
    }

    private inner class StreamHandler : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            // A new listen replaces the previous sink, so all events go to the latest listener
            // only.
            this@FlutterDownloadBridge.eventSink = events
        }

        override fun onCancel(arguments: Any?) {
        }
    }

    private inner class MethodChannelHandler : MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                ACTION_DOWNLOAD_START -> {
                    // The arguments are turned into a string with `toString` and parsed as
                    // TaskData JSON. If parsing returns null, `!!` throws here before any reply is
                    // sent.
                    val downloadTask : TaskData = CommonJsonHelper.fromJson(call.arguments.toString(), TaskData::class.java)!!
                    startTask(downloadTask)
                    // This reply only confirms that the command was received. The download's
                    // result arrives later as an event on the event channel.
                    result.success(null)

                }
                ACTION_DOWNLOAD_START_NO_UNZIP -> {
                    val downloadTask : TaskData = CommonJsonHelper.fromJson(call.arguments.toString(), TaskData::class.java)!!
                    startTask(downloadTask, false)
                    result.success(null)
                }
                ACTION_DOWNLOAD_STOP -> {
                    // The stop command takes the bare uuid string, not JSON.
                    val uuid  = call.arguments.toString()
                    stopTask(uuid)
                    result.success(null)
                }
                ACTION_DOWNLOAD_CHECK -> {
                    val task : TaskData = CommonJsonHelper.fromJson(call.arguments.toString(), TaskData::class.java)!!
                    // Only url, md5 and dir are read; the reply is whatever `isFileAvailable`
                    // returns.
                    result.success(downloader.isFileAvailable(task.url, task.md5, task.dir))
                }
            }
        }
    }

    /**
     * Serialized as the actionData of PROGRESS events.
     */
    private data class ActionProgress(val totalLength: Long, val currentLength: Long) : SPKeepable
}
