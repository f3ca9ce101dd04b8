package com.liulishuo.sprout.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Shows and dismisses dialogs without crashing when their screen is already going away: a dialog
 * shown for a finishing activity, or a dialog fragment shown after the state was saved, would
 * otherwise throw.
 */
private fun Context.hostActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/** Shows this dialog unless its activity is finishing or destroyed. */
fun Dialog.showDialog() {
    val activity = context.hostActivity()
    if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
    try {
        show()
    } catch (e: Exception) {
        // The window went away between the check and show().
    }
}

/** Dismisses this dialog if it is showing. */
fun Dialog.dismissDialog() {
    if (!isShowing) return
    try {
        dismiss()
    } catch (e: Exception) {
        // Its window is already gone.
    }
}

/**
 * Shows this dialog fragment in [manager] under [tag]; after the state was saved it is added
 * allowing state loss, and it is not added twice.
 */
fun DialogFragment.showDialog(manager: FragmentManager, tag: String?) {
    if (isAdded || manager.isDestroyed) return
    if (manager.isStateSaved) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    } else {
        show(manager, tag)
    }
}

/** Dismisses this dialog fragment if it is shown, also after the state was saved. */
fun DialogFragment.dismissDialog() {
    if (!isAdded) return
    dismissAllowingStateLoss()
}
