package com.liulishuo.sprout.aix.zego

import com.liulishuo.lingococos2dx.aix.bridge.IMediaInfoManager
import com.liulishuo.sprout.aix.local.LocalMediaInfoManager
import com.zego.zegoliveroom.ZegoLiveRoom

/**
 * The media info manager of a live AIX lesson: the same as a local lesson's, the room plays no part.
 */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun ZegoMediaInfoManager(liveRoom: ZegoLiveRoom): IMediaInfoManager = LocalMediaInfoManager()
