/*
 * A loading dialog that does not close on outside touches and runs a frame animation on its
 * image's background. The animation starts in `show` and stops when the dialog is dismissed.
 */
package com.liulishuo.sprout.view

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDialog
import androidx.databinding.DataBindingUtil
import com.liulishuo.sprout.R
import com.liulishuo.sprout.databinding.DialogHomeLoadingBinding

internal class HomeLoadingDialog(context: Context) : AppCompatDialog(context, R.style.LoadingDialogStyle) {

    private lateinit var binding: DialogHomeLoadingBinding

    init {
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent, then set as the content view.
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(context),
            R.layout.dialog_home_loading, null, false
        )
        setContentView(binding.root)

        // Set in `onCreate`, this replaces any dismiss listener a caller set before the first
        // `show`.
        setOnDismissListener {
            (findViewById<ImageView>(R.id.iv_dialog_home_loading)?.background as? AnimationDrawable)?.stop()
        }
    }

    override fun show() {
        // `super.show()` runs first so that `onCreate` has built the views; the safe calls skip
        // `start` if the image or its animation background is missing.
        super.show()
        (findViewById<ImageView>(R.id.iv_dialog_home_loading)?.background as? AnimationDrawable)?.start()
    }
}
