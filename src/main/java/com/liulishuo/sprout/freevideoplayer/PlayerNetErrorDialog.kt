package com.liulishuo.sprout.freevideoplayer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.liulishuo.sprout.R

/**
 * Tells that the video could not be played and offers retry or back. Retry keeps the dialog up
 * until the page answers whether playback came back: true closes it, false leaves it for another
 * try. One dialog exists at a time; [newInstance] gives the one showing, if any.
 */
class PlayerNetErrorDialog : DialogFragment() {
    companion object {
        private var instance: PlayerNetErrorDialog? = null

        fun getInstance(): PlayerNetErrorDialog? = instance

        fun newInstance(): PlayerNetErrorDialog {
            instance?.let { if (it.isDialogShowing) return it }
            return PlayerNetErrorDialog().also { instance = it }
        }
    }

    private var retryClick: ((callback: (Boolean) -> Unit) -> Unit)? = null
    private var backClick: (() -> Unit)? = null
    private var retrying = false

    val isDialogShowing: Boolean
        get() = isAdded && dialog?.isShowing == true

    fun onRetryClick(listener: (callback: (Boolean) -> Unit) -> Unit) {
        retryClick = listener
    }

    fun onBackClick(listener: () -> Unit) {
        backClick = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_free_videoplayer_net_error, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val retry = view.findViewById<View>(R.id.retry)
        retry.setOnClickListener {
            if (retrying || retryClick == null) return@setOnClickListener
            retrying = true
            retry.isEnabled = false
            retryClick?.invoke { playing ->
                retrying = false
                retry.isEnabled = true
                if (playing) dismissAllowingStateLoss()
            }
        }
        view.findViewById<View>(R.id.back).setOnClickListener {
            backClick?.invoke()
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (instance === this) instance = null
    }
}
