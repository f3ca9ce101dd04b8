/*
 * Shows a reminder that a class is ready to enter, with its description and start time, in
 * dialog_live_enter_room. The close icon dismisses it. The enter view hands the dialog to
 * clickHandler, which decides whether and when to dismiss it.
 */
package com.liulishuo.sprout.homepage.home.live_entry

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.liulishuo.sprout.R

class ClassReadyRemindDialog(
    context: Context,
    val description: String,
    val time: String,
    val clickHandler: (ClassReadyRemindDialog) -> Unit
) : AppCompatDialog(context, R.style.TransparentDialogStyle) {
    init {
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_live_enter_room)
        findViewById<TextView>(R.id.session_desc_view)!!.text = description
        findViewById<TextView>(R.id.session_time_view)!!.text = "今天 $time"
        findViewById<ImageView>(R.id.iv_close_dialog)!!.setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.enter_view)!!.setOnClickListener {
            // The dialog stays open here. clickHandler receives it so the caller can dismiss it
            // itself.
            clickHandler(this)
        }
    }
}
