/*
 * Shows a modal dialog with back and continue buttons that ignores touches outside it, and on each
 * click passes itself to the matching handler so that the caller decides whether to dismiss it.
 */
package com.liulishuo.sprout.live.view

import android.content.Context
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

import com.liulishuo.sprout.R

class MobileRemindDialog(
  context: Context,
  val backClickHandler: (MobileRemindDialog) -> Unit,
  val continueClickHandler: (MobileRemindDialog) -> Unit
) : AppCompatDialog(context, R.style.DimDialogStyle) {
  init {
    setCanceledOnTouchOutside(false)
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_livex_mobile)
    findViewById<TextView>(R.id.back_view)!!.setOnClickListener {
      backClickHandler(this)
    }
    findViewById<TextView>(R.id.continue_view)!!.setOnClickListener {
      continueClickHandler(this)
    }
  }
}
