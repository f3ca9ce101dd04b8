/*
 * A full-screen dialog fragment that inflates the archive-download layout and can only be closed
 * through its "try later" view. The back key and touches outside the window are both blocked, so
 * tv_try_later's click handler is the only exit in this code. onStart stretches the window to fill
 * the screen over a dimmed background colour. When the fragment is destroyed, onDestroy calls
 * whatever listener was passed to setDismissListener, so the listener must be set before that
 * point to be told. The remaining lifecycle overrides call super and then forward the event to the
 * Sensors and Thanos tracking helpers.
 */
package com.liulishuo.sprout.flutter

import android.annotation.SuppressLint
import android.content.DialogInterface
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
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class ArchiveDownloadDialog : DialogFragment() {
    /**
     * Assigned in onCreateView; reading it before then throws, because it is lateinit.
     */
    private lateinit var dialogView: View
    /**
     * Stays null until setDismissListener is called; while null, onDestroy notifies no one.
     */
    private var dismissListener: OnDialogDismissListener? = null

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it is done here, before the view is returned.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.dialogView = inflater.inflate(
            R.layout.dialog_archive_download,
            container,
            false
        )
        return dialogView
    }

    @SensorsDataInstrumented
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true for back-key events whose repeatCount is 0 (both down and up) consumes
        // them so the dialog is not cancelled; every other key returns false and gets default
        // handling.
        dialog?.setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
                // swallow the back key so the dialog stays open
                return@setOnKeyListener true
            }
            false
        }
        // After dismissing, the click is reported to two trackers: HookActionEvent first, then
        // SensorsDataAutoTrackHelper.
        requireView().findViewById<TextView>(R.id.tv_try_later).setOnClickListener {
            dismissDialog()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        dialog?.also {
            val window = it.window!!
            val wl: WindowManager.LayoutParams = window.attributes
            // MATCH_PARENT in both directions makes the window cover the screen, so the background
            // drawable set below acts as a full-screen scrim behind the layout.
            wl.gravity = Gravity.CENTER
            wl.width = ViewGroup.LayoutParams.MATCH_PARENT
            wl.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = wl
            window.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.black_30)))
            // Together with the back-key listener, this leaves tv_try_later as the only way to
            // close the dialog.
            it.setCanceledOnTouchOutside(false)
        }
    }


    override fun onDestroy() {
        // Fires on every destruction of the fragment, not only after a "try later" click.
        dismissListener?.dismiss()
        super.onDestroy()
    }


    fun setDismissListener(dismissListener: OnDialogDismissListener) {
        this.dismissListener = dismissListener
    }

    /**
     * This override and the ones below add no behaviour of their own; each calls super and then
     * passes the state change to FragmentTrackHelper.
     */
    @SensorsDataInstrumented
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    @SensorsDataInstrumented
    override fun onPause() {
        super.onPause()
        FragmentTrackHelper.trackFragmentPause(this)
    }

    @SensorsDataInstrumented
    override fun onResume() {
        super.onResume()
        FragmentTrackHelper.trackFragmentResume(this)
    }

    @SensorsDataInstrumented
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }
}
