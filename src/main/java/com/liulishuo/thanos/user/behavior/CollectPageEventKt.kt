/*
 * Top-level entry point, also callable from Java, that records a page attribute under the page
 * object's canonical class name.
 */
@file:JvmName("CollectPageEventKt")

package com.liulishuo.thanos.user.behavior

import com.liulishuo.thanossdk.utils.ControlFeatureStateUtils

fun recordPageAttribute(page: Any?, key: String?, value: String?) {
    if (!ControlFeatureStateUtils.isClientPageEventEnabled()) return
    page?.let {
        CollectPageEvent.addAttribute(page.javaClass.canonicalName, key, value)
    }
}
