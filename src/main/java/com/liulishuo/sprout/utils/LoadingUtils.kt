/*
 * Shows or hides one shared loading dialog, kept in companion fields so that repeated calls act on
 * the same instance. A new dialog is built when none exists or the activity changes, and after a
 * dismissal it is cleared so the next show builds a fresh one.
 */
package com.liulishuo.sprout.utils

import android.annotation.SuppressLint
import android.app.Activity
import com.liulishuo.sprout.view.LoadingDialog

class LoadingUtils{

    companion object {

        @SuppressLint("StaticFieldLeak")
        private var dialog: LoadingDialog? = null

        @SuppressLint("StaticFieldLeak")
        private var owner: Activity? = null

        fun updateLoading(activity: Activity, loading: Boolean) {
            // Calls for a finishing or destroyed activity are ignored and leave the stored dialog
            // untouched.
            if (activity.isFinishing || activity.isDestroyed) return

            if (dialog == null || owner !== activity) {
                dialog = LoadingDialog(activity)
                owner = activity
            }


            dialog?.apply {
                if (!isShowing && loading) {
                    showDialog()
                } else if (isShowing && !loading) {
                    dismissDialog()
                    dialog = null
                }
            }
        }
    }

}
