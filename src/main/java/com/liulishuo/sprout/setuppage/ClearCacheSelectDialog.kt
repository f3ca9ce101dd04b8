package com.liulishuo.sprout.setuppage

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.liulishuo.sprout.R

/**
 * The settings page's "clear cache?" question: asks before the cache is cleared and tells the
 * page the answer through [clearSelectInterface] (clear on confirm, dismiss on cancel).
 */
class ClearCacheSelectDialog : DialogFragment() {

    /** What the page does with the answer. */
    interface clearSelectInterface {
        fun clearCache()
        fun dismiss()
    }

    private var listener: clearSelectInterface? = null
    private var answered = false

    fun setClearSelectListener(listener: clearSelectInterface?): ClearCacheSelectDialog {
        this.listener = listener
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.clear_cache_dialog_title)
            .setMessage(R.string.clear_cache_dialog_message)
            .setPositiveButton(R.string.clear_cache_dialog_confirm) { _, _ ->
                answered = true
                listener?.clearCache()
            }
            .setNegativeButton(R.string.cancle) { _, _ ->
                answered = true
                listener?.dismiss()
            }
            .create()

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (!answered) listener?.dismiss()
    }

    companion object {
        @JvmStatic
        fun newInstance(): ClearCacheSelectDialog = ClearCacheSelectDialog()
    }
}
