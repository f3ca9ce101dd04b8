package com.liulishuo.sprout.notification

import android.content.Context
import android.os.Build
import com.huawei.hms.api.HuaweiApiAvailability

/**
 * 检测是否为Vivo发布的手机
 * @return true 是；false否
 */
fun isVivo(): Boolean = "VIVO".equals(Build.BRAND, true)

/**
 * The brand match ignores case, so "oppo" and "OPPO" both count.
 */
fun isOppo(): Boolean = "OPPO".equals(Build.BRAND, true)

/**
 * 是否安装了HMS
 * @param context 上下文
 * @return true 安装了
 */
fun isHuaweiServiceAvailable(context: Context): Boolean {
    // Any exception from the HMS check is reported as unavailable rather than thrown.
    return try {
        val result = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context, 0)
        // 0 表示可用
        return result == 0
    } catch (e: Exception) {
        false
    }
}
