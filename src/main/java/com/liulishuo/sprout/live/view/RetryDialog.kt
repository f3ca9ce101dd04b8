/*
 * Shows a retry dialog that ignores touches outside it and passes itself to clickHandler when the
 * retry view is tapped, leaving dismissal to the handler.
 */
package com.liulishuo.sprout.live.view

import android.content.Context
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

import com.liulishuo.sprout.R

class RetryDialog(
  context: Context,
  val clickHandler: (RetryDialog) -> Unit
) : AppCompatDialog(context, R.style.DimDialogStyle) {
  init {
    setCanceledOnTouchOutside(false)
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_livex_retry)
    findViewById<TextView>(R.id.retry_view)!!.setOnClickListener {
      clickHandler(this)
    }

  }
}
