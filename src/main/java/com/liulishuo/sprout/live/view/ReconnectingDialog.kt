package com.liulishuo.sprout.live.view

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.liulishuo.sprout.R

/**
 * Shown by LiveActivity while the room connection is being re-established; it cannot be
 * dismissed by the user, only by the screen once the room reconnects or gives up. The tree has no
 * layout for it, so the view (a spinner and a line of text) is built in code.
 */
class ReconnectingDialog(context: Context) : AppCompatDialog(context, R.style.DimDialogStyle) {

    init {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        layout.addView(ProgressBar(context))
        layout.addView(TextView(context).apply {
            text = "网络重连中…"
            gravity = Gravity.CENTER
        })
        setContentView(layout)
    }
}
