/*
 * Shows a disconnection dialog whose single quit button calls clickHandler; outside touches do not
 * cancel it, and the dialog does not dismiss itself on click.
 */
package com.liulishuo.sprout.live.view

import android.content.Context
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

import com.liulishuo.sprout.R

class DisconnectedDialog(context: Context, val clickHandler: () -> Unit) : AppCompatDialog(context, R.style.DimDialogStyle) {

  init {
    setCanceledOnTouchOutside(false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_livex_disconnected)

    findViewById<TextView>(R.id.quit_view)!!.setOnClickListener { clickHandler.invoke() }
  }
}
