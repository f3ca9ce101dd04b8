package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonArray
import com.liulishuo.sprout.SPKeepable

/**
 * 配音秀语音参数
 */
data class DubShowVoiceParam(
        val activityId: String,
        val bgm: String,
        val dubs: JsonArray
) : SPKeepable
