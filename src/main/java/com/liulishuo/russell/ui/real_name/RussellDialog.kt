package com.liulishuo.russell.ui.real_name

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * A question the login screens ask (for example whether to go on another way). The answer goes to
 * the hosting activity as a [Callback] with the dialog's key and the chosen button's index.
 */
class RussellDialog : AppCompatDialogFragment() {

    /** The host of a [RussellDialog]; returns true when it handled the click. */
    interface Callback {
        fun onButtonClicked(dialog: AppCompatDialogFragment, key: String, i: Int): Boolean
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val key = args.getString(KEY).orEmpty()
        val buttons = args.getStringArrayList(BUTTONS).orEmpty()
        val click = { i: Int ->
            if ((activity as? Callback)?.onButtonClicked(this, key, i) != true) dismiss()
        }
        return AlertDialog.Builder(requireContext())
            .setMessage(args.getString(MESSAGE))
            .apply {
                buttons.getOrNull(0)?.let { setPositiveButton(it) { _, _ -> click(0) } }
                buttons.getOrNull(1)?.let { setNegativeButton(it) { _, _ -> click(1) } }
            }
            .create()
    }

    companion object {
        private const val KEY = "key"
        private const val MESSAGE = "message"
        private const val BUTTONS = "buttons"

        fun newInstance(key: String, message: String, vararg buttons: String): RussellDialog =
            RussellDialog().apply {
                arguments = Bundle().apply {
                    putString(KEY, key)
                    putString(MESSAGE, message)
                    putStringArrayList(BUTTONS, arrayListOf(*buttons))
                }
            }
    }
}
