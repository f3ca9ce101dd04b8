/*
 * Receives Bugly crash callbacks and builds a Crash record for each Java or native crash, then
 * stores it or reports it at once. init must run first, because processName is lateinit and is
 * read inside the callback. In the main process the crash is written to an MMKV store under a
 * single key, so getLastCrash can read it back later and clearLastCrash can drop it once
 * reportCrash has sent it. In other processes the crash goes straight to UmsHelper analytics.
 */
package com.liulishuo.sprout.crash

import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.utils.SproutLog
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV
import java.util.UUID

object CrashHandler : CrashReport.CrashHandleCallback() {

    private const val TAG = "CrashHandler"

    private lateinit var processName: String

    private var isMainProcess: Boolean = false

    private const val KEY_LAST_CRASH = "key_lastCrash"

    fun init(processName: String?, isMainProcess: Boolean) {

        SproutLog.d(TAG, "init processName = $processName isMainProcess = $isMainProcess")

        CrashHandler.processName = processName ?: "unknownProcess"
        CrashHandler.isMainProcess = isMainProcess
    }

    /**
     * Synchronized so that crashes on several threads build and save their records one at a time.
     */
    @Synchronized
    override fun onCrashHandleStart(crashType: Int, errorType: String?, errorMessage: String?, errorStack: String?): MutableMap<String, String>? {

        val id = UUID.randomUUID().toString()

        SproutLog.d(TAG, "onCrashHandleStart crashType = $id crashType = $crashType errorType =$errorType errorMessage = $errorMessage errorStack = $errorStack")

        // 0: java crash, 2: native crash
        when (crashType) {
            // Any other crash type is only logged and handed to the superclass.
            CRASHTYPE_JAVA_CRASH,
            CRASHTYPE_NATIVE -> {

                // The message joins errorType and errorMessage with a newline, and a null one
                // prints as the text "null", for example "NPE\nnull".
                val crash = Crash(
                        id,
                        System.currentTimeMillis(),
                        processName,
                        when (crashType) {
                            CRASHTYPE_JAVA_CRASH -> {
                                "java"
                            }

                            CRASHTYPE_NATIVE -> {
                                "native"
                            }
                            else -> {
                                "unsupported_$crashType"
                            }
                        },
                        "$errorType\n$errorMessage",
                        errorStack
                )

                if (isMainProcess) {

                    saveLastCrash(crash)
                } else {

                    dispatchCrash(crash)
                }
            }
        }

        return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack)
    }

    fun getLastCrash(): Crash? {

        return getMmkv().decodeParcelable(KEY_LAST_CRASH, Crash::class.java)
    }

    fun clearLastCrash() {

        getMmkv().removeValueForKey(KEY_LAST_CRASH)
    }

    /**
     * A null message or stack is sent as an empty string, and the time is sent as its decimal
     * text.
     */
    fun reportCrash(crash: Crash) {

        UmsHelper.trackAction("CrashHappen",
                mapOf("id" to crash.id,
                        "crashAtMillis" to "${crash.crashAtMillis}",
                        "processName" to crash.processName,
                        "crashType" to crash.crashType,
                        "errorMessage" to (crash.errorMessage
                                ?: ""),
                        "errorStack" to (crash.errorStack ?: "")))
    }

    /**
     * Overwrites any crash saved before, so only the latest one is kept.
     */
    private fun saveLastCrash(crash: Crash) {

        getMmkv().encode(KEY_LAST_CRASH, crash)
    }

    private fun dispatchCrash(crash: Crash) {

        reportCrash(crash)
    }

    // Its JVM getter would clash with getMmkv() below.
    @get:JvmName("lazyMmkv")
    private val mmkv: MMKV by lazy {

        MMKV.mmkvWithID("crash-mmkv")
    }

    private fun getMmkv(): MMKV {

        return mmkv
    }
}
