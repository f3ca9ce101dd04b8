/*
 * Carries a bizType and whether to ask the user when permission is missing.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

data class BizNotificationPermissionParam(val bizType: Int, val requestIfNotGranted: Boolean) : SPKeepable
