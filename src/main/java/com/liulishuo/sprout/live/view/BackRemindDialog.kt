/*
 * Shows a modal back-confirmation dialog with quit and continue buttons, and each tap passes the
 * dialog itself to the matching handler. The dialog never dismisses itself, so a handler must
 * close it if needed, and touches outside do not cancel it.
 */
package com.liulishuo.sprout.live.view

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatDialog

import com.liulishuo.sprout.R

class BackRemindDialog(
  context: Context,
  val quitHandler: (dialog: BackRemindDialog) -> Unit,
  val continueHandler: (dialog: BackRemindDialog) -> Unit
) : AppCompatDialog(context, R.style.DimDialogStyle) {
  init {
    setCanceledOnTouchOutside(false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_back_remind)

    findViewById<LinearLayout>(R.id.livex_quit_view)!!
      .setOnClickListener {
        quitHandler.invoke(this)
      }

    findViewById<LinearLayout>(R.id.livex_continue_view)!!
      .setOnClickListener {
        continueHandler.invoke(this)
      }
  }
}
