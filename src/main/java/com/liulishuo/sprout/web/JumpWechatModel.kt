/*
 * Immutable holder of success and error strings and a publicAccountId that may be null.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

data class JumpWechatModel(
        val success: String,
        val error: String,
        val publicAccountId: String?) : SPKeepable
