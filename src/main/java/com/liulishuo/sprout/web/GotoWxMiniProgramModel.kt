/*
 * Immutable holder of success and error strings, plus appId, userName, path and an integer type.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

data class GotoWxMiniProgramModel(
        val success: String,
        val error: String,
        val appId: String,
        val userName: String,
        val path: String,
        val type: Int) : SPKeepable
