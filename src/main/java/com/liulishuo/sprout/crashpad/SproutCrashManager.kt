/*
 * Connects the native crashpad client to the app and records crash annotations. init stores the
 * context and uploader and starts crashpad. It passes the handler from the native library
 * directory and the private "crashpad" directory, then starts MonitorCrashService to upload dumps.
 * onPreCrashHappen writes a JSON attachment.txt into that same directory, using the user id and
 * extra map set earlier.
 */
package com.liulishuo.sprout.crashpad

import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

object SproutCrashManager {

    private const val TAG = "SproutCrashManager"

    private var userId: String? = null
    private var extra: Map<String, String>? = null

    /**
     * Set only by init, so calling writeAnnotation before init throws because of lateinit.
     */
    private lateinit var context: Context
    var uploaderInterface: UploaderInterface? = null

    private var listener: CrashHandleStartListener? = null

    fun setUserId(userId: String?) {
        this.userId = userId
    }

    fun setExtra(map: Map<String, String>) {
        extra = map
    }

    fun init(application: Application, uploaderInterface: UploaderInterface) {
        application.registerActivityLifecycleCallbacks(ActivityLifecycleCallbackImpl())

        this.context = application
        this.uploaderInterface = uploaderInterface

        val handlerPath = application.applicationInfo.nativeLibraryDir + "/libcrashpad_handler.so"
        val crashDumpPath = application.getDir("crashpad", Context.MODE_PRIVATE).toString()
        initializeCrashpad(handlerPath, crashDumpPath)

        application.startService(Intent(context, MonitorCrashService::class.java))
        EagleLogger.i("init SproutCrashManager")
    }

    fun setOnCrashHandleStartListener(listener: CrashHandleStartListener) {
        this.listener = listener
    }

    /**
     * JvmStatic also gives the object class a static method, so callers need not go through the
     * INSTANCE field.
     */
    @Throws(IOException::class, JSONException::class)
    @JvmStatic
    fun onPreCrashHappen() {
        listener?.onCrashHandleStart()

        writeAnnotation(userId, extra)

    }

    @Throws(IOException::class, JSONException::class)
    private fun writeAnnotation(userId: String?, extra: Map<String, String>?) {
        val root = JSONObject()
        val tags = JSONObject()

        // A null or blank id leaves out the "user" key entirely.
        if (!userId.isNullOrBlank()) {
            val user = JSONObject()
            user.put("id", userId)
            root.put("user", user)
        }
        root.put("release", context.getAppVersion())

        tags.put("process", context.getProcessName())
        // Uptime is divided by 1000 because formatElapsedTime takes seconds: 3725000 becomes 3725,
        // shown as 1:02:05.
        tags.put("process_duration", DateUtils.formatElapsedTime(getProcessUptime() / 1000))
        tags.put("available_memory", context.getAvailableMemory())
        // Extra entries are written last, so a key such as "process" replaces the built-in tag.
        extra?.forEach { entry ->
            tags.put(entry.key, entry.value)
        }
        root.put("tags", tags)

        val crashDumpPath = context.getDir("crashpad", Context.MODE_PRIVATE)
        val outputFile = File(crashDumpPath, "attachment.txt")
        // FileOutputStream truncates the file, so each call replaces the previous attachment.
        OutputStreamWriter(FileOutputStream(outputFile)).use {
            it.write(root.toString())
        }
    }

    private external fun initializeCrashpad(
        handlerPath: String,
        crashDumpPath: String
    ): Boolean

    external fun crash(): Boolean

    /**
     * Loads the JNI library when the object is first used, before any external function can be
     * called.
     */
    init {
        System.loadLibrary("crashpad-lib")
    }

    interface CrashHandleStartListener {
        fun onCrashHandleStart()
    }
}
