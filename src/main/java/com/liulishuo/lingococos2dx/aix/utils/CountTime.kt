/*
 * Logging helpers for timing through CocosLog: how long a block runs, the gap between repeated
 * calls under one tag, and a per-tag frame rate that is logged only below a threshold. State lives
 * in two concurrent maps keyed by tag, so each tag is tracked on its own and calls from several
 * threads share the same entries.
 */
package com.liulishuo.lingococos2dx.aix.utils

import com.liulishuo.lingococos2dx.CocosLog
import java.util.concurrent.ConcurrentHashMap

object CountTime {

    //开始时间记录
    private val startTimes: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
    //记录fps
    private val fpsMeters: ConcurrentHashMap<String, FrameRateMeter> = ConcurrentHashMap()

    /**
     * 计算方法流转时间
     */
    fun measureTime(tag:String, callBack: () -> Unit) {
        val startTime = System.currentTimeMillis()
        callBack()
        val useTime = System.currentTimeMillis()-startTime
        // A run shorter than one millisecond measures as 0 and is not logged.
        if(useTime>0){
            CocosLog.i(tag = tag, msg = "method useTime $useTime")
        }
    }

    /**
     * 计算两次调用之间的间隔时间
     * 注意：间隔超过 millis*20 时不打印并重新开始计时；超过 millis 时才会打印
     */
    fun logDuration(tag: String, millis: Int = 0) {
        val start = startTimes[tag]
        // A stored 0 marks a tag reset by a long gap, so it restarts timing like a first call.
        if (start == null || start == 0L) {
            startTimes[tag] = System.currentTimeMillis()
        } else {
            val duration = System.currentTimeMillis() - start
            // With millis 50, a gap of 80 ms is logged and a gap of 1200 ms resets the tag; with
            // the default 0, any positive gap resets, so nothing is logged.
            if (duration > millis*20) {
                startTimes[tag] = 0L
                return
            }
            if (duration > millis) {
                CocosLog.i(msg="durationTime:$duration", tag = tag)
            }
            startTimes[tag] = System.currentTimeMillis()
        }
    }


    /**
     * 统计fps
     * 注意 每秒检测一次，只会在fps低于threshold时打印
     */
    fun countFps(tag: String, threshold: Int = 0) {
        var fpsMeter = fpsMeters[tag]
        if (fpsMeter == null) {
            CocosLog.i(tag, "aix fps count first frame")
            fpsMeter = FrameRateMeter()
            // putIfAbsent keeps the meter another thread stored first, leaving one meter per tag.
            fpsMeter = fpsMeters.putIfAbsent(tag, fpsMeter) ?: fpsMeter
        }
        fpsMeter.tick {
            val fps = fpsMeter.fps()
            if (fps < threshold) {
                CocosLog.i(tag, "aix fps :${fps}")
            }
        }
    }


}
