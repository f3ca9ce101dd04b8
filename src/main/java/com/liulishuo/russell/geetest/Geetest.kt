/*
 * Builds a `GT3GeetestUtilsBind`, gives the caller its cleanup steps and applies a device-specific
 * step.
 */
package com.liulishuo.russell.geetest

import android.content.Context
import android.os.Build
import com.geetest.sdk.Bind.GT3GeetestUtilsBind
import com.geetest.sdk.Bind.O000000o

fun createGT3GeetestUtilsBind(
    context: Context,
    dispose: ((() -> Unit) -> Unit)
) = GT3GeetestUtilsBind(context).also { bind ->
    dispose {
        bind.cancelUtils()
        bind.cancelAllTask()
        bind.removeCallback()
    }

    // 针对特定机型与系统版本的兼容处理
    val model = Build.MODEL
    val version = Build.VERSION.SDK_INT

    // Applies only to the models "PBAT00" and "PBAM00" on API 27 (O_MR1).
    if ((model == "PBAT00" || model == "PBAM00") && version == Build.VERSION_CODES.O_MR1) {
        O000000o.O000000o(context.applicationContext).O00000o0()
    }
}
