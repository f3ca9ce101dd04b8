/*
 * Carries the JS flag that allows prompting when permission is missing.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

data class CheckPermissionParam(
        val requestIfNotGranted: Boolean
) : SPKeepable
