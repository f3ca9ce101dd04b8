package com.liulishuo.flutter_dynamic_library

import java.io.Serializable

/**
 * Prepare 回调
 */
interface PrepareCallback : Serializable {
  /**
   * 开始下载
   */
  fun onDownloading()

  /**
   * 准备完成
   */
  fun onPrepared()

  /**
   * 任意阶段报错
   */
  fun onError(code: PrepareCode, msg: String)
}
