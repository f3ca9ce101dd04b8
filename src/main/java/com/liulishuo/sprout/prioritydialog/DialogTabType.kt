/*
 * Pairs a queued dialog builder with its target tab and the type that sets its priority.
 */
package com.liulishuo.sprout.prioritydialog

import android.app.Activity
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.homepage.home.model.MainTab

data class DialogTabType(
  val mainTab: MainTab,
  val dialogType: DialogType,
  val showDialog: (MainDialogManager, Activity) -> Unit
): SPKeepable
