/*
 * Declares one callback to run when a dialog is dismissed.
 */
package com.liulishuo.sprout.flutter

interface OnDialogDismissListener {
    fun dismiss()
}
