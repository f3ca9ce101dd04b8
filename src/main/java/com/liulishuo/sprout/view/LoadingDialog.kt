/*
 * A loading dialog that never closes on outside touches; whether Back cancels it follows
 * `cancelable`, which is true by default.
 */
package com.liulishuo.sprout.view

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialog
import com.liulishuo.sprout.R

class LoadingDialog(
    context: Context,
    cancelable: Boolean = true
) : AppCompatDialog(context, R.style.LoadingDialogStyle) {

    init {
        setCanceledOnTouchOutside(false)
        setCancelable(cancelable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)
    }

}
