/*
 * Shows the low-storage alert inside its own activity so it can be started from a non-activity
 * context. The activity closes as soon as the dialog is dismissed by either button or by leaving
 * it.
 */
package com.liulishuo.sprout.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.liulishuo.sprout.R

class DiskInspectorErrorDialogActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        fun launch(context: Context) {
            val intent = Intent(context, DiskInspectorErrorDialogActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // NEW_TASK is needed because DiskInspector launches this with the application instance
            // rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun finish() {
        super.finish()
        // 用来实现自己的转场动画
        overridePendingTransition(R.anim.none, R.anim.none)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.none, R.anim.none)
        super.onCreate(savedInstanceState)
        AlertDialog.Builder(this)
            .setNegativeButton("取消", null)
            .setPositiveButton("去清理") { dialog, _ ->
                val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                // Not every device may offer this settings screen; when nothing resolves the
                // intent, the tap only dismisses the dialog, which then finishes the activity.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }
            .setMessage("检测到您的手机储存空间不足，有可能影响 app 正常使用，建议清理空间后继续使用。")
            .setOnDismissListener { finish() }
            .show()
    }
}
