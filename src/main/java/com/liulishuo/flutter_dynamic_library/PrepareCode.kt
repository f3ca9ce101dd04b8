package com.liulishuo.flutter_dynamic_library

/**
 * Prepare 错误码
 */
enum class PrepareCode {
  // 网络相关
  NETWORK_ERROR,
  // hook 相关
  HOOK_ERROR,
  // 未知错误
  UNKNOWN_ERROR,
}
