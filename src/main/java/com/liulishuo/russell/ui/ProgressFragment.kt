package com.liulishuo.russell.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDialogFragment
import java.util.concurrent.atomic.AtomicInteger

/**
 * The spinner the login screens show while a request runs. A screen opens a [ProgressSession] per
 * run and keeps its id across restarts, so the spinner of a run survives a rotation.
 */
class ProgressFragment : AppCompatDialogFragment() {

    /** One run of a screen's spinner; [id] tags the fragment. */
    data class ProgressSession(val id: Int) {
        val tag: String get() = "russell_progress_$id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            addView(ProgressBar(inflater.context), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            ))
        }

    companion object {
        private val ids = AtomicInteger()

        fun newSession(): ProgressSession = ProgressSession(ids.incrementAndGet())
    }
}
