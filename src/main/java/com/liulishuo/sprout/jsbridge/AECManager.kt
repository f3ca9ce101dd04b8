/*
 * Holds the process-wide echo cancellation switch and one shared Apm instance. isEnable is flipped
 * by the script bridge and read when recording starts. ApmRecorderListener calls start and stop
 * around a recording, and both listeners do their Apm work through runWithApm or runWithApmSync.
 * These methods are all synchronized on this object, so Apm calls made through them from the
 * recording and playback paths never overlap.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.apm.Apm
import com.liulishuo.sprout.utils.SproutLog

object AECManager {
    private const val TAG = "AECManager"

    @Volatile
    private var apm:Apm? = null


    /**
     * 控制客户端默认开启与否
     */
    @Volatile
    @JvmStatic
    var isEnable = false

    fun enableAEC() {
        isEnable = true
        SproutLog.d(TAG, "enableAEC")
    }

    fun disableAEC() {
        isEnable = false
        SproutLog.d(TAG, "disableAEC")
    }

    @Synchronized
    fun start(){
        // A failing Apm constructor leaves apm null, which makes the run methods no-ops until a
        // later start succeeds.
        val newApm = runCatching {
            Apm()
        }.getOrNull()
        apm = newApm


    }

    @Synchronized
    fun runWithApm(block: Apm.() -> Unit){
        apm?.run(block)
    }

    @Synchronized
    fun runWithApmSync(block: Apm.() -> Unit){
        apm?.run(block)
    }

    @Synchronized
    fun stop() {
        apm?.close()
        // Clearing the field after close keeps later run calls from touching a closed instance.
        apm = null
    }

    @JvmStatic
    fun reset(){

    }
}
