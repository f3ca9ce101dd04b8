@file:JvmName("NetworkAnalyzerKt")

package com.liulishuo.sprout.setuppage

import android.app.Activity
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
    // Started from the application, the chooser needs a task of its own. Any other exception from
    // building or starting it is swallowed, so a failed share never reaches the caller.
    runCatching {
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, report)
            type = "text/plain"
        }
        startActivity(Intent.createChooser(intent, "网络诊断报告").apply {
            if (this@shareNetworkReport !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
