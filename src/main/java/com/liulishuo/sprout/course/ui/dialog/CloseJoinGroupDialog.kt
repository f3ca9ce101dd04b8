/*
 * Shows a full-screen, dimmed confirmation dialog whose two buttons run the caller's cancel or
 * confirm callback and then close it. onCreateView drops the title bar and inflates the layout.
 * onViewCreated then swallows the back key and wires both buttons. onStart runs once the dialog's
 * window exists, and it stretches that window over the whole screen with a translucent backdrop.
 * Because outside touches and the back key are both blocked, the two buttons are the only way to
 * close it.
 */
package com.liulishuo.sprout.course.ui.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.dismissDialog

/**
 * Confirmation dialog. Each button runs its callback before the dialog is dismissed. Both default
 * to doing nothing, which gives the no-argument constructor a restored activity re-creates it with.
 */
class CloseJoinGroupDialog(
    val cancel: () -> Unit = {},
    val confirm: () -> Unit = {}
) : DialogFragment() {

    // Set in onCreateView and returned as the fragment's view, so it must not be read before that
    // call.
    private lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Called during view creation, before the dialog gets its content, because a window
        // feature has to be requested before the content is set.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        rootView = inflater.inflate(R.layout.dialog_close_join_group, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Swallow the back key so the dialog can only be closed through its buttons
        dialog?.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0
        }

        requireView().findViewById<TextView>(R.id.tv_close_join_confirm).setOnClickListener {
            confirm()
            this.dismissDialog()
        }
        requireView().findViewById<TextView>(R.id.tv_close_join_cancel).setOnClickListener {
            cancel()
            this.dismissDialog()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.run {
            // The window is sized here because the dialog's window is ready by onStart;
            // MATCH_PARENT in both directions with a black_30 background turns the full screen
            // into a dimmed backdrop behind the centered content.
            val window = window!!
            val params: WindowManager.LayoutParams = window.attributes
            params.gravity = Gravity.CENTER
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = params
            window.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.black_30)))
            // Together with the key listener, this means taps outside the content do not dismiss
            // the dialog either.
            setCanceledOnTouchOutside(false)
        }
    }
}
