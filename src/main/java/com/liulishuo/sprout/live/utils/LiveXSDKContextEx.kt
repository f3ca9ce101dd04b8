/*
 * Supplies the Zego live room SDK with the application as its context, a zegoRtc log directory
 * built by buildLogPath, and a 5 MB log file cap, while the sub-folder, log hook and library path
 * are null.
 */
package com.liulishuo.sprout.live.utils

import android.app.Application

import com.zego.zegoliveroom.ZegoLiveRoom
import com.zego.zegoliveroom.callback.IZegoLogHookCallback

class LiveXSDKContextEx(val application: Application) : ZegoLiveRoom.SDKContextEx {
  override fun getAppContext(): Application {
    return application
  }

  override fun getLogPath(): String? {
    return application.buildLogPath("zegoRtc")
  }

  override fun getLogFileSize(): Long {
    return 5L * 1024 * 1024
  }

  override fun getSubLogFolder(): String? {
    return null
  }

  override fun getLogHookCallback(): IZegoLogHookCallback? {
    return null
  }

  override fun getSoFullPath(): String? {
    return null
  }
}
