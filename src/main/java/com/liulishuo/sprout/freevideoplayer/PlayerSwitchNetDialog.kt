/*
 * Shows a full-screen modal prompt over a tinted backdrop that fades in and offers two buttons,
 * resume and cancel. A caller passes two functions by invoking listener; they are stored, and a
 * button tap runs the matching one and then dismisses the dialog. Key events are swallowed and
 * outside touches ignored, so only those buttons close it. The companion keeps one shared
 * fragment, creating it on first request.
 */
package com.liulishuo.sprout.freevideoplayer

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.liulishuo.sprout.R

class PlayerSwitchNetDialog : DialogFragment() {
    companion object {
        /**
         * Kept after creation, so every getInstance call returns the same fragment and whatever
         * callbacks were stored on it.
         */
        private var instance: PlayerSwitchNetDialog? = null

        private fun setInstance(dialog: PlayerSwitchNetDialog) {
            instance = dialog
        }

        // consume every key event, BACK included
        private val consumeKeyListener = DialogInterface.OnKeyListener { _, _, _ ->
            true
        }

        private fun getOrCreateInstance(): PlayerSwitchNetDialog? {
            if (instance == null) {
                setInstance(PlayerSwitchNetDialog())
            }
            return instance
        }

        fun getInstance(): PlayerSwitchNetDialog {
            // getOrCreateInstance fills instance before returning it, so callers receive a dialog
            // rather than null.
            return getOrCreateInstance()!!
        }
    }

    /**
     * Defaults do nothing, so tapping a button before listener is invoked only dismisses.
     */
    private var resumeCallback: () -> Unit = {}

    private var cancelCallback: () -> Unit = {}

    /**
     * Calling this lambda as listener(resume, cancel) stores both functions; assigning a different
     * lambda to the property means calls no longer update the stored callbacks.
     */
    var listener: (resume: () -> Unit, cancel: () -> Unit) -> Unit = { resume, cancel ->
        resumeCallback = resume
        cancelCallback = cancel
    }

    override fun onStart() {
        super.onStart()

        // dialog is null when the fragment is not showing as a dialog, and then no window styling
        // is applied.
        dialog?.let { dialog ->
            dialog.window!!.let {
                // The attributes are changed and then reassigned to the window, and that
                // reassignment is what makes the change take effect.
                val params = it.attributes
                params.gravity = Gravity.CENTER
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                it.attributes = params
                // The color resource fills the whole-screen window behind the inflated layout.
                it.setBackgroundDrawable(
                    ColorDrawable(
                        resources.getColor(R.color.black_30)
                    )
                )
            }
            dialog.setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The listener returns true for every key, so BACK never reaches the default cancel
            // handling.
            setOnKeyListener(consumeKeyListener)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val rootView = inflater.inflate(R.layout.dialog_free_videoplayer_switch_net, container, false)
        // The root view fades from transparent to opaque over 500 ms as it is handed back.
        startFadeIn(rootView)
        return rootView
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<TextView>(R.id.resume).setOnClickListener {
            // The stored callback runs first, and dismiss follows.
            resumeCallback.invoke()
            dismiss()
        }
        this.view!!.findViewById<TextView>(R.id.cancel).setOnClickListener {
            cancelCallback.invoke()
            dismiss()
        }
    }
    private fun startFadeIn(view: View) {
        val fadeIn = AlphaAnimation(0.0f, 1.0f)
        fadeIn.duration = 500 // set animation duration to 0.5 seconds

        // apply fade-in animation to view
        view.startAnimation(fadeIn)
    }
}
