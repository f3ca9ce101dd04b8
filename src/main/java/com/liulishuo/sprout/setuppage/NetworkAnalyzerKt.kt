@file:JvmName("NetworkAnalyzerKt")

package com.liulishuo.sprout.setuppage

import android.content.Context
import android.content.Intent

import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.utils.ToastUtil

/**
 * Shows a toast while the report is being built, then shares the finished text through the app
 * context.
 */
val reportListener = object : NetworkAnalyzer.GetReportListener {
    override fun onLoading() {
        ToastUtil.showShort(SproutApplication.instance, "网络诊断报告正在生成中")
    }

    override fun onReport(report: String) {
        ToastUtil.showShort(SproutApplication.instance, "网络诊断报告完成")
        SproutApplication.instance.shareNetworkReport(report)
    }
}

fun Context.shareNetworkReport(report: String) {
    // Any exception from building or starting the chooser is swallowed, so a failed share never
    // reaches the caller.
    runCatching {
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, report)
            type = "text/plain"
        }
        startActivity(Intent.createChooser(intent, "网络诊断报告"))
    }
}
