/*
 * Carries an export file name with video and synthesized audio strings, marked SPKeepable.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

data class ExportDubShowParam(
    val exportFileName: String,
    val video: String,
    val synthesizedAudio: String
) : SPKeepable
