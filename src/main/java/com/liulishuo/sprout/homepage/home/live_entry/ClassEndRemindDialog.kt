/*
 * Shows a reminder that a class has ended, with the session description and start time filled into
 * dialog_live_end. Both got_view and the close icon only dismiss it.
 */
package com.liulishuo.sprout.homepage.home.live_entry

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.liulishuo.sprout.R

class ClassEndRemindDialog(
    context: Context,
    val description: String,
    val time: String
) : AppCompatDialog(context, R.style.TransparentDialogStyle) {
    init {
        // Tapping outside does not dismiss the dialog. Only the two click targets set up in
        // onCreate close it.
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_live_end)
        findViewById<TextView>(R.id.session_desc_view)!!.text = description
        // The time is prefixed with the word for "today", followed by a space.
        findViewById<TextView>(R.id.session_time_view)!!.text = "今天 $time"
        findViewById<TextView>(R.id.got_view)!!.setOnClickListener {
            dismiss()
        }
        findViewById<ImageView>(R.id.iv_close_dialog)!!.setOnClickListener {
            dismiss()
        }
    }
}
