/*
 * MainDialogManager's per-tab queues show higher priority values first; equal values have no fixed
 * order between them.
 */
package com.liulishuo.sprout.prioritydialog

enum class DialogType(val priority: Int) {
  Advertisement(1100),

  AudioEffect(999),

  NewerGuide(900),

  SystemPermissions(850),

  // 测试版本结束提示的弹窗优先级
  BetaFinish(820),

  RealNameAlert(800),

  CourseEffect(750),

  LiveX(720),

  CommonDialog(700),

  FlutterDownload(550),

  CheckUpdate(500)
}
