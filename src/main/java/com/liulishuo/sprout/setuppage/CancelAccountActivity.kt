/*
 * Shows a static account-cancellation notice page whose back button closes it.
 */
package com.liulishuo.sprout.setuppage

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.liulishuo.sprout.R
import kotlinx.android.synthetic.main.activity_cancel_account.*

/**
 * 注销账号说明提示页
 */
class CancelAccountActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_account)
        iv_back.setOnClickListener(this)
    }

    // Only the back button is handled; any other view, or a null view, does nothing.
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> finish()
        }
    }
}
